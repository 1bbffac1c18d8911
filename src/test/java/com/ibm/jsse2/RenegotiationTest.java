package com.ibm.jsse2;

import static com.ibm.jsse2.ErrorPathTest.*;
import static com.ibm.jsse2.HandshakeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Renegotiation (RFC 5746) and its settings renegotiationMode, unsafeHelloMode and compareRenegotiatedCerts. */
class RenegotiationTest {

	static final String V12 = "TLSv1.2", RSA = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", ECDSA = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";

	/** Runs step with the setting name=value ("": none) in force: the handshakes it starts read it. */
	static void with(String setting, Executable step) throws Throwable {
		// "unsafeHelloMode=2" gives the property com.ibm.jsse2.unsafeHelloMode with value 2; ""
		// gives one element, and nothing is set.
		String[] nv = ("com.ibm.jsse2." + setting).split("=");
		if (nv.length > 1)
			System.setProperty(nv[0], nv[1]);
		try {
			step.execute();
		} finally {
			// Cleared even on a throw, so the next test starts with no setting; with no value this
			// clears a name never set.
			System.clearProperty(nv[0]);
		}
	}

	static int records(ByteBuffer b) {
		int n = 0;
		// Each record is a 5-byte header plus the length at offset 3: two 2-byte alerts make 14
		// bytes and n = 2.
		for (int p = 0; p < b.limit(); p += 5 + b.getShort(p + 3))
			n++;
		return n;
	}

	/**
	 * Sends m to our engine to, plain (from null) or under the keys of our engine from, with the setting in force while
	 * to starts its handshake (a client's hello is dropped): the alert records to sends back (0: it goes on), a plain
	 * one handshake_failure.
	 */
	static int answer(SSLEngineImpl from, SSLEngine to, HandshakeMessage m, String setting) throws Throwable {
		// The message is written under from's current keys and then wrapped out, so to reads it as
		// coming from its connected peer.
		if (from != null)
			from.writeRecord(SSLEngineImpl.CT_HANDSHAKE, bytes(m));
		ByteBuffer in = from == null ? record(m) : Pump.wrapHandshake(from);
		try {
			with(setting, () -> {
				// A client must send its own ClientHello, which is dropped, before it takes a
				// ServerHello.
				if (to.getUseClientMode()) {
					to.beginHandshake();
					Pump.wrapHandshake(to);
				}
				Pump.unwrapHandshake(to, in);
			});
			return 0;
		} catch (SSLException e) {
			ByteBuffer a = Pump.alert(to);
			// A plain message may get only handshake_failure (40).
			assertTrue(from != null || a.get(6) == 40);
			return records(a);
		}
	}

