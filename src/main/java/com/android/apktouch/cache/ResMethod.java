/*
 * HTTP methods a RequestInfo can use.
 */
package com.android.apktouch.cache;

public enum ResMethod{get, post};
