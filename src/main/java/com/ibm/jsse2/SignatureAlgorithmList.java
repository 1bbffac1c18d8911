package com.ibm.jsse2;

import java.util.List;

/** A wire list of signature algorithms: entries are {hash id, signature id}. */
class SignatureAlgorithmList {

	private final List <byte[]> entries;

	SignatureAlgorithmList(List <byte[]> entries) {
		this.entries = entries;
	}

	List <byte[]> getEntries() {
		return entries;
	}

	List <byte[]> entries() {
		return entries;
	}

	/** The JCA name of an entry, or null if unknown. */
	static String nameOf(byte[] entry) {
		SignatureAlgorithm a = SignatureAlgorithm.valueOf(entry[0] & 0xff, entry[1] & 0xff);
		return a == null ? null : a.getName();
	}

	/** Whether an entry signs with this key type: 1 RSA, 2 DSA, 3 EC. */
	boolean supportsKeyType(byte keyType) {
		for (byte[] e : entries) {
			if (e[1] == keyType) {
				return true;
			}
		}
		return false;
	}
}
