package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;

/** The server's reader of a DH ClientKeyExchange. */
final class DHClientKeyExchange extends DhKeyExchange {

	DHClientKeyExchange(HandshakeInStream in) throws IOException {
		// Yc is read as an unsigned 16-bit vector.
		super(new BigInteger(1, in.getBytes16()));
	}

	BigInteger getClientPublicKey() {
		return publicValue;
	}
}
