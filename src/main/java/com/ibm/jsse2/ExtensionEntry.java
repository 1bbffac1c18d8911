package com.ibm.jsse2;

/** An entry of a hello's extension list. */
abstract class ExtensionEntry {

	final ExtensionType type;

	ExtensionEntry(ExtensionType type) {
		this.type = type;
	}

	/** Writes the type, the 16-bit length and the data. */
	abstract void send(HandshakeOutStream out);
}
