/*
 * Resource kinds, each setting a default lifetime and a queue priority.
 */
package com.android.apktouch.cache;

public enum ResType{api, image, raw, unknow};
