package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/** The server's name for {@link SignatureAlgorithmList}; ids are hash id << 8 | signature id. */
final class AlgorithmList extends SignatureAlgorithmList {

	AlgorithmList(List <byte[]> entries) {
		super(entries);
	}

	/**
	 * Each id becomes a two-byte entry with the hash id first, e.g. 0x0401 becomes {0x04, 0x01}.
	 */
	AlgorithmList(int[] ids) {
		super(new ArrayList <byte[]> ());
		for (int id : ids) {
			entries().add(new byte[] { (byte) (id >> 8), (byte) id });
		}
	}

	/**
	 * Same name as SignatureAlgorithmList.nameOf gives.
	 */
	static String toSigAlgName(byte[] entry) {
		return nameOf(entry);
	}
}
