// Part of the stand-in for the SDK server and the payment server (the maker's servers, not to be had here).
package com.dorrara.stub;

import java.util.HashMap;
import java.util.Map;

/** The stand-in server's answers for the game ball's paths. */
public class BallRoutes {
	/** old ball user id -> new one */
	public static final Map<String, String> bound = new HashMap<>();

	static void add(StubServer s) {
		s.routes.put("gameball/bindUser", q -> {
			if (q.get("app_id") == null || !signed(s, q.get("old_id"), q.get("old_sign")) || !signed(s, q.get("new_id"), q.get("new_sign"))) {
				return "{\"error\":true}";
			}
			bound.put(q.get("old_id"), q.get("new_id"));
			return "{\"error\":false}";
		});
		s.routes.put("gameball/home", q -> "<html><body>" + (signed(s, q.get("id"), q.get("sign"))
				? "Ball user " + q.get("id") + " of app " + q.get("app_id") : "Unknown ball user") + "</body></html>");
	}

	// as StubServer.session signs it
	private static boolean signed(StubServer s, String id, String sign) throws Exception {
		return id != null && StubServer.b64(StubServer.hmac(id, s.secretKey)).equals(sign);
	}
}
