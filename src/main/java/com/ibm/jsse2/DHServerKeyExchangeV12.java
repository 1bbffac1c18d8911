package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * The TLS 1.2 DHE ServerKeyExchange, signed with the JCA signature algorithm named.
 */
final class DHServerKeyExchangeV12 extends HandshakeMessage.DHServerKeyExchange {

	DHServerKeyExchangeV12(DHKeyAgreement ka, PrivateKey key, byte[] cr, byte[] sr, SecureRandom r, String algorithm) throws GeneralSecurityException {
		// The signed parameters are always built for TLS 1.2.
		super(ka, key, cr, sr, r, SignatureAlgorithms.forSigAlgName(algorithm), ProtocolVersion.TLS12);
	}
}
