/*
 * Derives TLS key material from a secret, a label and a seed, and from it the 48-byte master
 * secret. From TLS 1.2 on, prf uses P_SHA256. Older versions XOR P_MD5 keyed with the first half
 * of the secret with P_SHA1 keyed with the second half. Provider failures surface as
 * IllegalStateException.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS pseudo-random function: MD5 and SHA-1 halves before TLS 1.2 (RFC 2246), P_SHA256 in TLS 1.2 (RFC 5246).
 */
final class TlsPrf {

	private TlsPrf() {
	}

	static byte[] prf(ProtocolVersion v, byte[] secret, String label, byte[] seed, int length) {
		byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
		if (v.number >= ProtocolVersion.TLS12.number) {
			return pHash("HmacSHA256", secret, labelSeed, length);
		}
		// Halves round up, so an odd-length secret shares its middle byte: 47 bytes give two
		// 24-byte halves that overlap at index 23.
		int half = (secret.length + 1) / 2;
		byte[] s1 = new byte[half], s2 = new byte[half];
		System.arraycopy(secret, 0, s1, 0, half);
		System.arraycopy(secret, secret.length - half, s2, 0, half);
		byte[] out = pHash("HmacMD5", s1, labelSeed, length);
		byte[] sha = pHash("HmacSHA1", s2, labelSeed, length);
		for (int i = 0; i < length; i++) {
			out[i] ^= sha[i];
		}
		return out;
	}

	private static byte[] pHash(String alg, byte[] secret, byte[] seed, int length) {
		try {
			Mac mac = Mac.getInstance(alg);
			mac.init(new SecretKeySpec(secret, alg));
			byte[] out = new byte[length];
			byte[] a = seed;
			for (int off = 0; off < length;) {
				// a becomes A(i) = HMAC(A(i-1)), and each output block is HMAC(A(i) + seed). The
				// last block is cut to fit: 48 bytes of SHA-256 take one full 32-byte block and 16
				// bytes of the next.
				a = mac.doFinal(a);
				mac.update(a);
				byte[] b = mac.doFinal(seed);
				System.arraycopy(b, 0, out, off, Math.min(b.length, length - off));
				off += b.length;
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The master secret of a pre-master secret (RFC 5246 section 8.1). */
	static SecretKey masterSecret(ProtocolVersion v, SecretKey preMaster, RandomCookie client, RandomCookie server) {
		return new SecretKeySpec(prf(v, preMaster.getEncoded(), "master secret", concat(client.bytes, server.bytes), 48), "TlsMasterSecret");
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
