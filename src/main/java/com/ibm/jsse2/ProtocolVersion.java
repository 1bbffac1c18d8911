/*
 * Holds a TLS version as its two wire bytes and their 16-bit number. The two known versions are
 * shared constants, so parsing either returns the same instance and == compares them.
 */
package com.ibm.jsse2;

/**
 * A TLS protocol version; the known versions are single instances compared with {@code ==}.
 */
final class ProtocolVersion {

	static final ProtocolVersion TLS10   = new ProtocolVersion(0x0301, "TLSv1");
	static final ProtocolVersion TLS12   = new ProtocolVersion(0x0303, "TLSv1.2");
	static final ProtocolVersion DEFAULT = TLS12;

	final int    number;
	final int    value;
	final byte   major;
	final byte   minor;
	final String name;

	private ProtocolVersion(int number, String name) {
		this.number = number;
		this.value = number;
		this.major = (byte) (number >>> 8);
		this.minor = (byte) number;
		this.name = name;
	}

	/**
	 * Each byte is masked, so signed record bytes map correctly: 3 and 3 give 0x0303 and TLS12;
	 * any other pair gets a fresh instance equal to neither constant.
	 */
	static ProtocolVersion valueOf(int major, int minor) {
		int number = ((major & 0xff) << 8) | (minor & 0xff);
		if (number == TLS10.number) {
			return TLS10;
		}
		if (number == TLS12.number) {
			return TLS12;
		}
		return new ProtocolVersion(number, "Unknown-" + major + "." + minor);
	}

	/**
	 * Only the names TLSv1 and TLSv1.2 are accepted; any other name throws.
	 */
	static ProtocolVersion valueOf(String name) {
		if (TLS10.name.equals(name)) {
			return TLS10;
		}
		if (TLS12.name.equals(name)) {
			return TLS12;
		}
		throw new IllegalArgumentException("Unsupported protocol: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
