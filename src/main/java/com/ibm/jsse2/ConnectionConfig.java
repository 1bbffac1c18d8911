package com.ibm.jsse2;

/**
 * The connection a client handshake runs on: its engine and the engine's context.
 */
final class ConnectionConfig {

	/**
	 * Both are fixed for the life of the handshake.
	 */
	final SSLEngineImpl  engine;
	final SSLContextImpl context;

	ConnectionConfig(SSLEngineImpl engine, SSLContextImpl context) {
		this.engine = engine;
		this.context = context;
	}
}
