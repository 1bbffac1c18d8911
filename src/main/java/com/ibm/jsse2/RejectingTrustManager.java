/*
 * Fails every client and server trust check, the host-aware forms included, with the same
 * CertificateException. SSLContextImpl.engineInit installs it when the trust managers given
 * contain no X509TrustManager, so every peer chain is refused.
 */
package com.ibm.jsse2;

// The trust manager of a context given trust managers but no X509TrustManager: it trusts nothing.

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

final class RejectingTrustManager implements ExtendedTrustManager {

	private static void reject() throws CertificateException {
		throw new CertificateException("No X509TrustManager: nothing is trusted");
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		reject();
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		reject();
	}

	public void validateServerChain(X509Certificate[] chain, String authType, String peerHost, String sniHost) throws CertificateException {
		reject();
	}

	public void checkClientTrustedForHost(X509Certificate[] chain, String authType, String hostName, String identificationAlgorithm) throws CertificateException {
		reject();
	}

	/**
	 * Returns an empty array: no issuer is accepted.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
