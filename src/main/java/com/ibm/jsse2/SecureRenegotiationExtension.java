package com.ibm.jsse2;

/** The renegotiation_info extension (RFC 5746): the renegotiated_connection verify data, empty at first. */
class SecureRenegotiationExtension extends HelloExtension {

	static final SecureRenegotiationExtension EMPTY = new SecureRenegotiationExtension(null);

	final byte[] data;
	final int    length;

	SecureRenegotiationExtension(byte[] data) {
		super(ExtensionType.RENEGOTIATION_INFO);
		// Null becomes empty, the value for a first handshake.
		this.data = data == null ? new byte[0] : data;
		this.length = this.data.length;
	}

	@Override
	void writeData(HandshakeOutStream out) {
		// Written with a one-byte length, so data can be at most 255 bytes.
		out.putBytes8(data);
	}
}
