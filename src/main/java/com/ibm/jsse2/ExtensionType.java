/*
 * Maps 16-bit extension ids to ExtensionType objects. Each known id yields the same constant every
 * time, so known types can be compared with ==. Any other id yields a fresh object named after its
 * number, which only an id comparison will match.
 */
package com.ibm.jsse2;

/** A hello extension type (RFC 5246 7.4.1.4); known types are single instances. */
final class ExtensionType {

	static final ExtensionType ELLIPTIC_CURVES      = new ExtensionType(10, "elliptic_curves");
	static final ExtensionType EC_POINT_FORMATS     = new ExtensionType(11, "ec_point_formats");
	static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
	static final ExtensionType SESSION_TICKET       = new ExtensionType(35, "session_ticket");
	static final ExtensionType RENEGOTIATION_INFO   = new ExtensionType(0xff01, "renegotiation_info");

	private static final ExtensionType[] KNOWN = { ELLIPTIC_CURVES, EC_POINT_FORMATS, SIGNATURE_ALGORITHMS, SESSION_TICKET, RENEGOTIATION_INFO };

	final int    id;
	final String name;

	private ExtensionType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	static ExtensionType valueOf(int id) {
		for (ExtensionType t : KNOWN) {
			if (t.id == id) {
				return t;
			}
		}
		return new ExtensionType(id, "type_" + id);
	}

	@Override
	public String toString() {
		return name;
	}
}
