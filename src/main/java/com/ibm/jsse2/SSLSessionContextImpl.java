/*
 * Caches sessions by id in a LinkedHashMap whose order puts the oldest cached session first.
 * cacheSession binds a session to this context and appends it, and trim then drops entries from
 * the front until the size limit holds. Lookups and getIds skip sessions failing isValid, which
 * reads this context's timeout. Map access is synchronized on this object.
 */
package com.ibm.jsse2;

// A cache of sessions by id (the server's, and the base of the client's), oldest first.

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

class SSLSessionContextImpl implements SSLSessionContext {

	final LinkedHashMap <SessionId, SSLSessionImpl> sessions = new LinkedHashMap <SessionId, SSLSessionImpl> ();
	private volatile int timeout = 86400;
	private int cacheSize;

	synchronized void cacheSession(SSLSessionImpl s) {
		s.context = this;
		// Removing first moves a re-cached session to the end, since put keeps an existing key's
		// place.
		sessions.remove(s.getSessionId());
		sessions.put(s.getSessionId(), s);
		trim();
	}

	synchronized SSLSessionImpl lookupSession(byte[] id) {
		SSLSessionImpl s = sessions.get(new SessionId(id));
		return s != null && s.isValid() ? s : null;
	}

	synchronized void remove(SSLSessionImpl s) {
		// The two-argument remove leaves the entry alone if the id now maps to a different
		// session.
		sessions.remove(s.getSessionId(), s);
	}

	private void trim() {
		// A cacheSize of 0 means no limit; e.g. limit 2 with 3 entries removes only the first,
		// oldest one.
		for (Iterator <SSLSessionImpl> i = sessions.values().iterator(); cacheSize > 0 && sessions.size() > cacheSize; ) {
			i.next();
			i.remove();
		}
	}

	public SSLSession getSession(byte[] id) {
		SSLSessionImpl s = lookupSession(id);
		return s == null ? null : s.getSSLSession();
	}

	public synchronized Enumeration <byte[]> getIds() {
		List <byte[]> ids = new ArrayList <byte[]> ();
		for (SSLSessionImpl s : sessions.values()) {
			if (s.isValid()) {
				ids.add(s.getSessionId().getId());
			}
		}
		return Collections.enumeration(ids);
	}

	public void setSessionTimeout(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException();
		}
		timeout = seconds;
	}

	public int getSessionTimeout() {
		return timeout;
	}

	public synchronized void setSessionCacheSize(int size) {
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		cacheSize = size;
		trim();
	}

	public synchronized int getSessionCacheSize() {
		return cacheSize;
	}
}
