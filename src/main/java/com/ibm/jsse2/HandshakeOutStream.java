package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Handshake messages to send: finish() adds what was written to the handshake hash, flush() also
 * hands it to the connection as handshake records. Without a connection it only collects bytes.
 */
final class HandshakeOutStream extends ByteArrayOutputStream {

	private final SSLEngineImpl engine;
	private final HandshakeHash hash;
	/**
	 * Bytes of buf before this offset are already in the hash.
	 */
	private int                 hashed;

	HandshakeOutStream() {
		this(null, null);
	}

	HandshakeOutStream(SSLEngineImpl engine, HandshakeHash hash) {
		this.engine = engine;
		this.hash = hash;
	}

	void putInt8(int i) {
		// Keeps only the low 8 bits; putInt16 and putInt24 drop higher bits the same way.
		write(i);
	}

	void putInt16(int i) {
		putInt8(i >>> 8);
		putInt8(i);
	}

	void putInt24(int i) {
		putInt8(i >>> 16);
		putInt16(i);
	}

	void putBytes8(byte[] b) {
		putInt8(b.length);
		write(b, 0, b.length);
	}

	void putBytes16(byte[] b) {
		putInt16(b.length);
		write(b, 0, b.length);
	}

	void putBytes24(byte[] b) {
		putInt24(b.length);
		write(b, 0, b.length);
	}

	void finish() {
		// Only new bytes are hashed, so a second call adds nothing.
		if (hash != null && count > hashed) {
			hash.update(buf, hashed, count - hashed);
			hashed = count;
		}
	}

	@Override
	public void flush() throws IOException {
		finish();
		// All buffered messages go out in one writeRecord call. hashed resets with the buffer, so
		// later bytes are hashed from offset 0.
		if (engine != null && count > 0) {
			engine.writeRecord(SSLEngineImpl.CT_HANDSHAKE, toByteArray());
			reset();
			hashed = 0;
		}
	}
}
