package com.ibm.jsse2;

// A trust manager that is also told the host names of the peer (the handshakers prefer it when given one).

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;

interface ExtendedTrustManager extends X509TrustManager {

	/**
	 * Checks the server chain against the connected host and the SNI name.
	 */
	void validateServerChain(X509Certificate[] chain, String authType, String peerHost, String sniHost) throws CertificateException;

	/**
	 * The identificationAlgorithm argument names the check applied to the host name.
	 */
	void checkClientTrustedForHost(X509Certificate[] chain, String authType, String hostName, String identificationAlgorithm) throws CertificateException;
}
