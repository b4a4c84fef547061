package com.dorrara.stub;

/** The stand-in server's answers for the game ball's paths. */
class BallRoutes {
	static void add(StubServer s) {
	}
}
