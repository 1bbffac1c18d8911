/*
 * Small static helpers used by the key-exchange classes. generate wraps key-generation failures in
 * an unchecked ProviderException. Failures in publicKey and agree go through fail instead. fail
 * turns them into SSLHandshakeException with the original cause kept.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/** Crypto helpers: key pairs, key agreement, digests, signature-algorithm filtering. */
final class CryptoUtils {

	static MessageDigest getDigest() {
		return JsseUtil.getCertDigest();
	}

	/** The entries of a list that this provider supports; null stays null. */
	static AlgorithmList filterSigAlgs(SignatureAlgorithmList list) {
		if (list == null) {
			return null;
		}
		List <SignatureAlgorithm> supported = SignatureAlgorithm.supported();
		List <byte[]> kept = new ArrayList <byte[]> ();
		for (byte[] e : list.getEntries()) {
			// Each entry's first byte is the hash id and its second byte the signature id, both
			// read as unsigned. An entry is kept only if that pair is in the supported list.
			if (supported.contains(SignatureAlgorithm.valueOf(e[0] & 0xff, e[1] & 0xff))) {
				kept.add(e);
			}
		}
		return new AlgorithmList(kept);
	}

	static byte[] stripZeros(byte[] b) {
		int i = 0;
		// Example: {0,0,5,7} becomes {5,7}; an array of only zeros becomes empty.
		while (i < b.length && b[i] == 0) {
			i++;
		}
		return Arrays.copyOfRange(b, i, b.length);
	}

	/** A key pair; spec null: the provider's 2048-bit default group. */
	static KeyPair generate(String algorithm, AlgorithmParameterSpec spec, SecureRandom random) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
			if (spec == null) {
				// Without parameters, the key size 2048 is handed to the generator, which picks
				// its own default group.
				g.initialize(2048, random);
			} else {
				g.initialize(spec, random);
			}
			return g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// Unchecked so that callers creating key pairs need not declare
			// GeneralSecurityException.
			throw new ProviderException(e);
		}
	}

	static PublicKey publicKey(String algorithm, KeySpec spec) throws IOException {
		try {
			return KeyFactory.getInstance(algorithm).generatePublic(spec);
		} catch (GeneralSecurityException e) {
			// A peer key that does not form a valid key fails the handshake, not the provider.
			throw fail("Invalid peer public key", e);
		}
	}

	/** The DH ("DH" keys, leading zero bytes stripped, RFC 5246 8.1.2) or ECDH premaster secret. */
	static SecretKey agree(PrivateKey key, PublicKey peer) throws IOException {
		try {
			// Any key algorithm other than "DH" is treated as ECDH.
			boolean dh = key.getAlgorithm().equals("DH");
			KeyAgreement ka = KeyAgreement.getInstance(dh ? "DH" : "ECDH");
			ka.init(key);
			ka.doPhase(peer, true);
			byte[] s = ka.generateSecret();
			// Only the DH result loses its leading zero bytes; the ECDH secret is kept at full
			// length.
			return new SecretKeySpec(dh ? stripZeros(s) : s, "TlsPremasterSecret");
		} catch (GeneralSecurityException e) {
			throw fail("Key agreement failed", e);
		}
	}

	static SSLHandshakeException fail(String message, Throwable cause) {
		SSLHandshakeException e = new SSLHandshakeException(message);
		// The cause is set with initCause, which keeps the underlying error in the exception's
		// stack trace.
		e.initCause(cause);
		return e;
	}
}
