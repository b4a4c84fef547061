// Part of the stand-in for the SDK server and the payment server (the maker's servers, not to be had here).
package com.dorrara.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK server and the payment server (the maker's servers, which can't be had here).
 * One plain in-process server: the SDK server's paths over http on a free local port ({@link #url},
 * for DorraraBase.setSDKUrl), the payment server's two names and Facebook's Graph service's picture
 * lookup over https on port 443 of 127.0.0.1
 * (the JVM's jdk.net.hosts.file points them there; the certificate is javax.net.ssl.keyStore's).
 * It keeps players, signs each player id with an RSA key of its own ({@link #publicKey}) and answers
 * logins in signed requests under the app key. Each area's paths are entries of {@link #routes}.
 */
public class StubServer {
	public interface Route {
		String answer(Map<String, String> q) throws Exception;
	}

	public final String url;
	public final String publicKey;
	public final String appKey;
	public final String secretKey;
	/** path suffix (a prefix where it ends with "/") to its answer; null answers 404 */
	public final Map<String, Route> routes = new LinkedHashMap<>();
	/** the last request's parameters at each route */
	public final Map<String, Map<String, String>> got = new HashMap<>();
	/** files served at files/NAME */
	public final Map<String, byte[]> files = new HashMap<>();
	/** what sdk/gameInit answers */
	public JSONObject gameInit = new JSONObject("{\"error\":false,\"gameball_enable\":false}");
	public final Map<String, String> guests = new HashMap<>(); // device id -> player id
	public final Map<String, String> facebook = new HashMap<>(); // facebook id -> player id
	public final Map<String, String> userTypes = new HashMap<>(); // player id -> user type
	private final KeyPair keys;
	private final HttpServer http;
	private final HttpsServer https;

	public StubServer(String appKey, String secretKey) throws Exception {
		this.appKey = appKey;
		this.secretKey = secretKey;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		keys = gen.generateKeyPair();
		publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("payment.sdk.example"), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/", this::handle);
		https.start();
		routes.put("sdk/gameInit", q -> gameInit.toString());
		routes.put("devices/upload", q -> "ok");
		routes.put("playerAction/", q -> "ok");
		routes.put("login/logGuest", q -> signed(login(q, "device_id", guests, "0"), appKey));
		routes.put("login/logFacebook", q -> signed(login(q, "facebook_id", facebook, "2"), appKey));
		routes.put("login/bindFacebook", q -> {
			Map<String, String> v = verify(q.get("login_sig"), appKey);
			String fbId = v == null ? null : v.get("facebook_id");
			if (fbId == null || facebook.containsKey(fbId) || !userTypes.containsKey(q.get("player_id"))) {
				return signed(error("Bind failed"), appKey);
			}
			facebook.put(fbId, q.get("player_id"));
			userTypes.put(q.get("player_id"), "2");
			return signed(session(q.get("player_id")), appKey);
		});
		// the Graph service's picture lookup (redirect=false): the url of the user's picture, a file served here
		routes.put("/picture", q -> {
			String name = q.get("path").split("/")[0] + ".png";
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
			files.put(name, png.toByteArray());
			return new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/files/" + name)).toString();
		});
		SocialRoutes.add(this);
		PaymentRoutes.add(this);
		AdRoutes.add(this);
		BallRoutes.add(this);
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Waits up to 5 s for a request at the route, and gives its parameters. */
	public synchronized Map<String, String> await(String route) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !got.containsKey(route) && System.currentTimeMillis() < end; ) {
			wait(100);
		}
		return got.get(route);
	}

	// a guest by device id, a Facebook player by facebook_id: the same key gets the same player
	Map<String, Object> login(Map<String, String> q, String key, Map<String, String> players, String type) throws Exception {
		Map<String, String> v = verify(q.get("login_sig"), appKey);
		if (v == null || v.get(key) == null) {
			return error("Bad login signature");
		}
		String playerId = players.computeIfAbsent(v.get(key), k -> String.valueOf(1000 + userTypes.size()));
		userTypes.putIfAbsent(playerId, type);
		return session(playerId);
	}

	public Map<String, Object> session(String playerId) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(playerId.getBytes(StandardCharsets.UTF_8));
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("error", false);
		s.put("player_id", playerId);
		s.put("user_type", userTypes.get(playerId));
		s.put("sig", b64(hmac("sig" + playerId, secretKey)));
		s.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
		s.put("gameball_id", "gb" + playerId);
		s.put("gameball_sign", b64(hmac("gb" + playerId, secretKey)));
		s.put("access_token", b64(hmac("token" + playerId, secretKey)));
		return s;
	}

	public static Map<String, Object> error(String msg) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("error", true);
		e.put("error_msg", msg);
		return e;
	}

	/** base64url(HMAC-SHA256(payload, key)) "." payload, payload = base64url(JSON of values) */
	public static String signed(Map<String, ?> values, String key) throws Exception {
		String payload = b64(new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8));
		return b64(hmac(payload, key)) + "." + payload;
	}

	/** the values of a signed request, or null where it doesn't verify under key */
	public static Map<String, String> verify(String signedRequest, String key) throws Exception {
		String[] parts = signedRequest == null ? new String[0] : signedRequest.split("\\.", 2);
		if (parts.length < 2 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[0]), hmac(parts[1], key))) {
			return null;
		}
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		Map<String, String> v = new HashMap<>();
		for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
			String k = it.next();
			v.put(k, json.optString(k, null));
		}
		return v;
	}

	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static byte[] hmac(String payload, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
	}

	/** a page whose one link the player follows */
	public static String page(String text, String link) {
		return "<html><body><a href=\"" + link + "\">" + text + "</a></body></html>";
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> q = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), q);
			InputStream in = ex.getRequestBody();
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), q);
			byte[] body = path.startsWith("files/") ? files.get(path.substring(6)) : null;
			for (Map.Entry<String, Route> r : routes.entrySet()) {
				String k = r.getKey();
				if (path.endsWith(k) || k.endsWith("/") && path.contains(k)) {
					q.put("path", path);
					String answer = r.getValue().answer(q);
					body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
					synchronized (this) {
						got.put(k, q);
						notifyAll();
					}
					break;
				}
			}
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void parse(String query, Map<String, String> q) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}
}
