/*
 * Models each TLS handshake message as a class that reads its body from a HandshakeInStream
 * positioned after the 4-byte header and writes it through writeBody; write adds the type byte and
 * the 24-bit length. Static helpers read and write versions, session ids, unsigned big integers
 * and lists of length-prefixed vectors. Signed messages share one path: fields and alg are set
 * first, then signature() picks a Signature from the alg ids or the key type and feeds it either
 * raw data or MD5/SHA-1 digests. Finished derives 12 bytes from the master secret and the running
 * HandshakeHash.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message (RFC 5246 section 7.4): a type, a 24-bit length and the body. Readers take the
 * body from a {@link HandshakeInStream} positioned after the header.
 */
abstract class HandshakeMessage {

	/** The message type: 0 hello_request, 1 client_hello, 2 server_hello, 11 certificate, ... */
	abstract int messageType();

	/** Writes the body only. */
	abstract void writeBody(HandshakeOutStream out) throws IOException;

	/**
	 * The body goes to a scratch stream first because its 24-bit length must precede it; an empty
	 * body such as ServerHelloDone gives the four bytes 14, 0, 0, 0.
	 */
	void write(HandshakeOutStream out) throws IOException {
		HandshakeOutStream body = new HandshakeOutStream();
		writeBody(body);
		out.putInt8(messageType());
		out.putBytes24(body.toByteArray());
	}

	void send(HandshakeOutStream out) throws IOException {
		write(out);
	}

	void print(PrintStream s) {
		s.println("*** " + getClass().getSimpleName());
	}

	private static boolean tls12(ProtocolVersion v) {
		return v.number >= ProtocolVersion.TLS12.number;
	}

	private static ProtocolVersion readVersion(HandshakeInStream in) throws IOException {
		return ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
	}

	private static void putVersion(HandshakeOutStream out, ProtocolVersion v) {
		out.putInt8(v.major);
		out.putInt8(v.minor);
	}

	private static SessionId readId(HandshakeInStream in) throws IOException {
		byte[] b = in.getBytes8();
		// A session id holds 0 to 32 bytes; longer ones are rejected.
		if (b.length > 32) {
			throw new SSLProtocolException("Session ID too long");
		}
		return new SessionId(b);
	}

	private static BigInteger readInt(HandshakeInStream in) throws IOException {
		// The bytes are read as an unsigned magnitude, so a first byte with its top bit set still
		// yields a positive number.
		return new BigInteger(1, in.getBytes16());
	}

	/** Writes an unsigned 16-bit length vector. */
	private static void putInt(HandshakeOutStream out, BigInteger i) {
		byte[] b = i.toByteArray();
		// toByteArray adds a leading zero byte when the top bit is set, and the unsigned wire form
		// drops it. For example, 255 gives {0x00, 0xFF} and is written as length 1 followed by
		// 0xFF, while zero stays the single byte 0.
		int off = (b[0] == 0 && b.length > 1) ? 1 : 0;
		out.putInt16(b.length - off);
		out.write(b, off, b.length - off);
	}

	/** The {hash, signature} wire ids. */
	private static byte[] ids(SignatureAlgorithm a) {
		return new byte[] { (byte) a.getHashId(), (byte) a.getSignatureId() };
	}

	/** Splits a list of vectors with a w-byte length each. */
	private static List <byte[]> split(byte[] b, int w) throws SSLProtocolException {
		List <byte[]> l = new ArrayList <byte[]> ();
		// Each pass reads a w-byte big-endian length n and copies the n bytes after it; with b =
		// {0, 2, A, B} and w = 2 the result is the single vector {A, B}. n stays -1 when fewer
		// than w bytes remain, which, like a length running past the end, is an error.
		for (int i = 0, n; i < b.length; i += n) {
			n = -1;
			if (b.length - i >= w) {
				n = 0;
				for (int k = 0; k < w; k++) {
					n = (n << 8) | (b[i++] & 0xff);
				}
			}
			if (n < 0 || n > b.length - i) {
				throw new SSLProtocolException("Bad vector list");
			}
			l.add(Arrays.copyOfRange(b, i, i + n));
		}
		return l;
	}

