package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for every server the plug-in talks to, which can't be had here: the UUID server
 * (/init, /uuid/), the game server (/login/..., /purchase/...) and Twitter's API (/oauth/...,
 * /1.1/statuses/...). One HTTPS server on localhost with the certificate stubs/standin/localhost.p12
 * (password "standin"); every answer is computed from the request and what the server issued.
 */
public class StandInServer {
	public static final String KEYSTORE = "stubs/standin/localhost.p12";
	public static final String PASSWORD = "standin";

	/** product_id -> {title, price, point}: the game's catalog. */
	public final Map<String, String[]> catalog = new LinkedHashMap<String, String[]>();
	/** social_id -> registration id, as /login/registnotify recorded it. */
	public final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	/** the texts posted to /1.1/statuses/..., with " +media(N bytes)" when an image came along. */
	public final List<String> statuses = new ArrayList<String>();
	/** seconds by which the server's clock is off (0 unless a test sets it). */
	public long clockSkew = 0;
	/** a cookie ("name=value") that the login sets before PHPSESSID (none unless a test sets one). */
	public String loginCookie = null;

	private final HttpsServer server;
	private final KeyPair key;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> nonces = new HashMap<String, String>(); // session -> nonce
	private final Set<String> uuids = ConcurrentHashMap.newKeySet();
	private final Map<String, String> payloads = new HashMap<String, String>(); // payload -> social_id
	private final Map<String, String> callbacks = new HashMap<String, String>(); // request token -> callback
	private final Map<String, String> verifiers = new HashMap<String, String>(); // request token -> verifier
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	public StandInServer() throws Exception {
		catalog.put("jp.co.jalmevik.crosssummoner.stone1", new String[] { "魔法石1個", "120", "1" });
		catalog.put("jp.co.jalmevik.crosssummoner.stone5", new String[] { "魔法石5個", "480", "5" });
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair();

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL, such as https://localhost:40123. */
	public String url() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || !type.startsWith("multipart/")) {
				params.putAll(parse(new String(body, "UTF-8")));
			}
			synchronized (this) {
				route(ex, path, params, body, type);
			}
		} catch (Exception e) {
			try {
				send(ex, 500, e.toString());
			} catch (Exception ignored) {
			}
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> p, byte[] body, String type) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth = parse(auth == null ? "" : auth.replaceFirst("^OAuth ", "").replace("\"", "").replace(", ", "&").replace(",", "&"));
		oauth.putAll(p); // twitter4j sends oauth_callback and oauth_verifier in the body
		if (path.equals("/init")) {
			String session = token();
			String nonce = token();
			nonces.put(session, nonce);
			ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
			send(ex, 200, new JSONObject().put("succeeded", true).put("nonce", nonce)
					.put("public_key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded())).toString());
		} else if (path.startsWith("/uuid")) {
			String nonce = nonces.remove(cookie(ex, "SESSION"));
			String issued = nonce == null || p.get("value1") == null || p.get("value1").length() != 200 ? null : issue(nonce, p.get("value2"));
			send(ex, 200, issued == null ? "{\"succeeded\":false}"
					: new JSONObject().put("succeeded", true).put("value", issued).toString());
		} else if (path.startsWith("/login/register")) {
			if (uuids.contains(decrypt(p.get("social_id")))) {
				if (loginCookie != null) ex.getResponseHeaders().add("Set-Cookie", loginCookie + "; Path=/");
				ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + token() + "; Path=/");
				send(ex, 200, "OK");
			} else {
				send(ex, 403, "unknown social_id");
			}
		} else if ((path.startsWith("/login/") || path.equals("/purchase/andutl")) && !uuids.contains(p.get("social_id"))) {
			send(ex, 403, "unknown social_id");
		} else if (path.equals("/login/registnotify")) {
			registrations.put(p.get("social_id"), p.get("registration"));
			send(ex, 200, "OK");
		} else if (path.equals("/login/unregistnotify")) {
			registrations.remove(p.get("social_id"));
			send(ex, 200, "OK");
		} else if (path.equals("/purchase/menu_list")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String[]> item : catalog.entrySet()) {
				list.put(new JSONObject().put("product_id", item.getKey()).put("title", item.getValue()[0]).put("price", item.getValue()[1]));
			}
			send(ex, 200, list.toString());
		} else if (path.equals("/purchase/andutl") && "1".equals(p.get("utl"))) {
			String payload = token();
			payloads.put(payload, p.get("social_id"));
			send(ex, 200, new JSONObject().put("Type", "typeSn").put("Vals", payload).toString());
		} else if (path.equals("/purchase/andutl") && "3".equals(p.get("utl"))) {
			send(ex, 200, applyEffect(p));
		} else if (path.equals("/oauth/request_token") && oauth.get("oauth_consumer_key") != null) {
			String token = token();
			callbacks.put(token, oauth.get("oauth_callback"));
			send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && callbacks.containsKey(p.get("oauth_token"))) {
			String verifier = token();
			verifiers.put(p.get("oauth_token"), verifier);
			ex.getResponseHeaders().add("Location", callbacks.get(p.get("oauth_token")) + "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + verifier);
			send(ex, 302, "");
		} else if (path.equals("/oauth/access_token") && oauth.get("oauth_verifier") != null
				&& oauth.get("oauth_verifier").equals(verifiers.remove(oauth.get("oauth_token")))) {
			// The verifier is removed on a match, so each request token can be exchanged only
			// once; user_id 1 and screen_name player are fixed, unlike Twitter, which returns the
			// approving account.
			String token = "1-" + token();
			accessTokens.add(token);
			send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&user_id=1&screen_name=player");
		} else if (path.startsWith("/1.1/statuses/update") && accessTokens.contains(oauth.get("oauth_token"))) {
			String text = p.get("status");
			if (type != null && type.startsWith("multipart/")) {
				Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
				text = new String(parts.get("status"), "UTF-8") + " +media(" + parts.get("media[]").length + " bytes)";
			}
			statuses.add(text);
			// Status ids count up from 1 in posting order and created_at is a fixed date, where
			// Twitter gives large unique ids and the real posting time.
			send(ex, 200, new JSONObject().put("id", statuses.size()).put("id_str", "" + statuses.size()).put("text", text)
					.put("created_at", "Thu Dec 17 00:00:00 +0000 2026")
					.put("user", new JSONObject().put("id", 1).put("screen_name", "player")).toString());
		} else {
			// Any other /oauth or /1.1 path, or one with an unknown token, gets 401 with this
			// body, whereas Twitter answers an unknown path with 404.
			send(ex, path.startsWith("/oauth") || path.startsWith("/1.1") ? 401 : 404, "{\"errors\":[{\"message\":\"refused\"}]}");
		}
	}

	/** The UUID request: value2 holds the device's public key and its signature of the nonce. */
	private String issue(String nonce, String value2) throws Exception {
		String registration = decrypt(value2);
		if (registration == null) {
			return null;
		}
		JSONObject json = new JSONObject(registration);
		PublicKey device = KeyFactory.getInstance("EC").generatePublic(
				new X509EncodedKeySpec(Base64.getUrlDecoder().decode(json.getString("p"))));
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(device);
		verifier.update(nonce.getBytes("UTF-8"));
		if (!verifier.verify(Base64.getUrlDecoder().decode(json.getString("s")))) {
			return null;
		}
		String uuid = UUID.randomUUID().toString();
		uuids.add(uuid);
		String body = new JSONObject().put("u", uuid).put("t", UUID.randomUUID().toString())
				.put("ts", System.currentTimeMillis() / 1000L + clockSkew).toString();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key.getPrivate());
		return Base64.getEncoder().encodeToString(cipher.doFinal(body.getBytes("UTF-8")));
	}

	/** utl=3: applies the effect of a purchase whose payload this server issued, once. */
	private String applyEffect(Map<String, String> p) throws Exception {
		String payload = p.get("payload");
		JSONObject purchase = new JSONObject(p.get("signed_data"));
		String[] item = catalog.get(purchase.optString("productId"));
		if (item == null || !p.get("social_id").equals(payloads.get(payload))
				|| !payload.equals(purchase.optString("developerPayload"))) {
			return "{\"Vals\":\"exception\"}";
		}
		payloads.remove(payload);
		String id = purchase.getString("productId");
		return new JSONObject().put("Vals", "point:" + item[2])
				.put("Price", new JSONObject().put(id, item[1])).put("Point", new JSONObject().put(id, item[2])).toString();
	}

	private String decrypt(String base64) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private String token() {
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		return header == null ? null : parse(header.replace("; ", "&")).get(name);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq).trim(), java.nio.charset.StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** The named parts of a multipart/form-data body. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) throws Exception {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) continue;
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			parts.put(key, part.substring(head + 4, part.length() - 2).getBytes("ISO-8859-1"));
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String body) throws Exception {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
