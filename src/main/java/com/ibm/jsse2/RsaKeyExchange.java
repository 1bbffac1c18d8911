/*
 * Makes or holds an RSA ClientKeyExchange. The client side draws the premaster secret and encrypts
 * it with the server's public key; the server side keeps only the encrypted bytes for its subclass
 * to decrypt. writeBody sends them with a 16-bit length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** RSA ClientKeyExchange (RFC 5246 7.4.7.1): the PKCS#1-encrypted premaster secret as a 16-bit vector. */
class RsaKeyExchange extends HandshakeMessage {

	static final String RSA = "RSA/ECB/PKCS1Padding";

	SecretKey    preMaster;
	final byte[] encrypted;

	/** The premaster secret is maxVersion (the hello's client_version) and 46 random bytes. */
	RsaKeyExchange(ProtocolVersion version, ProtocolVersion maxVersion, SecureRandom random, PublicKey key) throws IOException {
		// Bytes 0 and 1 are then overwritten with the version, so 46 of the 48 stay random.
		byte[] b = new byte[48];
		random.nextBytes(b);
		b[0] = maxVersion.major;
		b[1] = maxVersion.minor;
		preMaster = new SecretKeySpec(b, "TlsPremasterSecret");
		try {
			Cipher c = Cipher.getInstance(RSA);
			c.init(Cipher.ENCRYPT_MODE, key, random);
			encrypted = c.doFinal(b);
		} catch (GeneralSecurityException e) {
			throw CryptoUtils.fail("RSA premaster encryption failed", e);
		}
	}

	/**
	 * Used by RSAClientKeyExchange, which sets preMaster itself.
	 */
	RsaKeyExchange(byte[] encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	int messageType() {
		return 16;
	}

	@Override
	void writeBody(HandshakeOutStream out) {
		out.putBytes16(encrypted);
	}
}
