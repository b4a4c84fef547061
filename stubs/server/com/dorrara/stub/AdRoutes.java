// Part of the stand-in for the SDK server and the payment server (the maker's servers, not to be had here).
package com.dorrara.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/** The stand-in server's answers for the ad paths: ad N's image is files/adN.png, the exit ad's files/exit.png. */
class AdRoutes {
	static void add(StubServer s) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		s.files.put("ad7.png", png.toByteArray());
		s.files.put("exit.png", png.toByteArray());
		s.routes.put("ad/lrec", q -> ad(s, "ad" + q.get("id"), "?type=" + q.get("type")));
		s.routes.put("ad/closeGameAd", q -> ad(s, "exit", "?game=" + q.get("game_id")));
	}

	// the ad whose image the server has, linking to its page; an error for any other
	private static String ad(StubServer s, String name, String query) {
		return new JSONObject(s.files.containsKey(name + ".png") ? Map.of("error", false,
				"image", s.url + "files/" + name + ".png", "link", s.url + "promo/" + name + query)
				: StubServer.error("No such ad")).toString();
	}
}
