package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import org.junit.jupiter.api.Test;

/** Session resumption on both sides, through the JSSE API. */
class ResumeTest {

	static final String GCM = "TLS_DH_anon_WITH_AES_128_GCM_SHA256", CBC = "TLS_DH_anon_WITH_AES_128_CBC_SHA", V12 = "TLSv1.2";

	/** The GCM and the CBC suite of each side of mixed(side). */
	static final String[][] SUITES = { { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA" }, { GCM, CBC } };

	/** Client and server context: ours on the given side (0 client, 1 server), the JDK's on the other. */
	static SSLContext[] mixed(int side) throws Exception {
		return side == 0 ? new SSLContext[] { ours(trust(keyStore())), jdk() } : new SSLContext[] { jdk(), ours(null) };
	}

	/** New client and server engines of the contexts (one host and port), with the protocol (null: default) and suites. */
	static SSLEngine[] pair(SSLContext[] ctx, String protocol, String... suites) {
		SSLEngine[] e = { engine(ctx[0], true, suites), engine(ctx[1], false, suites) };
		// A null protocol leaves each engine's default protocols in place.
		for (SSLEngine x : protocol == null ? new SSLEngine[0] : e) {
			x.setEnabledProtocols(new String[] { protocol });
		}
		return e;
	}

	/**
	 * Connects the engines e; checks that the handshake was abbreviated (the server sent ServerHello alone before its
	 * ChangeCipherSpec) and kept the sessions of the earlier engines old, or was full and made new ones.
	 */
	static SSLEngine[] check(boolean resumed, SSLEngine[] old, SSLEngine[] e, String protocol, String suite) throws Exception {
		ByteBuffer b = connect(e[0], e[1], protocol, suite);
		Set <Integer> clear = new HashSet <> ();
		// Walks the records in the clear, 5-byte header each (type, version, 2-byte length), and
		// stops at the first non-handshake one, the ChangeCipherSpec; what follows it is
		// encrypted.
		for (int p = 0; b.get(p) == SSLEngineImpl.CT_HANDSHAKE; p += 5 + b.getShort(p + 3)) {
			// Each handshake message has a 4-byte header: a type byte, then a 3-byte length, which
			// the mask keeps. Example: header 0x02000046 is type 2, length 70, so the next message
			// is 74 bytes on.
			for (int m = p + 5; m < p + 5 + b.getShort(p + 3); m += 4 + (b.getInt(m) & 0xffffff)) {
				clear.add(b.get(m) & 0xff);
			}
		}
		// Resumed only if ServerHello (type 2) is the sole clear message; a full handshake also
		// sends its key exchange and ServerHelloDone in the clear.
		assertEquals(resumed, clear.equals(Set.of(2)), clear.toString());
		for (int i = 0; old != null && i < 2; i++) {
			SSLSession a = old[i].getSession(), s = e[i].getSession();
			assertEquals(resumed, Arrays.equals(a.getId(), s.getId()));
			if (e[i] instanceof SSLEngineImpl) {
				// On our engine a resumed handshake must reuse the very session object.
				assertEquals(resumed, a == s); // one view, one SSLSessionImpl: one master secret
			} else if (resumed) {
				// The JDK engine's session objects are compared by creation time instead of
				// identity.
				assertEquals(a.getCreationTime(), s.getCreationTime());
			}
		}
		return e;
	}

	static SSLEngine[] full(SSLContext[] ctx, String protocol, String suite) throws Exception {
		return check(false, null, pair(ctx, protocol, suite), protocol, suite);
	}

	@Test
	void ourClientResumesWithJdkServer() throws Exception {
		SSLContext[] ctx = mixed(0);
		String suite = SUITES[0][0];
		check(true, full(ctx, V12, suite), pair(ctx, V12, suite), V12, suite);
	}

	@Test
	void ourServerResumesWithOurAndJdkClient() throws Exception {
		for (String[] v : new String[][] { { V12, GCM }, { "TLSv1", CBC } }) {
			for (SSLContext[] ctx : new SSLContext[][] { { ours(TRUST_ALL), ours(null) }, mixed(1) }) {
				check(true, full(ctx, v[0], v[1]), pair(ctx, v[0], v[1]), v[0], v[1]);
			}
		}
	}

	@Test
	void sessionOfSuiteOrVersionNoLongerEnabledIsNotResumed() throws Exception {
		for (int side = 0; side < 2; side++) {
			for (boolean version : new boolean[] { false, true }) {
				SSLContext[] ctx = mixed(side);
				String[] s = SUITES[side];
				// Both suites and default protocols, so only the restriction on our side below can
				// rule out the first session.
				SSLEngine[] first = full(ctx, V12, s[1]), e = pair(ctx, null, s);
				if (version) {
					e[side].setEnabledProtocols(new String[] { "TLSv1" });
				} else {
					e[side].setEnabledCipherSuites(new String[] { s[0] });
				}
				// TLSv1 falls back to the CBC suite, since the GCM suite needs TLS 1.2.
				check(false, first, e, version ? "TLSv1" : V12, s[version ? 1 : 0]);
			}
		}
	}

	@Test
	void withoutSessionCreationOnlyResumes() throws Exception {
		for (int side = 0; side < 2; side++) {
			SSLContext[] ctx = mixed(side);
			String suite = SUITES[side][0];
			SSLEngine[] first = full(ctx, V12, suite), e = pair(ctx, V12, suite);
			e[side].setEnableSessionCreation(false);
			check(true, first, e, V12, suite);
			// A fresh context has an empty cache, so with session creation off the handshake
			// cannot succeed.
			ctx[side] = mixed(side)[side];
			SSLEngine[] none = pair(ctx, V12, suite);
			none[side].setEnableSessionCreation(false);
			assertThrows(SSLException.class, () -> Pump.handshake(none[0], none[1]));
		}
	}

	@Test
	void invalidatedSessionIsNotResumedAndContextsHoldTheHandshakersCaches() throws Exception {
		for (int side = 0; side < 2; side++) {
			SSLContext[] ctx = mixed(side);
			String suite = SUITES[side][0];
			SSLEngine[] first = full(ctx, V12, suite);
			SSLSession s = first[side].getSession();
			SSLSessionContext cache = side == 0 ? ctx[0].getClientSessionContext() : ctx[1].getServerSessionContext();
			assertSame(s, cache.getSession(s.getId()));
			s.invalidate();
			assertNull(cache.getSession(s.getId()));
			check(false, first, pair(ctx, V12, suite), V12, suite);
		}
	}
}
