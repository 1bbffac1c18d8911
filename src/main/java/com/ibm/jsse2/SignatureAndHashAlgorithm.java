package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The server's name for {@link SignatureAlgorithm}, with conversions to and from wire lists. */
final class SignatureAndHashAlgorithm extends SignatureAlgorithm {

	SignatureAndHashAlgorithm(HashAlgorithm hash, SignatureType type) {
		super(hash, type, null, 0);
	}

	static Collection <SignatureAlgorithm> supportedAlgorithms() {
		return supported();
	}

	/**
	 * The byte casts are lossless because ids are at most 6.
	 */
	static AlgorithmList toList(Collection <SignatureAlgorithm> algorithms) {
		List <byte[]> entries = new ArrayList <byte[]> ();
		for (SignatureAlgorithm a : algorithms) {
			entries.add(new byte[] { (byte) a.getHashId(), (byte) a.getSignatureId() });
		}
		return new AlgorithmList(entries);
	}

	/** The known pairs of a list; null: every supported one. */
	static Collection <SignatureAlgorithm> fromList(AlgorithmList list) {
		if (list == null) {
			return supportedAlgorithms();
		}
		List <SignatureAlgorithm> algorithms = new ArrayList <SignatureAlgorithm> ();
		for (byte[] e : list.entries()) {
			SignatureAlgorithm a = valueOf(e[0] & 0xff, e[1] & 0xff);
			if (a != null) {
				algorithms.add(a);
			}
		}
		return algorithms;
	}
}
