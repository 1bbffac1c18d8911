/*
 * Runs a TLS 1.2 handshake entirely in memory between a client engine from this provider and a
 * server engine from the JDK's SunJSSE, then sends one line of application data from client to
 * server and back. Two byte buffers act as the wire, one for each direction. The main loop
 * alternates turns of the two engines until neither is still handshaking. Each turn reads the
 * peer's pending records, runs delegated tasks and writes whatever the engine has to send. Both
 * buffers stay in write mode between turns.
 */
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.JsseProvider;

/**
 * Our client engine against the JDK's own server engine, in memory: prints the protocol, the suite and one
 * line of application data echoed back. Run from the project root: java -cp target/classes example/Handshake.java
 */
public class Handshake {

	public static void main(String[] args) throws Exception {
		char[] password = "password".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// One keystore serves both sides: the server takes its key and certificate from it, and
		// the client trusts the same certificates.
		keys.load(new FileInputStream("src/test/resources/keystore.p12"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(keys);

		SSLContext ours = SSLContext.getInstance("TLSv1.2", new JsseProvider());
		// With null key managers the client has no certificate of its own, so only the server
		// authenticates.
		ours.init(null, tmf.getTrustManagers(), null);
		SSLEngine client = ours.createSSLEngine("localhost", 8443);
		client.setUseClientMode(true);

		SSLContext jdk = SSLContext.getInstance("TLSv1.2", "SunJSSE");
		jdk.init(kmf.getKeyManagers(), null, null);
		SSLEngine server = jdk.createSSLEngine();
		server.setUseClientMode(false);

		ByteBuffer toServer = ByteBuffer.allocate(1 << 16), toClient = ByteBuffer.allocate(1 << 16);
		client.beginHandshake();
		server.beginHandshake();
		// The loop continues while either engine reports any status other than NOT_HANDSHAKING or
		// FINISHED, so a pending NEED_TASK also keeps it going.
		while (busy(client) || busy(server)) {
			step(client, toClient, toServer);
			step(server, toServer, toClient);
		}
		System.out.println("protocol: " + client.getSession().getProtocol());
		System.out.println("suite:    " + client.getSession().getCipherSuite());

		client.wrap(ByteBuffer.wrap("hello over TLS".getBytes(StandardCharsets.UTF_8)), toServer);
		ByteBuffer line = ByteBuffer.allocate(1 << 15);
		// The buffer is flipped to read mode for unwrap and compacted afterwards, keeping any
		// unread bytes for later.
		toServer.flip();
		server.unwrap(toServer, line);
		toServer.compact();
		line.flip();
		server.wrap(line, toClient);
		toClient.flip();
		ByteBuffer echo = ByteBuffer.allocate(1 << 15);
		client.unwrap(toClient, echo);
		// The echo buffer is never flipped, so position() is the number of decrypted bytes.
		System.out.println("echoed:   " + new String(echo.array(), 0, echo.position(), StandardCharsets.UTF_8));
	}

	private static boolean busy(SSLEngine e) {
		HandshakeStatus hs = e.getHandshakeStatus();
		return hs != HandshakeStatus.NOT_HANDSHAKING && hs != HandshakeStatus.FINISHED;
	}

	/** One turn of an engine: read what the peer sent, run its tasks, send what it has. */
	private static void step(SSLEngine e, ByteBuffer in, ByteBuffer out) throws Exception {
		in.flip();
		while (in.hasRemaining() && e.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
			// A status other than OK, such as BUFFER_UNDERFLOW for a partial record, ends this
			// turn's reading, and the remaining bytes wait for the next turn.
			if (e.unwrap(in, ByteBuffer.allocate(1 << 15)).getStatus() != javax.net.ssl.SSLEngineResult.Status.OK) {
				break;
			}
		}
		in.compact();
		Runnable task;
		// Delegated tasks run inline on this thread before the engine is asked to write.
		while ((task = e.getDelegatedTask()) != null) {
			task.run();
		}
		while (e.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
			// Wrapping an empty source makes the engine emit only its pending handshake records.
			e.wrap(ByteBuffer.allocate(0), out);
		}
	}
}
