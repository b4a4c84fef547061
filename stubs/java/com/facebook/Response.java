// Stand-in for the Facebook SDK 3.x (a sign-in service not rebuilt here).
package com.facebook;

public class Response {
	private final FacebookException mError;
	Response(FacebookException error) { mError = error; }
	public FacebookException getError() { return mError; }
}
