package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.security.SignatureException;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Every key exchange, on TLS 1.2 and TLS 1.0, on both sides, through the JSSE API. */
class KeyExchangeTest {

	/** The suites of every key exchange: each with GCM on TLS 1.2 (not ECDH_anon), with CBC on TLS 1.2 and TLS 1.0. */
	static Stream <String[]> suites() {
		// Nine key exchanges times three protocol and mode pairs, less ECDH_anon's GCM, give 26
		// cases, e.g. {"TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}.
		return Stream.of("ECDHE_ECDSA", "ECDHE_RSA", "RSA", "DHE_RSA", "DHE_DSS", "ECDH_ECDSA", "ECDH_RSA", "DH_anon", "ECDH_anon")
				.flatMap(k -> Stream.of("TLSv1.2 GCM_SHA256", "TLSv1.2 CBC_SHA", "TLSv1 CBC_SHA").map(s -> s.split(" "))
						.filter(s -> !k.equals("ECDH_anon") || s[1].startsWith("C")).map(s -> new String[] { s[0], "TLS_" + k + "_WITH_AES_128_" + s[1] }));
	}

	/** Our client against the JDK's server; the caller's trust manager checks the chain, or accepts an anonymous server. */
	@ParameterizedTest
	@MethodSource("suites")
	void ourClientWithJdkServer(String protocol, String suite) throws Exception {
		// An anonymous server sends no certificate, so the PKIX trust manager would refuse it;
		// TRUST_ALL lets it through.
		connect(ours(true, suite.contains("anon") ? TRUST_ALL : trust(keyStore())), only(jdk(false, suite), protocol), protocol, suite);
	}

	/** The JDK's trust manager refuses an anonymous server: a caller who accepts one hands in a trust manager that does. */
	@Test
	void anonymousServerNeedsCallersTrust() throws Exception {
		SSLEngine client = ours(true, trust(keyStore()));
		// 40 is handshake_failure.
		assertEquals(40, refused(client, jdk(false, "TLS_DH_anon_WITH_AES_128_CBC_SHA"), client));
	}

	/** A ServerKeyExchange whose signature was changed in flight is refused. */
	@Test
	void badServerKeyExchangeSignature() throws Exception {
		SSLEngine client = ours(true, trust(keyStore())), server = jdk(false, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		client.beginHandshake();
		// The client's ClientHello goes to the server, so the server answers with its first
		// flight.
		Pump.unwrapHandshake(server, Pump.wrapHandshake(client));
		ByteBuffer flight = Pump.wrapHandshake(server); // one record: ..., ServerKeyExchange, ServerHelloDone (4 bytes)
		// The first flight is not encrypted, so inverting a byte changes the signature itself and
		// nothing else.
		flight.put(flight.limit() - 5, (byte) ~flight.get(flight.limit() - 5)); // the signature's last byte
		SSLException e = assertThrows(SSLException.class, () -> Pump.unwrapHandshake(client, flight));
		// The cause must be the signature check, not a parse error.
		assertInstanceOf(SignatureException.class, e.getCause());
		assertEquals(40, Pump.alert(client).get(6));
	}

	/** Our server, which has only the anonymous suites, against the JDK's client and ours. */
	@ParameterizedTest
	@CsvSource({ "TLSv1,TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLSv1.2,TLS_ECDH_anon_WITH_AES_128_CBC_SHA" })
	void ourServer(String protocol, String suite) throws Exception {
		connect(only(jdk(true, suite), protocol), ours(false, null), protocol, suite);
		// Our client has the anonymous suite only, and the caller's trust manager must accept the
		// anonymous server.
		connect(only(ours(true, TRUST_ALL, suite), protocol), ours(false, null), protocol, suite);
	}

	/**
	 * The JDK's server asks for a client certificate; ours has the key store's keys but asks its key manager for the
	 * hidden, empty key types, finds none and answers with an empty Certificate message: "want" completes
	 * unauthenticated, "need" is refused and our client throws on the server's alert.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "TLSv1", "TLSv1.2" })
	void clientCertificateRequested(String protocol) throws Exception {
		String suite = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
		SSLContext ours = SSLContext.getInstance("TLSv1.2", new JsseProvider());
		// Unlike ours(tm), this context has the key store's keys, so only the key-type lookup
		// leaves the client without a certificate.
		ours.init(keys(keyStore()), trust(keyStore()), null);
		SSLEngine server = only(jdk(false, suite), protocol), refusing = only(jdk(false, suite), protocol);
		server.setWantClientAuth(true);
		connect(engine(ours, true), server, protocol, suite);
		// With client authentication only wanted, the session completes with no peer certificate.
		assertThrows(SSLPeerUnverifiedException.class, server.getSession()::getPeerCertificates);
		refusing.setNeedClientAuth(true);
		// Needed authentication turns the empty Certificate into a refusal with 40,
		// handshake_failure.
		assertEquals(40, refused(engine(ours, true), refusing, refusing));
	}
}
