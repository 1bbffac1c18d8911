package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake bytes received, read one message at a time; a message is added to the handshake
 * hash once, when it is digested or when it has been processed.
 */
final class HandshakeInStream {

	private final HandshakeHash hash;
	/**
	 * buf holds the unread bytes from the current message on. start is -1 while no message has
	 * begun, and end is where the next message starts.
	 */
	private byte[]              buf = new byte[0];
	private int                 pos;
	private int                 start = -1;
	private int                 end;
	private boolean             digested;

	HandshakeInStream(HandshakeHash hash) {
		this.hash = hash;
	}

	void append(byte[] data) {
		// Keeps only the bytes after the current message, so call this between messages. The
		// current message can no longer be digested after this.
		byte[] b = new byte[buf.length - end + data.length];
		System.arraycopy(buf, end, b, 0, buf.length - end);
		System.arraycopy(data, 0, b, buf.length - end, data.length);
		buf = b;
		pos = end = 0;
		start = -1;
	}

	/** Whether a whole message is buffered after the current one. */
	boolean hasMessage() {
		int left = buf.length - end;
		// 4-byte header: the type, then a 24-bit body length.
		return left >= 4 && left - 4 >= (((buf[end + 1] & 0xff) << 16) | ((buf[end + 2] & 0xff) << 8) | (buf[end + 3] & 0xff));
	}

	/** Whether bytes are buffered after the current message. */
	boolean hasPending() {
		return buf.length > end;
	}

	/** Starts the next message: returns its type; its length is then {@link #available()}. */
	int beginMessage() {
		// Precondition: hasMessage() is true, or the reads run past buf.
		start = end;
		pos = start + 4;
		end = pos + ((buf[start + 1] & 0xff) << 16 | (buf[start + 2] & 0xff) << 8 | (buf[start + 3] & 0xff));
		digested = false;
		return buf[start] & 0xff;
	}

	/** Ends the current message, digesting it if asked to; its unread bytes are an error. */
	void endMessage(boolean digest) throws IOException {
		if (digest) {
			digestNow();
		}
		if (pos != end) {
			throw new SSLProtocolException("Handshake message has " + (end - pos) + " unread bytes");
		}
	}

	void digestNow() {
		// Adds each message at most once, whatever mix of digestNow, finish and endMessage is
		// called.
		if (start >= 0 && !digested) {
			hash.update(buf, start, end - start);
			digested = true;
		}
	}

	void finish() {
		digestNow();
	}

	int available() {
		return end - pos;
	}

	private void need(int n) throws SSLProtocolException {
		// The bound is the current message, not the buffer, so a reader never runs into the next
		// message.
		if (n > end - pos) {
			throw new SSLProtocolException("Handshake message too short");
		}
	}

	int getInt8() throws IOException {
		need(1);
		return buf[pos++] & 0xff;
	}

	int getInt16() throws IOException {
		// Java evaluates the left operand first, so the high byte is read first.
		return (getInt8() << 8) | getInt8();
	}

	int getInt24() throws IOException {
		return (getInt8() << 16) | getInt16();
	}

	void read(byte[] b) throws IOException {
		need(b.length);
		System.arraycopy(buf, pos, b, 0, b.length);
		pos += b.length;
	}

	byte[] getBytes(int length) throws IOException {
		byte[] b = new byte[length];
		read(b);
		return b;
	}

	byte[] getBytes8() throws IOException {
		return getBytes(getInt8());
	}

	byte[] getBytes16() throws IOException {
		return getBytes(getInt16());
	}

	byte[] getBytes24() throws IOException {
		return getBytes(getInt24());
	}
}
