package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;
	public boolean isOpened() { return this == OPENED; }
}
