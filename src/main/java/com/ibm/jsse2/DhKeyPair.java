/*
 * Wraps an ephemeral Diffie-Hellman key pair, reading p, g and the public value from the public
 * key. computeSecret combines that key pair with the peer's public value to produce the premaster
 * secret through CryptoUtils.agree.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

/** An ephemeral Diffie-Hellman key pair and its premaster secret (RFC 5246 8.1.2). */
class DhKeyPair {

	private final PrivateKey  privateKey;
	private final DHPublicKey publicKey;

	DhKeyPair(BigInteger p, BigInteger g, SecureRandom random) {
		this(CryptoUtils.generate("DH", new DHParameterSpec(p, g), random));
	}

	DhKeyPair(KeyPair pair) {
		privateKey = pair.getPrivate();
		// The cast requires the pair to hold a DH public key; any other key type throws
		// ClassCastException.
		publicKey = (DHPublicKey) pair.getPublic();
	}

	BigInteger getP() {
		return publicKey.getParams().getP();
	}

	BigInteger getG() {
		return publicKey.getParams().getG();
	}

	BigInteger getPublicValue() {
		return publicKey.getY();
	}

	/** validate: the peer's value must satisfy 1 < y < p - 1. */
	SecretKey computeSecret(BigInteger peer, boolean validate) throws IOException {
		BigInteger p = getP();
		// Example with p=23: only peer values 2 through 21 pass, and 0, 1 and 22 are rejected.
		if (validate && (peer.compareTo(BigInteger.ONE) <= 0 || peer.compareTo(p.subtract(BigInteger.ONE)) >= 0)) {
			throw new SSLHandshakeException("Invalid DH public value");
		}
		// The peer's value is rebuilt as a key on this pair's own p and g before agreement.
		return CryptoUtils.agree(privateKey, CryptoUtils.publicKey("DH", new DHPublicKeySpec(peer, p, getG())));
	}
}
