package com.ibm.jsse2;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.SecretKey;

/** The server's ECDH key: ephemeral on a named curve, or the certificate's static key. */
final class ECDHKeyAgreement extends EcdhKeyPair {

	ECDHKeyAgreement(String curveName, SecureRandom random) {
		super(CryptoUtils.generate("EC", new ECGenParameterSpec(curveName), random));
	}

	ECDHKeyAgreement(PrivateKey privateKey, PublicKey publicKey) {
		super(privateKey, publicKey);
	}

	/**
	 * -1 when the key's curve is none of the supported named curves.
	 */
	int getCurveId() {
		return CurveUtils.getCurveId(getPublicKey().getParams());
	}

	/** The premaster secret with the peer's uncompressed point on this key's curve. */
	SecretKey getAgreedSecret(byte[] encodedPoint) throws IOException {
		// The point is decoded on this key's curve. Wrong length or format raises
		// SSLProtocolException.
		return computeSecret(CurveUtils.toPublicKey(encodedPoint, getPublicKey().getParams()));
	}
}