	/** A TLS 1.2 ClientHello of the anon suite (and the SCSV), with renegotiation_info ri and the session id (null: none). */
	static HandshakeMessage clientHello(byte[] ri, boolean scsv, SessionId id) {
		// The SCSV is the cipher-suite form of an empty renegotiation_info.
		HandshakeMessage.ClientHelloMessage m = new HandshakeMessage.ClientHelloMessage(new SecureRandom(), ProtocolVersion.TLS12, id,
				new CipherSuiteSet(scsv ? new String[] { ANON, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" } : new String[] { ANON }));
		if (ri != null)
			m.extensions.add(new SecureRenegotiationExtension(ri));
		return m;
	}

	/**
	 * beginHandshake() renegotiates: on our server with our client (abbreviated), on our client with ours and (full)
	 * with the JDK's server. Each side refuses a hello whose renegotiation_info lacks the verify data it saved.
	 */
	@Test
	void beginHandshakeRenegotiates() throws Exception {
		// i = 0: our server starts it with our client; i = 1: our client with our server; i = 2:
		// our client with the JDK's server.
		for (int i = 0; i < 3; i++) {
			SSLEngine c = i < 2 ? ours(true, TRUST_ALL, ANON) : ours(true, trust(keyStore())), s = i < 2 ? ours(false, null) : jdk(false, RSA);
			connect(c, s, V12, i < 2 ? ANON : RSA);
			SSLEngineImpl me = (SSLEngineImpl) c;
			byte[] cv = me.getClientVerifyData(), sv = me.getServerVerifyData();
			if (i == 2)
				c.getSession().invalidate(); // the JDK's server shows its certificate again: the same one passes
			(i == 0 ? s : c).beginHandshake();
			Pump.pump(c, s);
			talk(c, s);
			// Both saved verify data must have changed, which shows a new handshake finished.
			assertFalse(Arrays.equals(cv, me.getClientVerifyData()) || Arrays.equals(sv, me.getServerVerifyData()));
		}
	}

	/** Our client renegotiates abbreviated with the JDK's server on TLS 1.0: it offers its session under that session's version. */
	@Test
	void abbreviatedRenegotiationOnTls10() throws Exception {
		String cbc = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
		SSLEngine c = ours(true, trust(keyStore())), s = only(jdk(false, cbc), "TLSv1");
		connect(c, s, "TLSv1", cbc);
		// The resumed session must keep its id, while the verify data still change.
		byte[] id = c.getSession().getId(), cv = ((SSLEngineImpl) c).getClientVerifyData();
		c.beginHandshake();
		Pump.pump(c, s);
		talk(c, s);
		assertArrayEquals(id, c.getSession().getId());
		assertFalse(Arrays.equals(cv, ((SSLEngineImpl) c).getClientVerifyData()));
	}

	/** A non-empty renegotiation_info in an initial hello gets handshake_failure from our server and our client. */
	@Test
	void initialHelloWithRenegotiationInfo() throws Throwable {
		// Twelve zero bytes, the length of TLS verify data; in an initial hello any non-empty
		// value is refused.
		byte[] v = new byte[12];
		assertEquals(1, answer(null, ours(false, null), clientHello(v, false, null), ""));
		assertEquals(1, answer(null, ours(true, TRUST_ALL), serverHello(new SecureRenegotiationExtension(v)), ""));
	}

	/** An initial hello without the indication: the server refuses it in modes 2 and 3, the client in 1 and 3. */
	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2, 3 })
	void unsafeHelloMode(int mode) throws Throwable {
		// mode / 2 is 0, 0, 1, 1 for modes 0 to 3, so the server refuses in 2 and 3; mode % 2 is
		// 0, 1, 0, 1, so the client refuses in 1 and 3.
		assertEquals(mode / 2, answer(null, ours(false, null), clientHello(null, false, null), "unsafeHelloMode=" + mode));
		assertEquals(mode % 2, answer(null, ours(true, TRUST_ALL), serverHello(null), "unsafeHelloMode=" + mode));
	}

	/**
	 * A renegotiating hello that one of our engines sends the other (client: a ServerHello to our client, else a
	 * ClientHello to our server) on a connection whose initial hellos had the indication (secure) or not (stands for a
	 * peer without RFC 5746: none can be had), with renegotiation_info (ok: the saved verify data, bad: zeros), the
	 * SCSV or the current session id: the alert records sent back, 2 for no_renegotiation then handshake_failure.
	 */
	@ParameterizedTest
	@CsvSource({ "false, true, '', ok, -, 0", "false, true, '', ok, scsv, 1", "false, true, '', bad, -, 1", "false, false, '', -, -, 2",
			"false, false, renegotiationMode=1, -, -, 0", "false, false, renegotiationMode=1, ok, -, 1", "false, false, renegotiationMode=2, -, -, 2",
			"false, false, renegotiationMode=2, -, id, 0", "true, true, '', bad, -, 1", "true, false, renegotiationMode=1, -, -, 0",
			"true, false, renegotiationMode=1, ok, -, 1" })
	void renegotiatingHello(boolean client, boolean secure, String setting, String ri, String extra, int alerts) throws Throwable {
		SSLEngine c = ours(true, TRUST_ALL, ANON), s = ours(false, null);
		connect(c, s, V12, ANON);
		SSLEngineImpl from = (SSLEngineImpl) (client ? s : c), to = (SSLEngineImpl) (client ? c : s);
		// Overrides whether the initial hellos had the indication.
		to.setSecureRenegotiation(secure);
		// A client checks the ServerHello for both verify data, client's then server's; a server
		// checks the ClientHello for the client's only.
		byte[] v = client ? TlsPrf.concat(to.getClientVerifyData(), to.getServerVerifyData()) : to.getClientVerifyData();
		// bad is zeros of the same length, so only the content differs.
		v = ri.equals("-") ? null : ri.equals("ok") ? v : new byte[v.length];
		HandshakeMessage m = client ? serverHello(v == null ? null : new SecureRenegotiationExtension(v))
				: clientHello(v, extra.equals("scsv"), extra.equals("id") ? new SessionId(s.getSession().getId()) : null);
		assertEquals(alerts, answer(from, to, m, setting));
	}

	/** c starts a renegotiation that our engine refuses under the setting: two alerts, the JDK's engine reads the first as a no_renegotiation warning. */
	static void warned(SSLEngine c, SSLEngine s, SSLEngine ours, String setting) throws Throwable {
		assertThrows(SSLException.class, () -> with(setting, () -> {
			c.beginHandshake();
			Pump.pump(c, s);
		}));
		ByteBuffer a = Pump.alert(ours);
		// The warning and the fatal alert, each in its own record.
		assertEquals(2, records(a));
		SSLException e = assertThrows(SSLException.class, () -> Pump.unwrapHandshake(ours == c ? s : c, a));
		// The peer stops at the first record, the warning.
		assertTrue(e.getMessage().endsWith("warning: no_renegotiation"), e.getMessage());
	}

	/** Our server in renegotiationMode 3, and our client whose peer lacked the indication, refuse a renegotiation with a warning first. */
	@Test
	void refusalWarnsFirst() throws Throwable {
		SSLEngine c = jdk(true, ANON), s = ours(false, null);
		connect(c, s, V12, ANON);
		// The JDK's client starts it; our server refuses under mode 3.
		warned(c, s, s, "renegotiationMode=3");
		SSLEngine c2 = ours(true, trust(keyStore())), s2 = jdk(false, RSA);
		connect(c2, s2, V12, RSA);
		((SSLEngineImpl) c2).setSecureRenegotiation(false); // stands for a server without RFC 5746
		// With no setting, our client refuses because its peer lacked the indication.
		warned(c2, s2, c2, "");
	}

	/** With compareRenegotiatedCerts on (default), our client refuses a renegotiation that shows another server certificate; off, it takes it. */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void compareRenegotiatedCerts(boolean compare) throws Throwable {
		// Only the ec entry goes into ks at first, so the server's first certificate is ec's.
		KeyStore curves = KeyStore.getInstance(new File(getClass().getResource("/curves.p12").toURI()), PASSWORD), ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("ec", curves.getKey("ec", PASSWORD), PASSWORD, curves.getCertificateChain("ec"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("NewSunX509");
		kmf.init(ks, PASSWORD); // this key manager reads the key store at each choice
		SSLContext ctx = SSLContext.getInstance(V12, "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		SSLEngine c = ours(true, TRUST_ALL), s = engine(ctx, false, ECDSA);
		connect(c, s, V12, ECDSA);
		Object first = c.getSession().getPeerCertificates()[0];
		c.getSession().invalidate(); // no abbreviated handshake, which has no Certificate
		// Swapping the entry makes the server's next choice p384's certificate.
		ks.deleteEntry("ec");
		ks.setKeyEntry("p384", curves.getKey("p384", PASSWORD), PASSWORD, curves.getCertificateChain("p384"));
		// Only beginHandshake runs with the setting in force; pump runs after it is cleared.
		with(compare ? "" : "compareRenegotiatedCerts=false", c::beginHandshake);
		if (compare) {
			assertThrows(SSLException.class, () -> Pump.pump(c, s));
			SSLException e = assertThrows(SSLException.class, () -> Pump.unwrapHandshake(s, Pump.alert(c)));
			// The JDK's server reads our client's handshake_failure.
			assertTrue(e.getMessage().endsWith("handshake_failure"), e.getMessage());
		} else {
			Pump.pump(c, s);
			// With the check off, the client takes the new certificate.
			assertNotEquals(first, c.getSession().getPeerCertificates()[0]);
		}
	}
}
