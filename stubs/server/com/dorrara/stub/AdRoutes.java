package com.dorrara.stub;

/** The stand-in server's answers for the ad paths. */
class AdRoutes {
	static void add(StubServer s) {
	}
}
