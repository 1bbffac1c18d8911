package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The handshake messages of one handshake, as the Finished and CertificateVerify messages hash them.
 */
final class HandshakeHash {

	/**
	 * Raw bytes are kept because TLS 1.2 hashes or signs the whole transcript instead of using the
	 * running digests.
	 */
	private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
	private final MessageDigest         md5;
	private final MessageDigest         sha;

	HandshakeHash() {
		md5 = digest("MD5");
		sha = digest("SHA-1");
	}

	static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	void update(byte[] b, int off, int len) {
		messages.write(b, off, len);
		md5.update(b, off, len);
		sha.update(b, off, len);
	}

	/**
	 * Returns clones, since digest() finishes and resets a MessageDigest while the running hashes
	 * must keep going.
	 */
	MessageDigest getMD5Clone() {
		return clone(md5);
	}

	MessageDigest getSHAClone() {
		return clone(sha);
	}

	private static MessageDigest clone(MessageDigest md) {
		try {
			return (MessageDigest) md.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Every handshake message so far. */
	byte[] getHashBytes() {
		return messages.toByteArray();
	}

	/** The hash of the messages that Finished signs: MD5 and SHA-1 before TLS 1.2, SHA-256 in TLS 1.2. */
	byte[] finishedHash(ProtocolVersion version) {
		return finishedHash(version, getMD5Clone(), getSHAClone(), getHashBytes());
	}

	static byte[] finishedHash(ProtocolVersion version, MessageDigest md5, MessageDigest sha, byte[] messages) {
		// TLS 1.2 hashes the raw messages and ignores md5 and sha.
		if (version.number >= ProtocolVersion.TLS12.number) {
			return digest(CipherSuite.Prf.P_SHA256.name).digest(messages);
		}
		// 16 bytes of MD5, then 20 of SHA-1, 36 in all. Both digests passed in are consumed.
		byte[] out = new byte[36];
		System.arraycopy(md5.digest(), 0, out, 0, 16);
		System.arraycopy(sha.digest(), 0, out, 16, 20);
		return out;
	}
}
