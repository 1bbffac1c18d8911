package com.ibm.jsse2;

import java.security.interfaces.ECPublicKey;

/** ECDH ClientKeyExchange (RFC 4492 5.7): the uncompressed point as an 8-bit vector. */
class EcdhKeyExchange extends HandshakeMessage {

	final byte[] point;

	EcdhKeyExchange(ECPublicKey key) {
		// The key's own curve sets the encoded length.
		this(CurveUtils.encodePoint(key.getW(), key.getParams().getCurve()));
	}

	EcdhKeyExchange(byte[] point) {
		this.point = point;
	}

	@Override
	int messageType() {
		return 16;
	}

	@Override
	void writeBody(HandshakeOutStream out) {
		out.putBytes8(point);
	}
}
