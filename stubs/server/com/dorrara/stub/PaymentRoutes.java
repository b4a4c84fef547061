package com.dorrara.stub;

/** The stand-in server's answers for the payment server's paths and orders/record. */
class PaymentRoutes {
	static void add(StubServer s) {
	}
}