	static class HelloRequest extends HandshakeMessage {
		@Override
		int messageType() {
			return 0;
		}

		@Override
		void writeBody(HandshakeOutStream out) {
		}
	}

	static final class HelloRequestMessage extends HelloRequest {
		/**
		 * Nothing is read, so any body byte stays unread, which HandshakeInStream.endMessage
		 * reports as an error.
		 */
		HelloRequestMessage(HandshakeInStream in) {
		}
	}

	static class ClientHello extends HandshakeMessage {
		ProtocolVersion version, protocolVersion;
		RandomCookie    random, clientRandom;
		SessionId       sessionId;
		CipherSuiteSet  cipherSuites;
		ExtensionList   extensions;

		ClientHello() {
		}

		ClientHello(HandshakeInStream in, int len) throws IOException {
			version = protocolVersion = readVersion(in);
			random = clientRandom = new RandomCookie(in);
			sessionId = readId(in);
			byte[] b = in.getBytes16();
			if ((b.length & 1) != 0) {
				throw new SSLProtocolException("Bad cipher suite list");
			}
			List <CipherSuite> l = new ArrayList <CipherSuite> ();
			for (int i = 0; i < b.length; i += 2) {
				// Unknown suite ids are dropped rather than rejected; the even-length check above
				// guarantees each id has two bytes.
				CipherSuite s = CipherSuite.valueOf(((b[i] & 0xff) << 8) | (b[i + 1] & 0xff));
				if (s != null) {
					l.add(s);
				}
			}
			cipherSuites = new CipherSuiteSet(l);
			b = in.getBytes8();
			int i = 0;
			// The offered compression methods must include method 0 somewhere, or the hello is
			// rejected.
			while (i < b.length && b[i] != 0) {
				i++;
			}
			if (i == b.length) {
				throw new SSLProtocolException("No null compression");
			}
			extensions = new ExtensionList(in);
		}

		CipherSuiteSet getCipherSuites() {
			return cipherSuites;
		}

		@Override
		int messageType() {
			return 1;
		}

		@Override
		void writeBody(HandshakeOutStream out) throws IOException {
			putVersion(out, version);
			random.write(out);
			out.putBytes8(sessionId.getId());
			out.putInt16(2 * cipherSuites.list().size());
			for (CipherSuite s : cipherSuites) {
				out.putInt16(s.id);
			}
			// 0x0100 is the compression vector: length 1 followed by method 0, the only method
			// written.
			out.putInt16(0x0100);
			extensions.send(out);
		}
	}

	static final class ClientHelloMessage extends ClientHello {
		ClientHelloMessage(SecureRandom r, ProtocolVersion v, SessionId id, CipherSuiteSet suites) {
			version = protocolVersion = v;
			random = clientRandom = new RandomCookie(r);
			sessionId = id != null ? id : new SessionId(new byte[0]);
			// With no suites given, the default is every known suite that supports v, followed by
			// RENEGOTIATION_SCSV.
			if (suites == null) {
				List <CipherSuite> l = new ArrayList <CipherSuite> ();
				for (CipherSuite s : CipherSuite.all()) {
					if (s.supports(v)) {
						l.add(s);
					}
				}
				l.add(CipherSuite.RENEGOTIATION_SCSV);
				suites = new CipherSuiteSet(l);
			}
			cipherSuites = suites;
			extensions = new ExtensionList();
			// Each add replaces any entry of the same type, so later addExtension calls can
			// override these defaults.
			extensions.add(EllipticCurvesExtension.DEFAULT);
			extensions.add(EcPointFormatsExtension.DEFAULT);
			if (tls12(v)) {
				extensions.add(new SignatureAlgorithmsExtension(SignatureAlgorithm.supported()));
			}
		}

		void addExtension(HelloExtension e) {
			if (e != null) {
				extensions.add(e);
			}
		}

		CipherSuiteSet getConfig() {
			return cipherSuites;
		}
	}

