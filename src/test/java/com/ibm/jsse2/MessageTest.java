/*
 * Writes the server's certificate and key-exchange messages with the server-side classes and
 * parses the bytes with the client-side ones, so each encoding is checked against its reader
 * without a handshake. written turns a message into a stream positioned at its body; a reader
 * constructor consumes that body, and endMessage(false) closes it before the stream is replaced.
 * One random source and one pair of cookies serve all signing and checking, so a signature made
 * over C and S verifies only when it is read back with the same pair in the same order.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeTest.PASSWORD;
import static com.ibm.jsse2.ProtocolVersion.TLS10;
import static com.ibm.jsse2.ProtocolVersion.TLS12;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/** The server's certificate and signed messages, which no run reaches, written by the server's classes and read by the client's. */
class MessageTest {

	static final SecureRandom R = new SecureRandom();
	static final RandomCookie CR = new RandomCookie(R), SR = new RandomCookie(R);
	/**
	 * The raw bytes of the same two randoms, for the constructors that take bytes instead of
	 * cookies.
	 */
	static final byte[] C = CR.bytes, S = SR.bytes;

	/** Writes the message; returns a stream at its body, as the client's reader gets it. */
	static HandshakeInStream written(HandshakeMessage m) throws Exception {
		HandshakeOutStream out = new HandshakeOutStream();
		m.write(out);
		// There is no record layer here. beginMessage reads the header and must return the written
		// type, which leaves only the body for the reader.
		HandshakeInStream in = new HandshakeInStream(null);
		in.append(out.toByteArray());
		assertEquals(m.messageType(), in.beginMessage());
		return in;
	}

	static PrivateKey key(String alias) throws Exception {
		return (PrivateKey) HandshakeTest.keyStore().getKey(alias, PASSWORD);
	}

	static PublicKey pub(String alias) throws Exception {
		return HandshakeTest.keyStore().getCertificate(alias).getPublicKey();
	}

	/** Each signed ServerKeyExchange: the client reads it whole and checks its signature; a wrong random fails it. */
	@Test
	void serverKeyExchanges() throws Exception {
		PublicKey rsa = pub("rsa");
		HandshakeInStream in = written(new HandshakeMessage.RSAServerKeyExchange(rsa, key("rsa"), CR, SR, R));
		HandshakeMessage.RsaServerKeyExchangeMessage r = new HandshakeMessage.RsaServerKeyExchangeMessage(in, rsa);
		in.endMessage(false);
		assertEquals(rsa, r.getPublicKey());
		// The signature covers both randoms, so checking it with CR and SR in the written order
		// must pass.
		assertTrue(r.verifySignature(rsa, CR, SR));

		DHKeyAgreement dh = new DHKeyAgreement(true, R);
		in = written(new HandshakeMessage.DHServerKeyExchange(dh, key("dsa"), C, S, R, SignatureAlgorithms.forSigAlgName("SHA256withDSA"), TLS10));
		// A TLS 1.0 DHE message signed by the dsa key: the parsed server public value must equal
		// the agreement's own.
		assertEquals(dh.getPublicValue(), new HandshakeMessage.DhServerKeyExchangeMessage(in, pub("dsa"), C, S, 0, null, TLS10, null).getServerPublic());
		in.endMessage(false);
		in = written(new DHServerKeyExchangeV12(dh, key("rsa"), C, S, R, "SHA256withRSA"));
		new HandshakeMessage.DhServerKeyExchangeMessage(in, rsa, C, S, 0, null, TLS12, null);
		in.endMessage(false);
		// A separate stream, because the lambda below needs an effectively final variable.
		HandshakeInStream bad = written(new DHServerKeyExchangeV12(dh, key("rsa"), C, S, R, "SHA256withRSA"));
		// The randoms are passed as S, C instead of C, S, so the signed data differs and the
		// reader throws SignatureException.
		assertThrows(SignatureException.class, () -> new HandshakeMessage.DhServerKeyExchangeMessage(bad, rsa, S, C, 0, null, TLS12, null));

		ECDHKeyAgreement ec = new ECDHKeyAgreement("secp256r1", R);
		in = written(new HandshakeMessage.ECDHServerKeyExchange(ec, key("ec"), C, S, R, SignatureAlgorithms.forSigAlgName("SHA256withECDSA"), TLS10));
		// EC keys are compared by their point W.
		assertEquals(ec.getPublicKey().getW(), new HandshakeMessage.EcdhServerKeyExchangeMessage(in, pub("ec"), C, S, null, TLS10).getPublicKey().getW());
		in.endMessage(false);
		in = written(new ECDHServerKeyExchangeV12(ec, key("ec"), C, S, R, "SHA384withECDSA"));
		// Here the reader only has to accept the signature; no assertion follows.
		new HandshakeMessage.EcdhServerKeyExchangeMessage(in, pub("ec"), C, S, null, TLS12);
		in.endMessage(false);
	}

	/** The TLS 1.2 CertificateRequest (types, signature algorithms, issuers) and the Certificate message. */
	@Test
	void certificateMessages() throws Exception {
		KeyStore ks = HandshakeTest.keyStore();
		X509Certificate[] chain = { (X509Certificate) ks.getCertificate("rsa"), (X509Certificate) ks.getCertificate("ec") };
		List <SignatureAlgorithm> algs = SignatureAlgorithm.supported();
		HandshakeInStream in = written(new HandshakeMessage.CertificateRequest(chain, CipherSuite.KeyExchange.K_RSA, algs, TLS12));
		HandshakeMessage.CertificateRequestMessage r = new HandshakeMessage.CertificateRequestMessage(in, TLS12);
		in.endMessage(false);
		// With K_RSA the request carries exactly these three certificate types, in this order.
		assertArrayEquals(new byte[] { 1, 2, 64 }, r.certificateTypes);
		assertEquals(algs, SignatureAndHashAlgorithm.fromList(new AlgorithmList(r.sigAlgList.getEntries())));
		// One issuer name per chain certificate, in chain order.
		assertArrayEquals(new X500Principal[] { new X500Principal("CN=rsa"), new X500Principal("CN=ec") }, r.getIssuers());

		in = written(new HandshakeMessage.CertificateMsg(chain));
		// The Certificate message gives back the same two certificates in the same order.
		assertArrayEquals(chain, new HandshakeMessage.CertificateMessage(in).getCertificates());
		in.endMessage(false);
	}
}
