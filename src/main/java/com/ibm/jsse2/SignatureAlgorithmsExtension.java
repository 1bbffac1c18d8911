/*
 * Carries the (hash, signature) pairs of a signature_algorithms extension and writes them as a
 * length-prefixed list of two-byte entries.
 */
package com.ibm.jsse2;

import java.util.Collection;

/** The signature_algorithms extension (RFC 5246 7.4.1.4.1): (hash, signature) pairs. */
final class SignatureAlgorithmsExtension extends HelloExtension {

	private final Collection <SignatureAlgorithm> algorithms;

	SignatureAlgorithmsExtension(Collection <SignatureAlgorithm> algorithms) {
		super(ExtensionType.SIGNATURE_ALGORITHMS);
		this.algorithms = algorithms;
	}

	Collection <SignatureAlgorithm> getAlgorithms() {
		return algorithms;
	}

	@Override
	void writeData(HandshakeOutStream out) {
		// The prefix counts bytes, two per pair: ten pairs give 20.
		out.putInt16(2 * algorithms.size());
		for (SignatureAlgorithm a : algorithms) {
			out.putInt8(a.getHashId());
			out.putInt8(a.getSignatureId());
		}
	}
}
