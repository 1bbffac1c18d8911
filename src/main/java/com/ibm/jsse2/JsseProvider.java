package com.ibm.jsse2;

// The JCA provider "JsseProvider": SSLContext "TLS", "TLSv1" and "TLSv1.2" (the highest version each allows).

import java.security.Provider;

public final class JsseProvider extends Provider {

	public JsseProvider() {
		super("JsseProvider", "1.0", "TLS 1.0/1.2 SSLContext (engine only)");
		// "TLS" and "TLSv1.2" both allow up to TLS 1.2; only "TLSv1" caps at TLS 1.0.
		for (String p : new String[] { "TLS", "TLSv1", "TLSv1.2" }) {
			putService(new Service(this, "SSLContext", p, SSLContextImpl.class.getName(), null, null) {
				@Override
				public Object newInstance(Object param) {
					return new SSLContextImpl(p.equals("TLSv1") ? ProtocolVersion.TLS10 : ProtocolVersion.TLS12);
				}
			});
		}
	}
}
