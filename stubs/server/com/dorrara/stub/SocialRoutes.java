package com.dorrara.stub;

/** The stand-in server's answers for the web dialog pages, Facebook friends and share content, push binding. */
class SocialRoutes {
	static void add(StubServer s) {
	}
}
