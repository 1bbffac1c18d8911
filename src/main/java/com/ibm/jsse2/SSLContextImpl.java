/*
 * Holds what every engine of a context shares: the key manager, trust manager and random chosen by
 * engineInit, the client and server session caches, and the cached RSA key pairs. Engines can be
 * made only after engineInit, and socket factories are refused. The maximum version given at
 * construction decides, in SSLEngineImpl, whether only TLSv1 is enabled.
 */
package com.ibm.jsse2;

// The SSLContext: key and trust managers, randomness, session caches, and the engines (no sockets).

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContextImpl extends SSLContextSpi {

	final ProtocolVersion maxVersion;
	private X509ExtendedKeyManager keyManager;
	private X509TrustManager trustManager;
	private SecureRandom random;
	private final ClientSessionCache clientCache = new ClientSessionCache();
	private final SSLSessionContextImpl serverCache = new SSLSessionContextImpl();
	private final EphemeralKeyManager ephemeral = new EphemeralKeyManager();

	SSLContextImpl(ProtocolVersion maxVersion) {
		this.maxVersion = maxVersion;
	}

	@Override
	protected void engineInit(KeyManager[] kms, TrustManager[] tms, SecureRandom sr) throws KeyManagementException {
		// The first X509ExtendedKeyManager wins; with none, NoKeyManager answers every lookup with
		// null, so this side has no certificate to present.
		X509ExtendedKeyManager km = new NoKeyManager();
		for (KeyManager k : kms == null ? new KeyManager[0] : kms) {
			if (k instanceof X509ExtendedKeyManager) {
				km = (X509ExtendedKeyManager) k;
				break;
			}
		}
		try {
			// With no trust managers given, the default TrustManagerFactory is initialised with a
			// null KeyStore, which makes it use the platform's default trust store.
			if (tms == null) {
				TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				f.init((KeyStore) null);
				tms = f.getTrustManagers();
			}
		} catch (GeneralSecurityException e) {
			throw new KeyManagementException("No default trust manager", e);
		}
		// The first X509TrustManager wins; an array without one, even an empty array, leaves
		// RejectingTrustManager in place, which refuses every chain.
		X509TrustManager tm = new RejectingTrustManager();
		for (TrustManager t : tms) {
			if (t instanceof X509TrustManager) {
				tm = (X509TrustManager) t;
				break;
			}
		}
		// The fields are set only after every step that can throw, so a failed init leaves any
		// earlier setup as it was.
		random = sr != null ? sr : new SecureRandom();
		keyManager = km;
		trustManager = tm;
	}

	@Override
	protected SSLEngine engineCreateSSLEngine() {
		// No peer host, and -1 as the port.
		return engineCreateSSLEngine(null, -1);
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		// engineInit always leaves a non-null trust manager, so null here means it has not run.
		if (trustManager == null) {
			throw new IllegalStateException("SSLContext not initialized");
		}
		return new SSLEngineImpl(this, host, port);
	}

	@Override
	protected SSLSocketFactory engineGetSocketFactory() {
		throw new UnsupportedOperationException("Engine only: no SSLSocket");
	}

	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		throw new UnsupportedOperationException("Engine only: no SSLServerSocket");
	}

	@Override
	protected SSLSessionContext engineGetClientSessionContext() {
		return clientCache;
	}

	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
		return serverCache;
	}

	SecureRandom getSecureRandom() {
		return random;
	}

	SecureRandom getRandom() {
		return getSecureRandom();
	}

	X509TrustManager getX509TrustManager() {
		return trustManager;
	}

	X509TrustManager getTrustManager() {
		return getX509TrustManager();
	}

	X509ExtendedKeyManager getX509KeyManager() {
		return keyManager;
	}

	X509ExtendedKeyManager getKeyManager() {
		return getX509KeyManager();
	}

	EphemeralKeyManager getEphemeralKeyManager() {
		return ephemeral;
	}

	// The RSA keys of export key exchanges: one pair per size, made on first use.
	static final class EphemeralKeyManager {

		private final KeyPair[] pairs = new KeyPair[2];

		/**
		 * Index 0 holds the 512-bit export pair and index 1 the 2048-bit pair; each is generated
		 * once and then reused. On failure null is returned and nothing is cached, so the next
		 * call tries again. Synchronization keeps two callers from generating the same pair.
		 */
		synchronized KeyPair getRSAKeyPair(boolean export, SecureRandom random) {
			int i = export ? 0 : 1;
			if (pairs[i] == null) {
				try {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
					g.initialize(export ? 512 : 2048, random);
					pairs[i] = g.generateKeyPair();
				} catch (GeneralSecurityException | RuntimeException e) {
					return null;
				}
			}
			return pairs[i];
		}
	}

	// The key manager of a context given none: it has no keys.
	private static final class NoKeyManager extends X509ExtendedKeyManager {

		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return null;
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return null;
		}

		public X509Certificate[] getCertificateChain(String alias) {
			return null;
		}

		public PrivateKey getPrivateKey(String alias) {
			return null;
		}
	}
}
