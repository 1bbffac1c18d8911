package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * The TLS 1.2 ECDHE ServerKeyExchange, signed with the JCA signature algorithm named.
 */
final class ECDHServerKeyExchangeV12 extends HandshakeMessage.ECDHServerKeyExchange {

	ECDHServerKeyExchangeV12(ECDHKeyAgreement ka, PrivateKey key, byte[] cr, byte[] sr, SecureRandom r, String algorithm) throws GeneralSecurityException {
		super(ka, key, cr, sr, r, SignatureAlgorithms.forSigAlgName(algorithm), ProtocolVersion.TLS12);
	}
}
