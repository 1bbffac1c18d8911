package com.ibm.jsse2;

// The client's session cache: also finds the latest valid session for a host and port.

class ClientSessionCache extends SSLSessionContextImpl {

	void putSession(SSLSessionImpl s) {
		cacheSession(s);
	}

	/**
	 * A null host never matches. When several sessions match, the last one the iteration reaches
	 * is returned. Invalid sessions are skipped.
	 */
	synchronized SSLSessionImpl getSession(String host, int port) {
		SSLSessionImpl found = null;
		if (host != null) {
			for (SSLSessionImpl s : sessions.values()) {
				if (host.equalsIgnoreCase(s.getPeerHost()) && s.getPeerPort() == port && s.isValid()) {
					found = s;
				}
			}
		}
		return found;
	}
}
