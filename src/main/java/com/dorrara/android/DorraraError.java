/*
 * A Throwable that carries a message and an error-type string, used to report failures to dialog
 * listeners.
 */
package com.dorrara.android;

public class DorraraError extends Throwable {
	private static final long serialVersionUID = 1L;
	private String mErrorType;

	public DorraraError() {
	}

	public DorraraError(String message, String errorType) {
		super(message);
		mErrorType = errorType;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
