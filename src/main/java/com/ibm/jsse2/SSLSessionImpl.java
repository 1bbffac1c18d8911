/*
 * Holds one TLS session's negotiated state: version, suite, id, peer host and port, master secret,
 * certificate chains and application values. The inner View exposes it as a javax.net.ssl
 * SSLSession and hands validity and invalidation back to the outer object. A session counts as
 * valid only with a master secret and without invalidation. Once caching attaches a context, its
 * age must also stay under that context's timeout. invalidate also drops the session from that
 * context's cache. Mutable fields are volatile, so handshake and application threads see updates
 * without locking.
 */
package com.ibm.jsse2;

// A TLS session as the handshakers see it; getSSLSession() is its javax.net.ssl.SSLSession view.

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

final class SSLSessionImpl {

	/**
	 * Empty id, null version and suite, and port -1; without a master secret it is not valid, and
	 * its View reports SSL_NULL_WITH_NULL_NULL and NONE.
	 */
	static final SSLSessionImpl NO_SESSION = new SSLSessionImpl(null, null, 0, new SessionId(new byte[0]), null, -1);

	private final ProtocolVersion version;
	private final CipherSuite suite;
	private final SessionId id;
	private final long creationTime;
	private final String host;
	private final int port;
	private final Map <String, Object> values = new ConcurrentHashMap <String, Object> ();
	private final SSLSession view = new View();
	Collection <?> signatureAlgorithms;
	PrivateKey privateKey;
	private volatile long lastAccessed;
	private volatile SecretKey masterSecret;
	private volatile X509Certificate[] localCerts, peerCerts;
	private volatile boolean invalidated;
	volatile SSLSessionContextImpl context;

	SSLSessionImpl(ProtocolVersion version, CipherSuite suite, long creationTime, SessionId id, String host, int port) {
		this.version = version;
		this.suite = suite;
		// The last-accessed time starts equal to the creation time.
		this.creationTime = lastAccessed = creationTime;
		this.id = id;
		this.host = host;
		this.port = port;
	}

	SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection <?> sigAlgs, SecureRandom random, String host, int port) {
		// Draws a fresh 32-byte random id and stamps the current time.
		this(version, suite, System.currentTimeMillis(), new SessionId(random), host, port);
		signatureAlgorithms = sigAlgs;
	}

	SessionId getSessionId() {
		return id;
	}

	SessionId getId() {
		return getSessionId();
	}

	CipherSuite getCipherSuite() {
		return suite;
	}

	CipherSuite getSuite() {
		return getCipherSuite();
	}

	ProtocolVersion getVersion() {
		return version;
	}

	ProtocolVersion getProtocolVersion() {
		return getVersion();
	}

	SecretKey getMasterSecret() {
		return masterSecret;
	}

	void setMasterSecret(SecretKey key) {
		masterSecret = key;
	}

	byte getCompression() {
		return 0;
	}

	boolean isValid() {
		SSLSessionContextImpl c = context;
		// The timeout is in seconds; 0, or no context yet, means no age limit. Age counts from
		// creation, not last access: a 86400-second timeout gives 86,400,000 ms, so a session
		// created 25 hours ago is invalid.
		long t = c == null ? 0 : c.getSessionTimeout() * 1000L;
		return !invalidated && masterSecret != null && (t == 0 || System.currentTimeMillis() - creationTime < t);
	}

	boolean isRejoinable() {
		return isValid();
	}

	void invalidate() {
		invalidated = true;
		// The flag is set before removal, so a lookup that still finds the session in the map
		// rejects it.
		SSLSessionContextImpl c = context;
		if (c != null) {
			c.remove(this);
		}
	}

	void setLastAccessed(long time) {
		lastAccessed = time;
	}

	void setLastAccessedTime(long time) {
		setLastAccessed(time);
	}

	void setPrivateKey(PrivateKey key) {
		privateKey = key;
	}

	void setLocalPrivateKey(PrivateKey key) {
		setPrivateKey(key);
	}

	void setLocalCertificates(X509Certificate[] certs) {
		localCerts = certs;
	}

	X509Certificate[] getLocalCertificates() {
		return localCerts;
	}

	void setPeerCertificates(X509Certificate[] certs) {
		peerCerts = certs;
	}

	X509Certificate[] getPeerCertificates() {
		return peerCerts;
	}

	Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		X509Certificate[] c = peerCerts;
		// Only the first certificate, the peer's own, gives the principal; an absent or empty
		// chain means the peer was not authenticated.
		if (c == null || c.length == 0) {
			throw new SSLPeerUnverifiedException("Peer not authenticated");
		}
		return c[0].getSubjectX500Principal();
	}

	String getPeerHost() {
		return host;
	}

	int getPeerPort() {
		return port;
	}

	SSLSession getSSLSession() {
		return view;
	}

	@Override
	public String toString() {
		return "[Session " + id + ", " + view.getCipherSuite() + "]";
	}

	private final class View implements SSLSession {

		public byte[] getId() {
			return id.getId();
		}

		public SSLSessionContext getSessionContext() {
			return context;
		}

		public long getCreationTime() {
			return creationTime;
		}

		public long getLastAccessedTime() {
			return lastAccessed;
		}

		public void invalidate() {
			SSLSessionImpl.this.invalidate();
		}

		public boolean isValid() {
			return SSLSessionImpl.this.isValid();
		}

		public void putValue(String name, Object value) {
			if (name == null || value == null) {
				throw new IllegalArgumentException();
			}
			// put returns the replaced value, which gets valueUnbound before the new value gets
			// valueBound; putting the same listener again fires both.
			unbind(name, values.put(name, value));
			if (value instanceof SSLSessionBindingListener) {
				((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
			}
		}

		public Object getValue(String name) {
			if (name == null) {
				throw new IllegalArgumentException();
			}
			return values.get(name);
		}

		public void removeValue(String name) {
			if (name == null) {
				throw new IllegalArgumentException();
			}
			unbind(name, values.remove(name));
		}

		private void unbind(String name, Object old) {
			if (old instanceof SSLSessionBindingListener) {
				((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
			}
		}

		public String[] getValueNames() {
			return values.keySet().toArray(new String[0]);
		}

		public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
			// Called only for its exception when the peer chain is absent or empty; a copy is
			// returned so callers cannot alter the session's chain.
			getPeerPrincipal();
			return peerCerts.clone();
		}

		public Certificate[] getLocalCertificates() {
			X509Certificate[] c = localCerts;
			return c == null ? null : c.clone();
		}

		public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
			return SSLSessionImpl.this.getPeerPrincipal();
		}

		public Principal getLocalPrincipal() {
			X509Certificate[] c = localCerts;
			return c == null || c.length == 0 ? null : c[0].getSubjectX500Principal();
		}

		public String getCipherSuite() {
			return suite == null ? "SSL_NULL_WITH_NULL_NULL" : suite.name;
		}

		public String getProtocol() {
			return version == null ? "NONE" : version.name;
		}

		public String getPeerHost() {
			return host;
		}

		public int getPeerPort() {
			return port;
		}

		public int getPacketBufferSize() {
			// 16384 is the largest TLS record plaintext; adding the 5-byte record header and 256
			// more bytes gives 16645.
			return 16384 + 5 + 256;
		}

		public int getApplicationBufferSize() {
			return 16384;
		}
	}
}
