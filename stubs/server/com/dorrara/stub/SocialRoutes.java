// Part of the stand-in for the SDK server and the payment server (the maker's servers, not to be had here).
package com.dorrara.stub;

import com.dorrara.android.DorraraBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The stand-in server's answers for the web dialog pages, Facebook friends and share content, push binding. */
class SocialRoutes {
	private static int ids;

	static void add(StubServer s) {
		s.routes.put("sns/login", q -> {
			Map<String, Object> v = s.login(q, "device_id", s.guests, "0");
			v.remove("error", false);
			return link("Play", v);
		});
		s.routes.put("sns/serverList", q -> link("Server 1", Map.of("server", q.get("game_id") + "-1")));
		s.routes.put("account/setting", q -> link("Create account", Map.of("user_type", "1")));
		StubServer.Route dialog = q -> {
			String to = q.get("to"), type = q.get("dialog_type");
			return link("OK", "feed".equals(type) ? Map.of("post_id", q.get("game_id") + "_" + ++ids)
					: "apprequests".equals(type) && to != null ? Map.of("request_ids", to.replaceAll("([^,]+)", ++ids + "_$1"))
					: Map.of("error", "bad_dialog", "error_msg", "Nothing to send"));
		};
		s.routes.put("sns/dialog", dialog);
		s.routes.put("sns/dialogOnly", dialog);
		// friends_id: JSON array of Facebook ids; answers those who play, with their player ids
		s.routes.put("sdk/fbFriendsPlayerId", q -> {
			JSONArray fbIds = new JSONArray(q.get("friends_id")), players = new JSONArray();
			for (int i = 0; i < fbIds.length(); i++) {
				String id = fbIds.getString(i);
				if (s.facebook.containsKey(id)) {
					players.put(new JSONObject().put("facebook_id", id).put("player_id", s.facebook.get(id)));
				}
			}
			return players.toString();
		});
		// the game's story for share type 0; no content for other types
		s.routes.put("sdk/fbShareContent", q -> !"0".equals(q.get("type")) ? null : new JSONObject()
				.put("name", "Game " + q.get("game_id")).put("caption", "Come play with me")
				.put("description", "A story of game " + q.get("game_id")).put("link", s.url + "game/" + q.get("game_id"))
				.put("picture", s.url + "files/" + q.get("game_id") + ".png").toString());
		s.routes.put("push/bindUser", q -> q.get("registration_id") == null || q.get("access_token") == null ? null : "ok");
	}

	// a page whose link ends the dialog with the values
	private static String link(String text, Map<String, ?> values) {
		StringBuilder url = new StringBuilder(DorraraBase.REDIRECT_URL);
		for (Map.Entry<String, ?> e : values.entrySet()) {
			url.append(url.indexOf("?") < 0 ? "?" : "&amp;").append(e.getKey()).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
		}
		return StubServer.page(text, url.toString());
	}
}
