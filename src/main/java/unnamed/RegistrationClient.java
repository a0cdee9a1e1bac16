package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The device's own key pair (EC P-256, made once and kept in private preferences), with which
 * the device signs the server's nonce when it asks for a UUID. Keys and signatures are in
 * URL-safe Base64 without line breaks, so that the registration JSON fits one RSA block.
 */
public class RegistrationClient {
	private static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;
	private final KeyPair keyPair;

	public RegistrationClient(Context context) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences("registration", Context.MODE_PRIVATE);
		String publicKey = prefs.getString("public", null);
		String privateKey = prefs.getString("private", null);
		if (publicKey == null || privateKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			keyPair = generator.generateKeyPair();
			prefs.edit().putString("public", encode(keyPair.getPublic().getEncoded()))
					.putString("private", encode(keyPair.getPrivate().getEncoded())).commit();
		} else {
			KeyFactory factory = KeyFactory.getInstance("EC");
			keyPair = new KeyPair(
					factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, BASE64_FLAGS))),
					factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, BASE64_FLAGS))));
		}
	}

	/**
	 * @return the signature (SHA256withECDSA) of the nonce
	 */
	public String regist(String nonce) throws Exception {
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(nonce.getBytes("UTF-8"));
		return encode(signer.sign());
	}

	public String getBase64PublicKey() {
		return encode(keyPair.getPublic().getEncoded());
	}

	private static String encode(byte[] data) {
		return Base64.encodeToString(data, BASE64_FLAGS);
	}
}
