/*
 * Carries the list of EC point format bytes and writes it into a hello message.
 */
package com.ibm.jsse2;

/** The ec_point_formats extension (RFC 4492 5.1.2); DEFAULT offers uncompressed points only. */
final class EcPointFormatsExtension extends HelloExtension {

	static final EcPointFormatsExtension DEFAULT = new EcPointFormatsExtension(new byte[] { 0 });

	final byte[] formats;

	EcPointFormatsExtension(byte[] formats) {
		super(ExtensionType.EC_POINT_FORMATS);
		this.formats = formats;
	}

	@Override
	void writeData(HandshakeOutStream out) {
		// Sent as a vector with an 8-bit length prefix.
		out.putBytes8(formats);
	}
}
