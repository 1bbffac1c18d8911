package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/** The server's ephemeral DH key pair over a 2048-bit group (no export suites: the flag is not used). */
final class DHKeyAgreement extends DhKeyPair {

	/**
	 * The flag is ignored; the group always comes from the 2048-bit default.
	 */
	DHKeyAgreement(boolean notExport, SecureRandom random) {
		super(CryptoUtils.generate("DH", null, random));
	}

	SecretKey getAgreedSecret(BigInteger peer, boolean validate) throws IOException {
		return computeSecret(peer, validate);
	}
}
