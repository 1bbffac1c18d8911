/*
 * Builds the server's renegotiation_info data by joining the client's and the server's verify
 * data, with null counting as empty.
 */
package com.ibm.jsse2;

/** The server's renegotiation_info: client then server verify data (RFC 5746 3.7). */
final class RenegotiationInfoExtension extends SecureRenegotiationExtension {

	/**
	 * EMPTY carries zero-length data, as both nulls become empty arrays.
	 */
	static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension(null, null);

	final int dataLength;

	RenegotiationInfoExtension(byte[] clientVerifyData, byte[] serverVerifyData) {
		super(concat(clientVerifyData, serverVerifyData));
		dataLength = length;
	}

	/**
	 * Example: 12 and 12 bytes give a 24-byte array, client part first.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		a = a == null ? new byte[0] : a;
		b = b == null ? new byte[0] : b;
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
