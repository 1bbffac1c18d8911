package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cipher suites of this provider, in order of preference; each protects records with AES-128,
 * in GCM or in CBC mode with HMAC-SHA1.
 */
final class CipherSuite {

	/** The key exchange of a suite; {@code name} is the authentication type given to the trust and key managers. */
	enum KeyExchange {
		K_RSA("RSA"), K_RSA_EXPORT("RSA_EXPORT"), K_DH_RSA("DH_RSA"), K_DH_DSS("DH_DSS"), K_DHE_DSS("DHE_DSS"), K_DHE_RSA("DHE_RSA"), K_DH_ANON("DH_anon"),
		K_ECDH_ECDSA("ECDH_ECDSA"), K_ECDH_RSA("ECDH_RSA"), K_ECDHE_ECDSA("ECDHE_ECDSA"), K_ECDHE_RSA("ECDHE_RSA"), K_ECDH_ANON("ECDH_anon"),
		K_KRB5("KRB5"), K_KRB5_EXPORT("KRB5_EXPORT"), K_SCSV("SCSV");

		final String name;

		KeyExchange(String name) {
			this.name = name;
		}
	}

	/** The pseudo-random function of TLS 1.2. */
	enum Prf {
		P_SHA256("SHA-256");

		final String name;

		Prf(String name) {
			this.name = name;
		}
	}

	/**
	 * Must stay declared before the static block, because the constructor adds each suite here.
	 */
	private static final List <CipherSuite> SUITES = new ArrayList <CipherSuite> ();

	static final CipherSuite RENEGOTIATION_SCSV;
	static final CipherSuite C_SCSV;

	final String      name;
	final int         id;
	final KeyExchange keyExchange;
	final KeyExchange params;
	final Prf         prf;
	final Prf         prfAlg;
	final boolean     exportable = false;
	final boolean     gcm;

	private CipherSuite(String name, int id, KeyExchange keyExchange, boolean gcm) {
		this.name = name;
		this.id = id;
		this.keyExchange = keyExchange;
		this.params = keyExchange;
		this.prf = Prf.P_SHA256;
		this.prfAlg = prf;
		this.gcm = gcm;
		// Registration order is the order of preference returned by all().
		SUITES.add(this);
	}

	static {
		String[] kx = { "ECDHE_ECDSA", "ECDHE_RSA", "RSA", "DHE_RSA", "DHE_DSS", "ECDH_ECDSA", "ECDH_RSA", "DH_anon" };
		KeyExchange[] types = { KeyExchange.K_ECDHE_ECDSA, KeyExchange.K_ECDHE_RSA, KeyExchange.K_RSA, KeyExchange.K_DHE_RSA, KeyExchange.K_DHE_DSS,
				KeyExchange.K_ECDH_ECDSA, KeyExchange.K_ECDH_RSA, KeyExchange.K_DH_ANON };
		// Two ids per key exchange: ids[2i] is the GCM suite and ids[2i+1] the CBC suite for
		// kx[i]. This array must stay aligned with kx and types.
		int[] ids = { 0xC02B, 0xC009, 0xC02F, 0xC013, 0x009C, 0x002F, 0x009E, 0x0033, 0x00A2, 0x0032, 0xC02D, 0xC004, 0xC031, 0xC00E, 0x00A6, 0x0034 };
		for (int i = 0; i < kx.length; i++) {
			new CipherSuite("TLS_" + kx[i] + "_WITH_AES_128_GCM_SHA256", ids[2 * i], types[i], true);
			new CipherSuite("TLS_" + kx[i] + "_WITH_AES_128_CBC_SHA", ids[2 * i + 1], types[i], false);
		}
		new CipherSuite("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xC018, KeyExchange.K_ECDH_ANON, false);
		// Registered last, so it ends the list. C_SCSV names the same object.
		RENEGOTIATION_SCSV = new CipherSuite("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF, KeyExchange.K_SCSV, false);
		C_SCSV = RENEGOTIATION_SCSV;
	}

	/** Every suite, the signalling suite last. */
	static List <CipherSuite> all() {
		return Collections.unmodifiableList(SUITES);
	}

	/**
	 * Unknown ids give null, while valueOf(String) throws on unknown names.
	 */
	static CipherSuite valueOf(int id) {
		for (CipherSuite suite : SUITES) {
			if (suite.id == id) {
				return suite;
			}
		}
		return null;
	}

	static CipherSuite valueOf(String name) {
		for (CipherSuite suite : SUITES) {
			if (suite.name.equals(name)) {
				return suite;
			}
		}
		throw new IllegalArgumentException("Unsupported cipher suite: " + name);
	}

	/** Whether records can be protected with this suite: every suite but the signalling one. */
	boolean isAvailable() {
		return keyExchange != KeyExchange.K_SCSV;
	}

	/** Whether this suite may be used with a version: GCM needs TLS 1.2. */
	boolean supports(ProtocolVersion v) {
		// CBC suites are allowed with any version; GCM suites only from TLS 1.2.
		return isAvailable() && (!gcm || v.number >= ProtocolVersion.TLS12.number);
	}

	@Override
	public String toString() {
		return name;
	}
}
