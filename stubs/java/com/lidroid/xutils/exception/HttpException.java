// Stand-in for xUtils 2's HttpException: why a request failed (an I/O error or an HTTP error status).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
