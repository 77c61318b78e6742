/*
 * Unchecked exception for cache and request failures that carries a numeric error code and the raw
 * response text besides the message. Codes from 1000 upward sit beside negative codes for local
 * failures such as an unreadable response or a missing network.
 */
package com.android.apktouch.cache.exception;

public class CacheError  extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public static final int ERROR_CODE_SYSTEM_ERROR = 1000;
	
	public static final int ERROR_CODE_NOT_FOUND_INTERFACE = 1001;
	
	public static final int ERROR_CODE_SERVER_ERROR = 1002;
	
	public static final int ERROR_CODE_ILLEGAL_PARAMETER = 1003;
	
	public static final int ERROR_CODE_AUTH_FAILED = 1004;
	
	public static final int ERROR_CODE_NOT_LOGIN = 1005;
	
	public static final int ERROR_CODE_APP_NOT_EXISTS = 1010;
	
	/**
	 * 非法返回结果
	 */
	public static final int ERROR_CODE_ILLEGAL_RESPONSE = -1;
	
	/**
	 * 无法解析HTTP请求结果
	 */
	public static final int ERROR_CODE_UNABLE_PARSE_RESPONSE = -2;
	
	/**
	 * 网络连接不可用
	 */
	public static final int ERROR_CODE_NOT_NETWORK = -3;
	
	/**
	 * 未知错误
	 */
	public static final int ERROR_CODE_UNKNOWN_ERROR = -4;
	
	/**
	 * Stays 0, which matches none of the constants, when one of the first two constructors is
	 * used; orgResponse then stays null.
	 */
	private int errorCode;
	
	/**
	 * 原始返回结果
	 */
	private String orgResponse; 
	
	public String getOrgResponse() {
		return orgResponse;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public CacheError() {
	}
	
	public CacheError(String message) {
		super(message);
	}
	
	public CacheError(int errorCode, String message, String orgResponse) {
		super(message);
		this.errorCode = errorCode;
		this.orgResponse = orgResponse;
	}
	
	/**
	 * Three labelled lines; a null message or response prints as "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("errorCode:").append(this.errorCode).append("\n");
		builder.append("errorMessage:").append(this.getMessage()).append("\n");
		builder.append("orgResponse:").append(this.orgResponse);
		return builder.toString();
	}
	
}
