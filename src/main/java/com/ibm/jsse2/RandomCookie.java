package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The 32-byte random of a hello message: the time in seconds, then 28 random bytes.
 */
final class RandomCookie {

	final byte[] bytes;
	final byte[] randomBytes;

	RandomCookie(SecureRandom random) {
		bytes = new byte[32];
		random.nextBytes(bytes);
		// Seconds since the epoch, truncated to 32 bits.
		int time = (int) (System.currentTimeMillis() / 1000);
		for (int i = 0; i < 4; i++) {
			// The time goes into the first four bytes, most significant first.
			bytes[i] = (byte) (time >>> (24 - 8 * i));
		}
		randomBytes = bytes;
	}

	RandomCookie(HandshakeInStream in) throws IOException {
		bytes = new byte[32];
		// Reads exactly the 32 bytes of the hello's random.
		in.read(bytes);
		randomBytes = bytes;
	}

	void write(HandshakeOutStream out) {
		out.write(bytes, 0, 32);
	}
}
