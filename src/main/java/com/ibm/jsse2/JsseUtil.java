package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/** Server-side utilities: randomness, key sizes, supported signature algorithms, certificate digests. */
final class JsseUtil {

	/**
	 * One generator is shared by every caller.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	static SecureRandom getSecureRandom() {
		return RANDOM;
	}

	/** The size in bits of an RSA modulus, DSA prime or EC order; -1 for other keys. */
	static int getKeySize(PublicKey key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof DSAKey) {
			return ((DSAKey) key).getParams().getP().bitLength();
		}
		// An EC key's size is its group order's bit length, for example 256 on secp256r1.
		return key instanceof ECKey ? ((ECKey) key).getParams().getOrder().bitLength() : -1;
	}

	static AlgorithmList filterSupported(AlgorithmList list) {
		return CryptoUtils.filterSigAlgs(list);
	}

	static AlgorithmList getSupportedAlgorithms() {
		return SignatureAndHashAlgorithm.toList(SignatureAlgorithm.supported());
	}

	/** SHA-256, for comparing a renegotiation's peer certificate. */
	static MessageDigest getCertDigest() {
		// The digest of a renegotiation's peer certificate is compared with the stored one.
		return HandshakeHash.digest("SHA-256");
	}
}
