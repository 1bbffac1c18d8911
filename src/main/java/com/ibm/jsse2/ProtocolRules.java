package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocol versions enabled on a connection, from {@code min} to {@code max}.
 */
final class ProtocolRules {

	final ProtocolVersion min;
	final ProtocolVersion max;

	ProtocolRules(String[] names) {
		if (names == null || names.length == 0) {
			throw new IllegalArgumentException("No protocols");
		}
		ProtocolVersion lo = null, hi = null;
		for (String name : names) {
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
	}

	boolean isVersionSupported(ProtocolVersion v) {
		return (v == ProtocolVersion.TLS10 || v == ProtocolVersion.TLS12) && v.number >= min.number && v.number <= max.number;
	}

	String[] names() {
		List <String> list = new ArrayList <String> ();
		for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS12 }) {
			if (isVersionSupported(v)) {
				list.add(v.name);
			}
		}
		return list.toArray(new String[0]);
	}
}