	static class ServerHello extends HandshakeMessage {
		ProtocolVersion protocolVersion;
		RandomCookie    serverRandom;
		SessionId       sessionId;
		CipherSuite     cipherSuite;
		byte            compressionMethod;
		ExtensionList   extensions = new ExtensionList();

		@Override
		int messageType() {
			return 2;
		}

		@Override
		void writeBody(HandshakeOutStream out) throws IOException {
			putVersion(out, protocolVersion);
			serverRandom.write(out);
			out.putBytes8(sessionId.getId());
			out.putInt16(cipherSuite.id);
			out.putInt8(compressionMethod);
			extensions.send(out);
		}
	}

	static final class ServerHelloMessage extends ServerHello {
		ProtocolVersion version;
		RandomCookie    random;
		byte            compression;

		ServerHelloMessage(HandshakeInStream in, int len) throws IOException {
			version = protocolVersion = readVersion(in);
			random = serverRandom = new RandomCookie(in);
			sessionId = readId(in);
			int id = in.getInt16();
			cipherSuite = CipherSuite.valueOf(id);
			// The suite the server picks must be both known and available here; otherwise reading
			// fails with the numeric id.
			if (cipherSuite == null || !cipherSuite.isAvailable()) {
				throw new SSLProtocolException("Bad cipher suite " + id);
			}
			compression = compressionMethod = (byte) in.getInt8();
			extensions = new ExtensionList(in);
		}
	}

	static class CertificateMessage extends HandshakeMessage {
		final X509Certificate[] certs;

		CertificateMessage(X509Certificate[] certs) {
			this.certs = certs;
		}

		CertificateMessage(HandshakeInStream in) throws IOException {
			// The body is a 24-bit vector of 24-bit vectors, each holding one DER certificate,
			// kept in the order sent.
			List <byte[]> l = split(in.getBytes24(), 3);
			certs = new X509Certificate[l.size()];
			// Any parse failure becomes a protocol error carrying the factory's message.
			try {
				CertificateFactory f = CertificateFactory.getInstance("X.509");
				for (int i = 0; i < certs.length; i++) {
					certs[i] = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(l.get(i)));
				}
			} catch (CertificateException e) {
				throw new SSLProtocolException("Bad certificate: " + e.getMessage());
			}
		}

		X509Certificate[] getCertificates() {
			return certs;
		}

		@Override
		int messageType() {
			return 11;
		}

