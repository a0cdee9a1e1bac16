/*
 * Builds an OAuth 1.0 Authorization header. The fixed oauth parameters and the URL's query
 * parameters are sorted by name, percent-encoded and joined into a base string for method POST,
 * which is signed with HMAC-SHA1 under the consumer secret and an empty token secret. Only the
 * oauth parameters, signature included, go into the header.
 */
package unnamed;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth 1.0 (HMAC-SHA1, no token) Authorization header of a POST to the game server. The
 * URL may be a full URL or a path; its query parameters are signed with the oauth ones.
 */
public class OAuthHeaderHelper {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String oAuthorizationHeader(String url) throws Exception {
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", PluginConfig.OAUTH_CONSUMER_KEY);
		// A random 64-bit value in hex, so two headers made in the same second still differ.
		oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(ClientTimeHelper.getClientTime()));
		oauth.put("oauth_version", "1.0");

		// The TreeMap keeps parameters sorted by name, as the base string requires.
		TreeMap<String, String> params = new TreeMap<String, String>(oauth);
		int query = url.indexOf('?');
		if (query >= 0) {
			for (String pair : url.substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				// Pairs without "=" or with an empty name are left out of the signature.
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			url = url.substring(0, query);
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (normalized.length() > 0) normalized.append('&');
			normalized.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		String base = "POST&" + encode(url) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded secret followed by "&" and nothing else, since no token is used.
		mac.init(new SecretKeySpec((encode(PluginConfig.OAUTH_CONSUMER_SECRET) + "&").getBytes("UTF-8"), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> param : oauth.entrySet()) {
			// Six is the length of "OAuth ", so the separator comes only after the first
			// parameter.
			if (header.length() > 6) header.append(", ");
			header.append(param.getKey()).append("=\"").append(encode(param.getValue())).append('"');
		}
		return header.toString();
	}

	private static String encode(String value) throws Exception {
		// Turns form encoding into RFC 3986 encoding, e.g. "a b*~" becomes "a%20b%2A~".
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
