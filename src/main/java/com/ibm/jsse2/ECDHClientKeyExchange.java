package com.ibm.jsse2;

import java.io.IOException;

/** The server's reader of an ECDH ClientKeyExchange. */
final class ECDHClientKeyExchange extends EcdhKeyExchange {

	ECDHClientKeyExchange(HandshakeInStream in) throws IOException {
		// The point is kept raw; it is decoded only at agreement.
		super(in.getBytes8());
	}

	byte[] getClientPublicKey() {
		return point;
	}
}