		@Override
		void writeBody(HandshakeOutStream out) throws IOException {
			HandshakeOutStream l = new HandshakeOutStream();
			try {
				for (X509Certificate c : certs) {
					// Each certificate gets its own 24-bit length in a scratch stream, and the
					// whole list then gets the outer 24-bit length.
					l.putBytes24(c.getEncoded());
				}
			} catch (CertificateEncodingException e) {
				throw new SSLException(e);
			}
			out.putBytes24(l.toByteArray());
		}
	}

	static final class CertificateMsg extends CertificateMessage {
		CertificateMsg(X509Certificate[] certs) {
			super(certs);
		}

		CertificateMsg(HandshakeInStream in) throws IOException {
			super(in);
		}

		X509Certificate[] getCertificateChain() {
			return certs;
		}
	}

	/** A message ending with a signature: TLS 1.2 prefixes the {hash, signature} ids. */
	abstract static class Signed extends HandshakeMessage {
		/**
		 * alg is the 2-byte {hash, signature} id pair, set only for TLS 1.2 and later; sig holds
		 * the signature bytes.
		 */
		byte[] alg, sig;

		void readSig(HandshakeInStream in, ProtocolVersion v) throws IOException {
			// The version decides whether the 2 id bytes come before the 16-bit signature vector.
			if (tls12(v)) {
				alg = in.getBytes(2);
			}
			sig = in.getBytes16();
		}

		void writeSig(HandshakeOutStream out) {
			// alg is written raw with no length, matching readSig; a null sig writes nothing, so
			// unsigned params end the message.
			if (alg != null) {
				out.writeBytes(alg);
			}
			if (sig != null) {
				out.putBytes16(sig);
			}
		}

		/**
		 * A signature ready to sign or verify: with the algorithm of alg over data, or (before TLS 1.2)
		 * raw RSA over MD5||SHA-1, raw DSA or ECDSA over SHA-1, from the digests given.
		 */
		Signature signature(Key key, MessageDigest md5, MessageDigest sha, byte[] data, SecureRandom r) throws GeneralSecurityException {
			// The default name pairs NONE with the key type, so an RSA key gives NONEwithRSA and
			// an EC key gives NONEwithECDSA; in that case the data fed in is already a digest.
			String k = key.getAlgorithm(), name = "NONEwith" + (k.equals("EC") ? "ECDSA" : k);
			// When alg is set, its ids choose the algorithm instead of the key type, and unknown
			// ids fail.
			if (alg != null && (name = SignatureAlgorithmList.nameOf(alg)) == null) {
				throw new NoSuchAlgorithmException("Unsupported signature algorithm " + alg[0] + "," + alg[1]);
			}
			Signature s = Signature.getInstance(name);
			// A public key prepares verification; anything else is cast to a private key and
			// prepares signing with r.
			if (key instanceof PublicKey) {
				s.initVerify((PublicKey) key);
			} else {
				s.initSign((PrivateKey) key, r);
			}
			// With alg set, the whole data is fed in and the Signature hashes it. Otherwise an RSA
			// key gets the 36-byte MD5||SHA-1 value from finishedHash's pre-1.2 branch, which
			// ignores the null messages, and other keys get the 20-byte SHA-1 digest. Either way,
			// the digests passed in are consumed.
			s.update(alg != null ? data : k.equals("RSA") ? HandshakeHash.finishedHash(ProtocolVersion.TLS10, md5, sha, null) : sha.digest());
			return s;
		}
	}

	abstract static class ServerKeyExchange extends Signed {
		abstract void writeParams(HandshakeOutStream out);

		@Override
		int messageType() {
			return 12;
		}

		@Override
		void writeBody(HandshakeOutStream out) {
			// Params come first and the signature follows, the order readers expect.
			writeParams(out);
			writeSig(out);
		}

		/** The signature over client random, server random and params. */
		Signature signature(Key key, byte[] cr, byte[] sr, SecureRandom r) throws GeneralSecurityException {
			// The signed bytes are client random, server random, then the params as writeParams
			// encodes them from the fields, so the fields must hold the params before signing or
			// verifying.
			HandshakeOutStream d = new HandshakeOutStream();
			d.writeBytes(cr);
			d.writeBytes(sr);
			writeParams(d);
			byte[] data = d.toByteArray();
			MessageDigest md5 = HandshakeHash.digest("MD5"), sha = HandshakeHash.digest("SHA-1");
			md5.update(data);
			sha.update(data);
			return signature(key, md5, sha, data, r);
		}

		void sign(PrivateKey key, byte[] cr, byte[] sr, SecureRandom r, SignatureAlgorithm a, ProtocolVersion v) throws GeneralSecurityException {
			// alg is set before signature() runs because it picks the algorithm; before TLS 1.2 it
			// stays null and a is not consulted.
			alg = tls12(v) ? ids(a) : null;
			sig = signature(key, cr, sr, r).sign();
		}

		void verify(HandshakeInStream in, ProtocolVersion v, PublicKey key, byte[] cr, byte[] sr) throws IOException, GeneralSecurityException {
			// The stream must be positioned just after the params, where the signature begins.
			readSig(in, v);
			if (!signature(key, cr, sr, null).verify(sig)) {
				throw new SignatureException("Bad ServerKeyExchange signature");
			}
		}
	}

	/** Ephemeral RSA (export) params; signed as in TLS 1.0. */
	static class RsaServerKeyExchangeMessage extends ServerKeyExchange {
		RSAPublicKey key;

		RsaServerKeyExchangeMessage() {
		}

		RsaServerKeyExchangeMessage(HandshakeInStream in, PublicKey signer) throws IOException, GeneralSecurityException {
			key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(readInt(in), readInt(in)));
			// Ephemeral RSA params never carry the TLS 1.2 id pair, so the signature is read in
			// TLS 1.0 form.
			readSig(in, ProtocolVersion.TLS10);
		}

		boolean verifySignature(PublicKey signer, RandomCookie cr, RandomCookie sr) throws GeneralSecurityException {
			return signature(signer, cr.bytes, sr.bytes, null).verify(sig);
		}

		PublicKey getPublicKey() {
			return key;
		}

		@Override
		void writeParams(HandshakeOutStream out) {
			putInt(out, key.getModulus());
			putInt(out, key.getPublicExponent());
		}
	}

	static final class RSAServerKeyExchange extends RsaServerKeyExchangeMessage {
		RSAServerKeyExchange(PublicKey ephemeral, PrivateKey key, RandomCookie cr, RandomCookie sr, SecureRandom r) throws GeneralSecurityException {
			this.key = (RSAPublicKey) ephemeral;
			// The message is always signed in TLS 1.0 form, so the null algorithm is never turned
			// into ids.
			sign(key, cr.bytes, sr.bytes, r, null, ProtocolVersion.TLS10);
		}
	}

	static class DhServerKeyExchangeMessage extends ServerKeyExchange {
		BigInteger p, g, y;

		DhServerKeyExchangeMessage() {
		}

		/** DH_anon: no signature. */
		DhServerKeyExchangeMessage(HandshakeInStream in, ProtocolVersion v, Object params) throws IOException, GeneralSecurityException {
			p = readInt(in);
			g = readInt(in);
			y = readInt(in);
			// A prime under 1024 bits is refused before any signature is read.
			if (p.bitLength() < 1024) {
				throw new InvalidKeyException("DH group too small: " + p.bitLength());
			}
		}

		DhServerKeyExchangeMessage(HandshakeInStream in, PublicKey key, byte[] cr, byte[] sr, int len, Object protocolParams, ProtocolVersion v, Object params)
				throws IOException, GeneralSecurityException {
			// Reads p, g and y, then the signature after them, and checks it against the server's
			// key.
			this(in, v, params);
			verify(in, v, key, cr, sr);
		}

		BigInteger getP() {
			return p;
		}

		BigInteger getG() {
			return g;
		}

		BigInteger getServerPublic() {
			return y;
		}

		@Override
		void writeParams(HandshakeOutStream out) {
			putInt(out, p);
			putInt(out, g);
			putInt(out, y);
		}
	}

	static class DHServerKeyExchange extends DhServerKeyExchangeMessage {
		DHServerKeyExchange(DHKeyAgreement ka, ProtocolVersion v) {
			p = ka.getP();
			g = ka.getG();
			y = ka.getPublicValue();
		}

		DHServerKeyExchange(DHKeyAgreement ka, PrivateKey key, byte[] cr, byte[] sr, SecureRandom r, SignatureAndHashAlgorithm a, ProtocolVersion v)
				throws GeneralSecurityException {
			// The params are copied from the key agreement first, since sign() encodes them into
			// the signed data.
			this(ka, v);
			sign(key, cr, sr, r, a, v);
		}
	}

	/** A named curve (RFC 4492 5.4) and an uncompressed point; no signature when anonymous. */
	static class EcdhServerKeyExchangeMessage extends ServerKeyExchange {
		ECPublicKey key;
		int         curveId;

		EcdhServerKeyExchangeMessage() {
		}

		EcdhServerKeyExchangeMessage(HandshakeInStream in, PublicKey signer, byte[] cr, byte[] sr, Object protocolParams, ProtocolVersion v)
				throws IOException, GeneralSecurityException {
			// Only curve type 3, a named curve with a 16-bit id, is accepted.
			if (in.getInt8() != 3) {
				throw new SSLHandshakeException("Unsupported EC curve type");
			}
			curveId = in.getInt16();
			if (!EllipticCurvesExtension.isSupported(curveId)) {
				throw new SSLHandshakeException("Unsupported curve " + curveId);
			}
			key = CurveUtils.toPublicKey(in.getBytes8(), EllipticCurvesExtension.getParams(curveId));
			// A null signer means no signature follows the point.
			if (signer != null) {
				verify(in, v, signer, cr, sr);
			}
		}

		ECPublicKey getPublicKey() {
			return key;
		}

		@Override
		void writeParams(HandshakeOutStream out) {
			out.putInt8(3);
			out.putInt16(curveId);
			out.putBytes8(CurveUtils.encodePoint(key.getW(), key.getParams().getCurve()));
		}
	}

	static class ECDHServerKeyExchange extends EcdhServerKeyExchangeMessage {
		ECDHServerKeyExchange(ECDHKeyAgreement ka, PrivateKey key, byte[] cr, byte[] sr, SecureRandom r, SignatureAndHashAlgorithm a, ProtocolVersion v)
				throws GeneralSecurityException {
			// this.key is the public point field, while the key tested below is the private
			// signing key parameter; when that parameter is null the message stays unsigned.
			this.key = ka.getPublicKey();
			curveId = ka.getCurveId();
			if (key != null) {
				sign(key, cr, sr, r, a, v);
			}
		}
	}

	static class CertificateRequestMessage extends HandshakeMessage {
		byte[]                 certificateTypes;
		SignatureAlgorithmList sigAlgList;
		byte[]                 authorities;

		CertificateRequestMessage() {
		}

		CertificateRequestMessage(HandshakeInStream in, ProtocolVersion v) throws IOException {
			// The body holds the certificate types, then from TLS 1.2 a 16-bit list of {hash,
			// signature} pairs, then the authorities.
			certificateTypes = in.getBytes8();
			if (tls12(v)) {
				byte[] b = in.getBytes16();
				List <byte[]> l = new ArrayList <byte[]> ();
				// Each two bytes form one pair; the i + 1 bound stops before a lone last byte.
				for (int i = 0; i + 1 < b.length; i += 2) {
					l.add(new byte[] { b[i], b[i + 1] });
				}
				sigAlgList = new SignatureAlgorithmList(l);
			}
			// Issuer names are kept as raw bytes and only split and parsed when getIssuers is
			// called.
			authorities = in.getBytes16();
		}

		X500Principal[] getIssuers() throws IOException {
			// Each name is a 16-bit vector of DER; a malformed list or name becomes a protocol
			// error.
			List <byte[]> l = split(authorities, 2);
			X500Principal[] p = new X500Principal[l.size()];
			try {
				for (int i = 0; i < p.length; i++) {
					p[i] = new X500Principal(l.get(i));
				}
			} catch (IllegalArgumentException e) {
				throw new SSLProtocolException("Bad issuer name");
			}
			return p;
		}

		@Override
		int messageType() {
			return 13;
		}

		@Override
		void writeBody(HandshakeOutStream out) {
			out.putBytes8(certificateTypes);
			if (sigAlgList != null) {
				// The list length counts two bytes per entry, and each entry writes exactly its
				// first two bytes.
				out.putInt16(2 * sigAlgList.getEntries().size());
				for (byte[] e : sigAlgList.getEntries()) {
					out.write(e, 0, 2);
				}
			}
			out.putBytes16(authorities);
		}
	}

	static final class CertificateRequest extends CertificateRequestMessage {
		CertificateRequest(X509Certificate[] issuers, CipherSuite.KeyExchange kx, Collection <?> algs, ProtocolVersion v) {
			// The requested types are RSA, DSS and ECDSA signing certificates.
			certificateTypes = new byte[] { 1, 2, 64 };
			if (tls12(v)) {
				List <byte[]> l = new ArrayList <byte[]> ();
				for (Object a : algs) {
					l.add(ids((SignatureAlgorithm) a));
				}
				sigAlgList = new SignatureAlgorithmList(l);
			}
			HandshakeOutStream o = new HandshakeOutStream();
			for (X509Certificate c : issuers) {
				// Each issuer contributes its subject name as a 16-bit DER vector, the layout
				// getIssuers reads back.
				o.putBytes16(c.getSubjectX500Principal().getEncoded());
			}
			authorities = o.toByteArray();
		}
	}

	static class ServerHelloDone extends HandshakeMessage {
		@Override
		int messageType() {
			return 14;
		}

		@Override
		void writeBody(HandshakeOutStream out) {
		}
	}

	static final class ServerHelloDoneMessage extends ServerHelloDone {
		ServerHelloDoneMessage(HandshakeInStream in) {
		}
	}

	/** TLS 1.0 signs MD5||SHA-1 (RSA) or SHA-1 (DSA, ECDSA) of the messages; TLS 1.2 the messages with alg. */
	static class CertificateVerifyMessage extends Signed {
		CertificateVerifyMessage() {
		}

		CertificateVerifyMessage(ProtocolVersion v, HandshakeHash h, PrivateKey key, SecretKey master, SecureRandom r, SignatureAlgorithm a)
				throws GeneralSecurityException {
			alg = tls12(v) ? ids(a) : null;
			// alg is set first so signature() picks the TLS 1.2 algorithm. Clones of the running
			// digests are used so that signing does not consume the shared hash, and TLS 1.2 signs
			// the full message bytes instead.
			sig = signature(key, h.getMD5Clone(), h.getSHAClone(), h.getHashBytes(), r).sign();
		}

		@Override
		int messageType() {
			return 15;
		}

		@Override
		void writeBody(HandshakeOutStream out) {
			writeSig(out);
		}
	}

	static final class CertificateVerify extends CertificateVerifyMessage {
		CertificateVerify(HandshakeInStream in, Collection <?> algs, ProtocolVersion v) throws IOException {
			readSig(in, v);
		}

		boolean verify(ProtocolVersion v, HandshakeHash h, PublicKey key, SecretKey master) throws GeneralSecurityException {
			// Clones leave the shared hash able to keep accumulating after the check.
			return verifyDigests(v, h.getMD5Clone(), h.getSHAClone(), h.getHashBytes(), key, master);
		}

		boolean verifyDigests(ProtocolVersion v, MessageDigest md5, MessageDigest sha, byte[] messages, PublicKey key, SecretKey master)
				throws GeneralSecurityException {
			return signature(key, md5, sha, messages, null).verify(sig);
		}
	}

	static class FinishedMessage extends HandshakeMessage {
		final ProtocolVersion version;
		final byte[]          verifyData;

		FinishedMessage(ProtocolVersion v, HandshakeInStream in, CipherSuite suite) throws IOException {
			version = v;
			// verify_data is a fixed 12 bytes with no length prefix.
			verifyData = in.getBytes(12);
		}

		FinishedMessage(ProtocolVersion v, HandshakeHash h, int sender, SecretKey master, CipherSuite suite) {
			version = v;
			verifyData = verifyData(v, h, sender, master);
		}

		/** sender 1 = client, 2 = server. */
		private static byte[] verifyData(ProtocolVersion v, HandshakeHash h, int sender, SecretKey master) {
			// The PRF takes the master secret, a label chosen by sender and the version's Finished
			// hash, and yields 12 bytes; any sender other than 1 gets the server label.
			return TlsPrf.prf(v, master.getEncoded(), sender == 1 ? "client finished" : "server finished", h.finishedHash(v), 12);
		}

		boolean verify(HandshakeHash h, int sender, SecretKey master) {
			// The expected value is recomputed from the hash as it stands now and compared in time
			// that does not depend on where the bytes differ.
			return MessageDigest.isEqual(verifyData(version, h, sender, master), verifyData);
		}

		byte[] getVerifyData() {
			return verifyData;
		}

		@Override
		int messageType() {
			return 20;
		}

		@Override
		void writeBody(HandshakeOutStream out) {
			// The 12 bytes go out with no length of their own; the 24-bit message length already
			// frames them.
			out.writeBytes(verifyData);
		}
	}

	static final class Finished extends FinishedMessage {
		Finished(ProtocolVersion v, HandshakeInStream in, CipherSuite suite) throws IOException {
			super(v, in, suite);
		}

		Finished(ProtocolVersion v, HandshakeHash h, int sender, SecretKey master, CipherSuite suite) {
			super(v, h, sender, master, suite);
		}

		boolean isValid(HandshakeHash h, int sender, SecretKey master) {
			return verify(h, sender, master);
		}
	}
}
