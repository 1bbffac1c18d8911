package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/** A TLS 1.2 (hash, signature) algorithm pair (RFC 5246 7.4.1.4.1) and its JCA name. */
class SignatureAlgorithm {

	/**
	 * valueOf() indexes values() by id - 1, so constants must stay in id order with no gaps.
	 */
	enum HashAlgorithm {
		MD5(1), SHA1(2), SHA224(3), SHA256(4), SHA384(5), SHA512(6);

		final int id;

		HashAlgorithm(int id) {
			this.id = id;
		}
	}

	/**
	 * valueOf() indexes values() by id - 1, so constants must stay in id order with no gaps.
	 */
	enum SignatureType {
		RSA(1), DSA(2), ECDSA(3);

		final int id;

		SignatureType(int id) {
			this.id = id;
		}
	}

	/** The pairs offered, as hash id << 8 | signature id. */
	private static final int[] SUPPORTED = { 0x0403, 0x0503, 0x0603, 0x0401, 0x0501, 0x0601, 0x0402, 0x0203, 0x0201, 0x0202 };

	final HashAlgorithm hash;
	final SignatureType type;
	private final String name;

	/** {@code name} null: the JCA name, e.g. "SHA256withRSA"; the last argument is not used. */
	SignatureAlgorithm(HashAlgorithm hash, SignatureType type, String name, int id) {
		this.hash = hash;
		this.type = type;
		this.name = name != null ? name : hash + "with" + type;
	}

	String getName() {
		return name;
	}

	int getHashId() {
		return hash.id;
	}

	int getSignatureId() {
		return type.id;
	}

	/** The pair with these wire ids, or null if either is unknown. */
	static SignatureAlgorithm valueOf(int hashId, int sigId) {
		if (hashId < 1 || hashId > 6 || sigId < 1 || sigId > 3) {
			return null;
		}
		return new SignatureAndHashAlgorithm(HashAlgorithm.values()[hashId - 1], SignatureType.values()[sigId - 1]);
	}

	static List <SignatureAlgorithm> supported() {
		List <SignatureAlgorithm> list = new ArrayList <SignatureAlgorithm> ();
		for (int id : SUPPORTED) {
			list.add(valueOf(id >> 8, id & 0xff));
		}
		return list;
	}

	/**
	 * The name is ignored; pairs equal by hash and signature only.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SignatureAlgorithm && ((SignatureAlgorithm) o).hash == hash && ((SignatureAlgorithm) o).type == type;
	}

	/**
	 * Matches the wire encoding: SHA256 with RSA gives 0x0401.
	 */
	@Override
	public int hashCode() {
		return hash.id << 8 | type.id;
	}
}
