package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The error paths the handshakes rest on. */
class ErrorPathTest {

	static final String ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

	/** A peer's version that the engine has not enabled: our server and our client each refuse it with an alert. */
	@Test
	void versionNotEnabled() throws Exception {
		SSLEngine server = only(ours(false, null), "TLSv1.2"), client = only(ours(true, TRUST_ALL), "TLSv1.2");
		// The JDK's client offers only TLSv1, which our TLSv1.2-only server refuses; the next line
		// turns the roles round.
		refused(only(jdk(true, ANON), "TLSv1"), server, server);
		refused(client, only(jdk(false, ANON), "TLSv1"), client);
	}

	/** Our server finds no suite of the client's among its own: handshake_failure. */
	@Test
	void noCipherSuiteInCommon() throws Exception {
		SSLEngine server = ours(false, null, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
		assertEquals(40, refused(jdk(true, ANON), server, server));
	}

	/** In TLS 1.2, a ServerHello with an extension the client did not send gets unsupported_extension. */
	@Test
	void serverExtensionNotSent() throws Exception {
		SSLEngine client = ours(true, TRUST_ALL);
		// The client's ClientHello is wrapped and dropped, so the client now waits for a
		// ServerHello.
		client.beginHandshake();
		Pump.wrapHandshake(client);
		ByteBuffer record = record(serverHello(new UnknownExtension(ExtensionType.valueOf(0x1234), new byte[0])));
		assertThrows(SSLException.class, () -> Pump.unwrapHandshake(client, record));
		// Byte 6 is the alert description: a 5-byte record header, then the level at byte 5.
		assertEquals(110, Pump.alert(client).get(6));
	}

	/** A TLS 1.2 ServerHello of the anon suite with the extension (null: none). */
	static HandshakeMessage serverHello(HelloExtension ext) {
		HandshakeMessage.ServerHello hello = new HandshakeMessage.ServerHello();
		hello.protocolVersion = ProtocolVersion.TLS12;
		hello.serverRandom = new RandomCookie(new SecureRandom());
		// An empty session id offers nothing to resume.
		hello.sessionId = new SessionId(new byte[0]);
		hello.cipherSuite = CipherSuite.valueOf(ANON);
		if (ext != null)
			hello.extensions.add(ext);
		return hello;
	}

	/** The message's bytes. */
	static byte[] bytes(HandshakeMessage m) throws Exception {
		HandshakeOutStream out = new HandshakeOutStream();
		m.write(out);
		return out.toByteArray();
	}

	/** The message in a plain TLS 1.2 handshake record (read mode). */
	static ByteBuffer record(HandshakeMessage m) throws Exception {
		byte[] b = bytes(m);
		// Five header bytes: content type, two of version, two of length; a 40-byte message gives
		// a 45-byte record.
		return ByteBuffer.allocate(5 + b.length).put(SSLEngineImpl.CT_HANDSHAKE).putShort((short) ProtocolVersion.TLS12.number).putShort((short) b.length).put(b).flip();
	}

	/** A record whose MAC (CBC) or tag (GCM) does not match gets bad_record_mac. */
	@ParameterizedTest
	@ValueSource(strings = { "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" })
	void badRecordMac(String suite) throws Exception {
		SSLEngine client = ours(true, trust(keyStore())), server = jdk(false, suite);
		Pump.handshake(client, server);
		ByteBuffer record = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
		server.wrap(ByteBuffer.wrap(new byte[] { 1 }), record);
		// Inverts the last byte of the sealed record, so the record fails its integrity check.
		record.put(record.position() - 1, (byte) ~record.get(record.position() - 1));
		assertThrows(SSLException.class, () -> client.unwrap(record.flip(), ByteBuffer.allocate(1 << 15)));
		// The client queued its alert when unwrap threw; the server must throw on reading it.
		SSLException e = assertThrows(SSLException.class, () -> Pump.unwrapHandshake(server, Pump.alert(client)));
		assertTrue(e.getMessage().endsWith("bad_record_mac"), e.getMessage()); // the alert is sealed: the JDK's server reads it
	}
}
