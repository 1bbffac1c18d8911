/*
 * Writes a hello extension as a 16-bit type, then its data with a 16-bit length; writeData fills a
 * scratch stream first, so the length is known before anything reaches out.
 */
package com.ibm.jsse2;

/** A hello extension: subclasses write only their extension_data. */
abstract class HelloExtension extends ExtensionEntry {

	HelloExtension(ExtensionType type) {
		super(type);
	}

	abstract void writeData(HandshakeOutStream out);

	@Override
	void send(HandshakeOutStream out) {
		HandshakeOutStream data = new HandshakeOutStream();
		writeData(data);
		out.putInt16(type.id);
		out.putBytes16(data.toByteArray());
	}
}
