package com.ibm.jsse2;

/**
 * The streams of one handshake over an engine, and their handshake hash.
 */
class HandshakeParams {

	final HandshakeHash      hash = new HandshakeHash();
	final HandshakeInStream  input;
	final HandshakeOutStream output;

	HandshakeParams(SSLEngineImpl engine) {
		// Input and output share one hash, so both directions land in one transcript.
		input = new HandshakeInStream(hash);
		output = new HandshakeOutStream(engine, hash);
	}
}
