package com.ibm.jsse2;

/**
 * The server's name for {@link HandshakeParams}.
 */
final class HandshakeIO extends HandshakeParams {

	/**
	 * Adds nothing to HandshakeParams; only the name differs.
	 */
	HandshakeIO(SSLEngineImpl engine) {
		super(engine);
	}
}
