// Part of the stand-in for the SDK server and the payment server (the maker's servers, not to be had here).
package com.dorrara.stub;

import com.dorrara.android.DorraraBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The stand-in server's answers for the payment server's paths and orders/record. */
public class PaymentRoutes {
	/** redeem codes the payment server knows (a test fills it): code -> the item it grants, once */
	public static final Map<String, String> codes = new HashMap<>();
	static final String[][] CHANNELS = {{"mycard", "MyCard"}, {"google", "Google Play"}};
	static final Map<String, String[]> PRODUCTS = Map.of("gem100", new String[] {"100 Gems", "NT$30"},
			"gem500", new String[] {"500 Gems", "NT$150"});
	static final AtomicInteger orders = new AtomicInteger();

	static void add(StubServer s) {
		s.routes.put("payment/channelList", q -> channels(null));
		s.routes.put("payment/channelListForUI", q -> channels(q.get("params").split(",")));
		s.routes.put("payment/pay", q -> {
			String product = q.getOrDefault("product_id", "");
			String result = !PRODUCTS.containsKey(product) ? "error=unknown_product" : "order_id=" + orders.incrementAndGet()
					+ "&status=paid&product_id=" + product + "&payment_type=" + q.get("payment_type")
					+ "&custom_id=" + URLEncoder.encode(q.getOrDefault("custom_id", ""), StandardCharsets.UTF_8);
			return StubServer.page("Pay", DorraraBase.REDIRECT_URL + "?" + result);
		});
		s.routes.put("payment/redeem", q -> {
			String item = codes.remove(q.get("code"));
			return (item == null ? new JSONObject(StubServer.error("Unknown code"))
					: new JSONObject().put("error", false).put("code", q.get("code")).put("item", item).put("user", q.get("user"))).toString();
		});
		s.routes.put("payment/verify", q -> {
			Map<String, String> v = StubServer.verify(q.get("payment_sig"), s.secretKey);
			return (v == null ? new JSONObject(StubServer.error("Bad payment_sig")) : new JSONObject(v).put("error", false)).toString();
		});
		s.routes.put("orders/record", q -> new JSONObject().put("error", false)
				.put("order_id", new JSONObject(q.get("purchase_data")).getString("orderId")).toString());
	}

	// the channels; with products: those of the given ids that are sold, with their prices
	static String channels(String[] ids) throws Exception {
		JSONArray channels = new JSONArray();
		for (String[] c : CHANNELS) {
			JSONArray products = new JSONArray();
			for (int i = 0; ids != null && i < ids.length; i++) {
				String[] p = PRODUCTS.get(ids[i]);
				if (p != null) {
					products.put(new JSONObject().put("id", ids[i]).put("name", p[0]).put("price", p[1]));
				}
			}
			channels.put(new JSONObject().put("type", c[0]).put("name", c[1]).put("products", ids == null ? null : products));
		}
		return new JSONObject().put("receive_ts", System.currentTimeMillis() / 1000).put("channels", channels).toString();
	}
}
