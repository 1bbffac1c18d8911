package com.ibm.jsse2;

import java.math.BigInteger;

/** DH ClientKeyExchange (RFC 5246 7.4.7.2): Yc as a 16-bit vector, or an empty body (implicit). */
class DhKeyExchange extends HandshakeMessage {

	final BigInteger publicValue;

	DhKeyExchange() {
		this(null);
	}

	DhKeyExchange(BigInteger publicValue) {
		this.publicValue = publicValue;
	}

	@Override
	int messageType() {
		// 16 is client_key_exchange.
		return 16;
	}

	@Override
	void writeBody(HandshakeOutStream out) {
		// A null value writes an empty body.
		if (publicValue != null) {
			out.putBytes16(CryptoUtils.stripZeros(publicValue.toByteArray()));
		}
	}
}
