/*
 * Seals and opens the records of one direction. seal and open both build the same 13-byte header
 * from sequence number, type, version and plaintext length. That header feeds either the HMAC or
 * the GCM additional data. The caller passes the record sequence number on every call. With
 * implicit-IV CBC the cipher keeps its chaining state from one record to the next. Because of
 * that, records must be sealed or opened strictly in order. The NULL instance has no cipher and
 * returns data unchanged.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protection of the records of one direction: none, AES-CBC with HMAC-SHA1 (TLS 1.0 implicit IV, TLS 1.2
 * explicit IV) or AES-GCM with an 8-byte explicit nonce (RFC 5288).
 */
final class CipherBox {

	/**
	 * With no cipher, maxPlain, seal and open all pass their input through untouched.
	 */
	static final CipherBox NULL = new CipherBox();

	private final boolean       gcm;
	private final boolean       explicitIv;
	private final Cipher        cipher;
	private final SecretKeySpec key;
	private final byte[]        fixedIv;
	private final Mac           mac;
	private final SecureRandom  random;

	private CipherBox() {
		gcm = explicitIv = false;
		cipher = null;
		key = null;
		fixedIv = null;
		mac = null;
		random = null;
	}

	CipherBox(ProtocolVersion version, CipherSuite suite, byte[] key, byte[] iv, byte[] macKey, boolean encrypt, SecureRandom random) throws GeneralSecurityException {
		this.gcm = suite.gcm;
		// An explicit per-record IV is used only for CBC at TLS 1.2 or later; GCM carries its own
		// explicit nonce.
		this.explicitIv = !gcm && version.number >= ProtocolVersion.TLS12.number;
		this.key = new SecretKeySpec(key, "AES");
		this.fixedIv = iv;
		this.random = random;
		this.cipher = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : "AES/CBC/NoPadding");
		if (gcm) {
			mac = null;
		} else {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
			if (!explicitIv) {
				// Only implicit-IV CBC is initialised here with the handshake IV. The other modes
				// re-initialise the cipher for every record, so the encrypt flag matters only for
				// this case.
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(iv));
			}
		}
	}

	/** An upper bound of the plaintext of a record of this length. */
	int maxPlain(int length) {
		if (cipher == null) {
			return length;
		}
		// GCM adds 24 bytes, an 8-byte nonce and a 16-byte tag. CBC adds a 20-byte MAC and at
		// least one padding byte, plus a 16-byte IV when explicit. For example, a 64-byte
		// explicit-IV CBC record holds at most 64-16-21=27 bytes.
		return gcm ? length - 24 : length - (explicitIv ? 16 : 0) - 21;
	}

	private static byte[] header(long seq, byte type, ProtocolVersion v, int length) {
		// Layout: 8-byte sequence, type, major, minor, 16-bit length; 13 bytes in all.
		return ByteBuffer.allocate(13).putLong(seq).put(type).put(v.major).put(v.minor).putShort((short) length).array();
	}

	byte[] seal(byte type, ProtocolVersion v, byte[] plain, long seq) throws GeneralSecurityException {
		if (cipher == null) {
			return plain;
		}
		if (gcm) {
			// The nonce is the fixed IV followed by the 8-byte sequence number, and that same
			// sequence number is sent in front of the ciphertext.
			byte[] nonce = ByteBuffer.allocate(12).put(fixedIv).putLong(seq).array();
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			cipher.updateAAD(header(seq, type, v, plain.length));
			return TlsPrf.concat(ByteBuffer.allocate(8).putLong(seq).array(), cipher.doFinal(plain));
		}
		mac.update(header(seq, type, v, plain.length));
		byte[] tag = mac.doFinal(plain);
		// This always pads by 1 to 16 bytes, each byte holding padding-1. Example: 5 plain bytes
		// plus a 20-byte tag gives 25, so padding is 7, each byte is 6 and the total is 32. A sum
		// that is already a multiple of 16 gets a full extra block.
		int padding = 16 - (plain.length + tag.length) % 16;
		byte[] data = new byte[plain.length + tag.length + padding];
		System.arraycopy(plain, 0, data, 0, plain.length);
		System.arraycopy(tag, 0, data, plain.length, tag.length);
		for (int i = plain.length + tag.length; i < data.length; i++) {
			data[i] = (byte) (padding - 1);
		}
		if (!explicitIv) {
			// update rather than doFinal, so the last ciphertext block chains into the next
			// record.
			return cipher.update(data);
		}
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return TlsPrf.concat(iv, cipher.doFinal(data));
	}

	/** The plaintext of a record; a BadPaddingException when its MAC, tag or padding is wrong. */
	byte[] open(byte type, ProtocolVersion v, byte[] data, long seq) throws GeneralSecurityException {
		if (cipher == null) {
			return data;
		}
		// Rejects records shorter than the minimum overhead and CBC records that are not whole
		// blocks, before any decryption.
		if (maxPlain(data.length) < 0 || (!gcm && data.length % 16 != 0)) {
			throw new BadPaddingException("Record too short");
		}
		if (gcm) {
			byte[] nonce = TlsPrf.concat(fixedIv, Arrays.copyOf(data, 8));
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			// The additional data carries the plaintext length, which is the record length minus
			// the 24-byte nonce and tag.
			cipher.updateAAD(header(seq, type, v, data.length - 24));
			return cipher.doFinal(data, 8, data.length - 8);
		}
		byte[] plain;
		if (explicitIv) {
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
			plain = cipher.doFinal(data, 16, data.length - 16);
		} else {
			plain = cipher.update(data);
		}
		int padding = plain[plain.length - 1] & 0xff;
		// Example: 32 decrypted bytes ending in 6 give 32-6-1-20=5 plaintext bytes. Bytes 25 to 31
		// must then all equal 6.
		int length = plain.length - padding - 1 - 20;
		boolean good = length >= 0;
		for (int i = plain.length - padding - 1; good && i < plain.length; i++) {
			good = plain[i] == (byte) padding;
		}
		if (!good) {
			throw new BadPaddingException("Bad record padding");
		}
		mac.update(header(seq, type, v, length));
		mac.update(plain, 0, length);
		// The MAC comparison uses MessageDigest.isEqual, which compares in constant time.
		if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(plain, length, length + 20))) {
			throw new BadPaddingException("Bad record MAC");
		}
		return Arrays.copyOf(plain, length);
	}
}
