package com.ibm.jsse2;

import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_TASK;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_WRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/** Test helper: drives two SSLEngines against each other through memory buffers. */
final class Pump {
    /**
     * Bounds the handshake and wrap loops, so a stuck engine fails the test instead of hanging it.
     */
    private static final int MAX_ROUNDS = 200;
    /**
     * Zero-length and shared: nothing ever writes into it or consumes bytes from it.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private Pump() {
    }

    /** Runs both handshakes until both engines are done and no bytes are in flight; returns the server's bytes. */
    static ByteBuffer handshake(SSLEngine client, SSLEngine server) throws Exception {
        client.beginHandshake();
        server.beginHandshake();
        return pump(client, server);
    }

    /** Moves the engines' handshake bytes both ways until both are done and no bytes are in flight; returns the server's bytes. */
    static ByteBuffer pump(SSLEngine client, SSLEngine server) throws Exception {
        ByteBuffer toServer = EMPTY; // read mode: bytes sent by client, not yet read by server
        ByteBuffer toClient = EMPTY;
        ByteBuffer sent = EMPTY;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Each round the client reads the server's last flight, then writes; the server reads,
            // then writes. Unread bytes stay ahead of the next concat.
            unwrapHandshake(client, toClient);
            toServer = concat(toServer, wrapHandshake(client));
            unwrapHandshake(server, toServer);
            ByteBuffer flight = wrapHandshake(server);
            // A duplicate, so concat consuming it for sent leaves flight's bytes for toClient.
            sent = concat(sent, flight.duplicate());
            toClient = concat(toClient, flight);
            // Done only when both engines are finished and nothing is left unread, so a final
            // Finished in flight is still delivered.
            if (client.getHandshakeStatus() == NOT_HANDSHAKING
                    && server.getHandshakeStatus() == NOT_HANDSHAKING
                    && !toServer.hasRemaining() && !toClient.hasRemaining()) {
                return sent;
            }
        }
        throw new SSLException("handshake not finished after " + MAX_ROUNDS + " rounds: client "
                + client.getHandshakeStatus() + ", server " + server.getHandshakeStatus());
    }

    /** Sends text as application data from one engine to the other; returns what arrived. */
    static String exchange(SSLEngine from, SSLEngine to, String text) throws Exception {
        ByteBuffer src = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        ByteBuffer net = ByteBuffer.allocate(from.getSession().getPacketBufferSize());
        for (int i = 0; src.hasRemaining(); i++) {
            if (i == MAX_ROUNDS) {
                throw new SSLException("wrap makes no progress");
            }
            // Regrows the buffer when a wrap may not fit, keeping the bytes already written.
            net = ensureRoom(net, from.getSession().getPacketBufferSize());
            check(from.wrap(src, net));
        }
        net.flip();
        ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
        while (net.hasRemaining()) {
            app = ensureRoom(app, to.getSession().getApplicationBufferSize());
            check(to.unwrap(net, app));
        }
        app.flip();
        return StandardCharsets.UTF_8.decode(app).toString();
    }

    /** Wraps handshake data while the engine asks for it; returns the bytes in read mode. */
    static ByteBuffer wrapHandshake(SSLEngine engine) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        runTasks(engine);
        // NEED_WRAP can remain after one wrap, as a flight may take several records.
        while (engine.getHandshakeStatus() == NEED_WRAP) {
            out = ensureRoom(out, engine.getSession().getPacketBufferSize());
            check(engine.wrap(EMPTY, out));
            runTasks(engine);
        }
        return out.flip();
    }

    /** Unwraps received bytes while there are any and the engine does not need to wrap. */
    static void unwrapHandshake(SSLEngine engine, ByteBuffer in) throws Exception {
        ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        runTasks(engine);
        // Stops when the engine must wrap first, leaving the rest of in for a later call.
        while (in.hasRemaining() && engine.getHandshakeStatus() != NEED_WRAP) {
            SSLEngineResult r = engine.unwrap(in, app);
            if (r.getStatus() == Status.BUFFER_UNDERFLOW) {
                return; // incomplete record: wait for more bytes
            }
            check(r);
            runTasks(engine);
        }
    }

    /** Wraps the alert that an engine queued when it failed; returns it in read mode. */
    static ByteBuffer alert(SSLEngine engine) throws SSLException {
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // The result is not checked: a failed engine may report CLOSED while still handing out its
        // alert.
        engine.wrap(EMPTY, out);
        return out.flip();
    }

    private static void runTasks(SSLEngine engine) {
        Runnable task;
        // getDelegatedTask may return null, which ends the loop even while the status is
        // NEED_TASK.
        while (engine.getHandshakeStatus() == NEED_TASK
                && (task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private static void check(SSLEngineResult r) throws SSLException {
        if (r.getStatus() != Status.OK) {
            throw new SSLException("unexpected result: " + r);
        }
    }

    /** Returns buf, or a larger copy of it (write mode) if fewer than room bytes are free. */
    private static ByteBuffer ensureRoom(ByteBuffer buf, int room) {
        if (buf.remaining() >= room) {
            return buf;
        }
        // Example: position 100, room 16709 gives a 16809-byte buffer holding the 100 bytes,
        // positioned after them.
        return ByteBuffer.allocate(buf.position() + room).put(buf.flip());
    }

    /** Concatenates the remaining bytes of a and b (read mode) into a new read-mode buffer. */
    private static ByteBuffer concat(ByteBuffer a, ByteBuffer b) {
        // Consumes both sources: a caller that still needs b passes a duplicate.
        return ByteBuffer.allocate(a.remaining() + b.remaining()).put(a).put(b).flip();
    }
}
