package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocol versions enabled on a connection, from {@code min} to {@code max}, and the curve settings read with them.
 */
final class ProtocolRules {

	final ProtocolVersion min;
	final ProtocolVersion max;

	/** 1: a TLS 1.2 server chain is all EC on one curve, secp256r1 or secp384r1; 2: the same on secp384r1 only. */
	static int curveNegotiation;
	/** 1: the EC keys of a TLS 1.2 server chain are on a supported curve; 2: on one of 384 bits or more. */
	static int certCurveCheck;

	ProtocolRules(String[] names) {
		// An empty or null list is rejected, so min and max are never null.
		if (names == null || names.length == 0) {
			throw new IllegalArgumentException("No protocols");
		}
		ProtocolVersion lo = null, hi = null;
		for (String name : names) {
			// An unknown name throws, so every version here is TLS10 or TLS12.
			ProtocolVersion v = ProtocolVersion.valueOf(name);
			if (lo == null || v.number < lo.number) {
				lo = v;
			}
			if (hi == null || v.number > hi.number) {
				hi = v;
			}
		}
		this.min = lo;
		this.max = hi;
		// These fields are static: every new ProtocolRules rereads the properties for all
		// connections. Each defaults to 0.
		curveNegotiation = Integer.getInteger("com.ibm.jsse2.curveNegotiation", 0);
		certCurveCheck = Integer.getInteger("com.ibm.jsse2.certCurveCheck", 0);
	}

	boolean isVersionSupported(ProtocolVersion v) {
		// Only the two known versions within min..max qualify. For example, min TLS10 and max
		// TLS12 allows both.
		return (v == ProtocolVersion.TLS10 || v == ProtocolVersion.TLS12) && v.number >= min.number && v.number <= max.number;
	}

	String[] names() {
		List <String> list = new ArrayList <String> ();
		for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS12 }) {
			if (isVersionSupported(v)) {
				list.add(v.name);
			}
		}
		// Names are in ascending order, with only those allowed.
		return list.toArray(new String[0]);
	}
}
