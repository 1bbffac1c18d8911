package com.ibm.jsse2;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The server's reader of an RSA ClientKeyExchange; a bad premaster becomes a random one without an alert. */
final class RSAClientKeyExchange extends RsaKeyExchange {

	/** The premaster's version must be clientVersion (or current, for TLS 1.0 peers, RFC 5246 7.4.7.1). */
	RSAClientKeyExchange(ProtocolVersion current, ProtocolVersion clientVersion, SecureRandom random, HandshakeInStream in, int len, PrivateKey key)
			throws IOException {
		super(in.getBytes16());
		// The random fallback carries clientVersion and is ready before decryption. A bad padding,
		// length or version then ends in the same path without an exception.
		byte[] r = new byte[48];
		random.nextBytes(r);
		r[0] = clientVersion.major;
		r[1] = clientVersion.minor;
		byte[] m = null;
		try {
			Cipher c = Cipher.getInstance(RSA);
			c.init(Cipher.DECRYPT_MODE, key);
			m = c.doFinal(encrypted);
		} catch (Exception e) {
			// use the random premaster
		}
		// -1 covers a failed decryption or a premaster that is not 48 bytes, and it never matches
		// a version.
		int v = m == null || m.length != 48 ? -1 : (m[0] & 0xff) << 8 | m[1] & 0xff;
		preMaster = new SecretKeySpec(v == clientVersion.number || v == current.number ? m : r, "TlsPremasterSecret");
	}
}
