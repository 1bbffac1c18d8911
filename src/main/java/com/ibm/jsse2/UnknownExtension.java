package com.ibm.jsse2;

/** An extension kept as its raw extension_data. */
class UnknownExtension extends HelloExtension {

	final byte[] data;

	UnknownExtension(ExtensionType type, byte[] data) {
		super(type);
		this.data = data;
	}

	@Override
	void writeData(HandshakeOutStream out) {
		// The raw extension_data, with no length prefix of its own.
		out.write(data, 0, data.length);
	}
}
