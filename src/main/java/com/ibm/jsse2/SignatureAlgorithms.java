/*
 * Finds a signature algorithm by its JCA name, ignoring case, by trying each hash id 1 to 6 with
 * each signature id 1 to 3; e.g. "sha256withrsa" matches hash 4 with signature 1. Unknown names
 * throw NoSuchAlgorithmException.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/** Looks up a signature algorithm by its JCA name. */
final class SignatureAlgorithms {

	static SignatureAndHashAlgorithm forSigAlgName(String name) throws GeneralSecurityException {
		for (int h = 1; h <= 6; h++) {
			for (int s = 1; s <= 3; s++) {
				SignatureAlgorithm a = SignatureAlgorithm.valueOf(h, s);
				if (a.getName().equalsIgnoreCase(name)) {
					return (SignatureAndHashAlgorithm) a;
				}
			}
		}
		throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + name);
	}
}
