/*
 * Builds the contexts, engines and key and trust material that the other tests share, and checks
 * full TLS 1.2 handshakes between our provider and the JDK's. ours gives a context with no key
 * managers and the caller's trust managers, and jdk gives one with the key store's keys and trust.
 * engine turns a context into a client or server engine, and only narrows its protocols. connect
 * and refused run the handshake through Pump: connect checks the agreed protocol and suite and
 * then sends data both ways, and refused expects a failure and reads the alert that the failing
 * side queued.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/** Each side of a TLS 1.2 handshake through the JSSE API, against the JDK's provider and ours. */
class HandshakeTest {

	/**
	 * The one password for the key store file and for the key entries read with it.
	 */
	static final char[] PASSWORD = "password".toCharArray();

	/** A caller's trust manager that accepts anything, an anonymous server too. */
	static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		// These checks are empty and never throw, so any chain passes, as does an anonymous server
		// that sends no certificate.
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	static KeyStore keyStore() throws Exception {
		// A new KeyStore is loaded from the class path on each call, so a caller may change the
		// one it gets without touching anyone else's.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = HandshakeTest.class.getResourceAsStream("/keystore.p12")) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	static KeyManager[] keys(KeyStore ks) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, PASSWORD);
		return kmf.getKeyManagers();
	}

	static TrustManager[] trust(KeyStore ks) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		return tmf.getTrustManagers();
	}

	static SSLContext ours(TrustManager[] tm) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLSv1.2", new JsseProvider());
		// With no key managers, an engine of this context has no key to present, so as a server
		// here it only agrees on anonymous suites.
		ctx.init(null, tm, null);
		return ctx;
	}

	static SSLContext jdk() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLSv1.2", "SunJSSE");
		// The JDK's side presents the key store's keys and checks peers against the same store.
		ctx.init(keys(keyStore()), trust(keyStore()), null);
		return ctx;
	}

	static SSLEngine ours(boolean client, TrustManager[] tm, String... suites) throws Exception {
		return engine(ours(tm), client, suites);
	}

	static SSLEngine jdk(boolean client, String... suites) throws Exception {
		return jdk(keyStore(), client, suites);
	}

	static SSLEngine jdk(KeyStore ks, boolean client, String... suites) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLSv1.2", "SunJSSE");
		// Only the keys come from ks; trust still comes from the default key store.
		ctx.init(keys(ks), trust(keyStore()), null);
		return engine(ctx, client, suites);
	}

	static SSLEngine engine(SSLContext ctx, boolean client, String... suites) {
		// The host and port are only peer hints; nothing connects, because Pump moves the bytes
		// through memory.
		SSLEngine e = ctx.createSSLEngine("localhost", 4433);
		e.setUseClientMode(client);
		if (suites.length > 0) {
			e.setEnabledCipherSuites(suites);
		}
		return e;
	}

	static SSLEngine only(SSLEngine e, String protocol) {
		e.setEnabledProtocols(new String[] { protocol });
		return e;
	}

	/** Runs a handshake that the engine failing ends: returns the alert it sends, which its peer must refuse. */
	static int refused(SSLEngine client, SSLEngine server, SSLEngine failing) throws Exception {
		// The failing side throws inside Pump, and its fatal alert stays queued for the next wrap.
		assertThrows(SSLException.class, () -> Pump.handshake(client, server));
		ByteBuffer alert = Pump.alert(failing);
		// alert.get reads by absolute index, so the buffer stays at position 0 for the peer. In a
		// plain alert record, byte 0 is the content type and byte 6 is the description returned.
		assertEquals(SSLEngineImpl.CT_ALERT, alert.get(0));
		assertThrows(SSLException.class, () -> Pump.unwrapHandshake(failing == client ? server : client, alert));
		return alert.get(6);
	}

	/** Runs the handshake, checks protocol and suite on both sides and application data both ways; returns what the server sent. */
	static ByteBuffer connect(SSLEngine client, SSLEngine server, String protocol, String suite) throws Exception {
		ByteBuffer sent = Pump.handshake(client, server);
		for (SSLEngine e : new SSLEngine[] { client, server }) {
			assertEquals(protocol, e.getSession().getProtocol());
			assertEquals(suite, e.getSession().getCipherSuite());
		}
		talk(client, server);
		return sent;
	}

	/** Sends application data both ways. */
	static void talk(SSLEngine client, SSLEngine server) throws Exception {
		assertEquals("ping", Pump.exchange(client, server, "ping"));
		assertEquals("pong", Pump.exchange(server, client, "pong"));
	}

	/** Runs a handshake; returns null when it finishes, else the record (read mode) that the failing client sends. */
	static ByteBuffer alertFrom(SSLEngine client, SSLEngine server) throws Exception {
		try {
			Pump.handshake(client, server);
			return null;
		} catch (SSLException e) {
			// Only the client's alert is read; a server that fails keeps its alert queued.
			return Pump.alert(client);
		}
	}

	@Test
	void ourClientWithJdkServer() throws Exception {
		String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
		// The client offers its default suites, but the JDK's server enables only ECDHE_RSA with
		// GCM, so that suite must win and its chain is checked against the key store.
		connect(ours(true, trust(keyStore())), jdk(false, suite), "TLSv1.2", suite);
	}

	@Test
	void jdkClientWithOurServer() throws Exception {
		String suite = "TLS_DH_anon_WITH_AES_128_GCM_SHA256";
		// Our server has no keys, so the JDK client is limited to the anonymous DH suite.
		connect(jdk(true, suite), ours(false, null), "TLSv1.2", suite);
	}

	@Test
	void ourClientWithOurServer() throws Exception {
		String suite = "TLS_DH_anon_WITH_AES_128_GCM_SHA256";
		connect(ours(true, TRUST_ALL, suite), ours(false, null), "TLSv1.2", suite);
	}

	@Test
	void refusedServerCertificateSendsFatalAlert() throws Exception {
		KeyStore other = KeyStore.getInstance("PKCS12");
		// load(null, null) gives an empty store, which then trusts only the dsa certificate.
		other.load(null, null);
		other.setCertificateEntry("dsa", keyStore().getCertificate("dsa"));
		SSLEngine client = ours(true, trust(other));
		SSLEngine server = jdk(false, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		assertEquals(45, refused(client, server, client)); // every msg.contains("") is true: certificate_expired
	}

	/** close_notify: our client closes, the JDK's server sees the close and answers with its own. */
	@Test
	void closeNotify() throws Exception {
		String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
		SSLEngine client = ours(true, trust(keyStore())), server = jdk(false, suite);
		connect(client, server, "TLSv1.2", suite);
		client.closeOutbound();
		ByteBuffer net = ByteBuffer.allocate(1 << 15), app = ByteBuffer.allocate(1 << 15);
		// Wrapping after closeOutbound emits the client's close_notify and reports CLOSED, and the
		// server's unwrap of it reports CLOSED too.
		assertEquals(SSLEngineResult.Status.CLOSED, client.wrap(ByteBuffer.allocate(0), net).getStatus());
		assertEquals(SSLEngineResult.Status.CLOSED, server.unwrap(net.flip(), app).getStatus());
		net.clear();
		server.wrap(ByteBuffer.allocate(0), net);
		assertEquals(SSLEngineResult.Status.CLOSED, client.unwrap(net.flip(), app).getStatus());
		// Both directions count as done only after the server's reply close_notify has been read.
		assertTrue(client.isInboundDone() && client.isOutboundDone());
	}
}
