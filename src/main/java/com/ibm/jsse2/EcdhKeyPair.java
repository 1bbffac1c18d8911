/*
 * Holds an elliptic-curve key pair, either generated or supplied, and derives the premaster secret
 * with a peer's EC public key.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import javax.crypto.SecretKey;

/** An ECDH key pair, ephemeral or static, and its premaster secret (RFC 4492 5.10). */
class EcdhKeyPair {

	private final PrivateKey  privateKey;
	private final ECPublicKey publicKey;

	EcdhKeyPair(ECParameterSpec params, SecureRandom random) {
		this(CryptoUtils.generate("EC", params, random));
	}

	EcdhKeyPair(KeyPair pair) {
		this(pair.getPrivate(), pair.getPublic());
	}

	EcdhKeyPair(PrivateKey privateKey, PublicKey publicKey) {
		this.privateKey = privateKey;
		// A public key that is not an ECPublicKey throws ClassCastException here.
		this.publicKey = (ECPublicKey) publicKey;
	}

	ECPublicKey getPublicKey() {
		return publicKey;
	}

	SecretKey computeSecret(PublicKey peer) throws IOException {
		// The private key's algorithm is not "DH", so agree uses ECDH and keeps the secret
		// unstripped.
		return CryptoUtils.agree(privateKey, peer);
	}
}
