package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

/** The curve checks of a TLS 1.2 server chain (settings curveNegotiation, certCurveCheck) against the JDK's server. */
class CurveCheckTest {

	/**
	 * Our client, under the setting name=value ("": none), against the JDK's server holding only one key of curves.p12
	 * (ec: P-256, p384, p521, mixed: P-384 signed by a P-256 CA, rsa); returns the alert our client sent, 0 if it connects.
	 */
	static int run(String setting, String key, String... protocols) throws Exception {
		// With setting "" the split gives one element, so no property is set.
		String[] nv = ("com.ibm.jsse2." + setting).split("=");
		if (nv.length > 1)
			System.setProperty(nv[0], nv[1]);
		try {
			KeyStore all = KeyStore.getInstance(new File(CurveCheckTest.class.getResource("/curves.p12").toURI()), PASSWORD);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(key, all.getKey(key, PASSWORD), PASSWORD, all.getCertificateChain(key));
			SSLEngine client = ours(true, TRUST_ALL);
			if (protocols.length > 0)
				client.setEnabledProtocols(protocols);
			ByteBuffer alert = alertFrom(client, jdk(ks, false));
			// Reads the alert description at byte 6, after the 5-byte record header and the level
			// byte. Returns -1 if the record is not an alert. 42 is TLS bad_certificate.
			return alert == null ? 0 : alert.get(0) == SSLEngineImpl.CT_ALERT ? alert.get(6) : -1;
		} finally {
			// Cleared even on failure, so one run's setting cannot leak into the next.
			System.clearProperty(nv[0]);
		}
	}

	@Test
	void defaultChecksNothing() throws Exception {
		for (String key : new String[] { "ec", "p521", "mixed" })
			assertEquals(0, run("", key), key);
	}

	@Test
	void curveNegotiation() throws Exception {
		assertEquals(0, run("curveNegotiation=1", "ec"));
		assertEquals(42, run("curveNegotiation=1", "p521")); // neither P-256 nor P-384
		assertEquals(42, run("curveNegotiation=1", "mixed")); // a chain on two curves
		assertEquals(42, run("curveNegotiation=1", "rsa")); // not EC
		assertEquals(0, run("curveNegotiation=1", "p521", "TLSv1")); // checked in TLS 1.2 only
		assertEquals(0, run("curveNegotiation=2", "p384"));
		assertEquals(42, run("curveNegotiation=2", "ec")); // P-384 only
	}

	@Test
	void certCurveCheck() throws Exception {
		assertEquals(0, run("certCurveCheck=1", "mixed"));
		assertEquals(42, run("certCurveCheck=2", "ec")); // under 384 bits
		assertEquals(0, run("certCurveCheck=2", "p521"));
	}
}
