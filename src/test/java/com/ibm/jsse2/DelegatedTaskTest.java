package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeTest.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

/** Our engines in the delegated-task mode: the handshake's slow steps run as the caller's tasks. */
class DelegatedTaskTest {

	/** Starts an engine's handshake with delegated tasks on: the setting is read when a handshake starts. */
	static SSLEngine delegated(SSLEngine e) throws Exception {
		// Set only around beginHandshake and cleared in finally, so engines of other tests never
		// see it, even when starting the handshake throws.
		System.setProperty("com.ibm.jsse2.delegateTasks", "true");
		try {
			e.beginHandshake();
		} finally {
			System.clearProperty("com.ibm.jsse2.delegateTasks");
		}
		return e;
	}

	/**
	 * Connects twice with new engines of the same contexts, the second handshake resuming the first session: the
	 * server delegates in both, the client in the second only.
	 */
	static void twice(SSLContext client, SSLContext server, boolean delegatedClient, String suite) throws Exception {
		byte[] id = null;
		for (int i = 0; i < 2; i++) {
			SSLEngine c = engine(client, true, suite), s = engine(server, false, suite);
			// With delegatedClient false the server delegates in both rounds; with it true the
			// server never does, and the client only in the second.
			connect(delegatedClient && i == 1 ? delegated(c) : c, delegatedClient ? s : delegated(s), "TLSv1.2", suite);
			// The first round stores its session id and compares it with itself; the second must
			// get the same id, which shows it resumed.
			assertArrayEquals(id != null ? id : (id = c.getSession().getId()), c.getSession().getId());
		}
	}

	@Test
	void serverFullAndResumed() throws Exception {
		twice(jdk(), ours(TRUST_ALL), false, "TLS_DH_anon_WITH_AES_128_GCM_SHA256");
		twice(ours(TRUST_ALL), ours(TRUST_ALL), false, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
	}

	/** An anonymous suite takes no client certificate: with client authentication wanted, ECDH_anon completes. */
	@Test
	void serverAnonymousWithClientAuthWanted() throws Exception {
		String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
		SSLEngine s = engine(ours(TRUST_ALL), false, suite);
		s.setWantClientAuth(true);
		connect(engine(jdk(), true, suite), delegated(s), "TLSv1.2", suite);
	}

	@Test
	void clientResumed() throws Exception {
		twice(ours(trust(keyStore())), jdk(), true, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
	}
}
