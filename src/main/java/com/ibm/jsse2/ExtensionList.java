/*
 * Parses the optional extensions block at the end of a hello into an ordered list with one entry
 * per type, and writes such a list back out. The reading constructor walks the block by counting
 * the bytes left in the message: each entry must consume exactly its declared length, and no type
 * may appear twice. Outgoing lists are built with add, and send omits the block entirely when the
 * list is empty.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** The extensions block that may end a hello: a 16-bit vector of (type, 16-bit vector data). */
final class ExtensionList {

	private final List <ExtensionEntry> entries = new ArrayList <ExtensionEntry> ();

	ExtensionList() {
	}

	ExtensionList(HandshakeInStream in) throws IOException {
		// A hello with no bytes left after its fixed fields has no extensions block, so the list
		// stays empty.
		if (in.available() == 0) {
			return;
		}
		// end is the count of bytes that will remain once the block is consumed. With 10 bytes
		// left, the 2-byte length leaves 8; if that length is 8, end is 0.
		int len = in.getInt16(), end = in.available() - len;
		if (end < 0) {
			throw new SSLProtocolException("Bad extensions length");
		}
		while (in.available() > end) {
			ExtensionType type = ExtensionType.valueOf(in.getInt16());
			len = in.getInt16();
			// stop is where this entry's data must end, and it may not lie past the end of the
			// block.
			int stop = in.available() - len;
			if (stop < end) {
				throw new SSLProtocolException("Bad length of extension " + type);
			}
			HelloExtension e;
			if (type == ExtensionType.RENEGOTIATION_INFO) {
				e = new RenegotiationInfoExtension(in.getBytes8(), null);
			} else if (type == ExtensionType.ELLIPTIC_CURVES) {
				e = new EllipticCurvesExtension(ints16(in));
			} else if (type == ExtensionType.EC_POINT_FORMATS) {
				e = new EcPointFormatsExtension(in.getBytes8());
			} else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
				List <SignatureAlgorithm> algs = new ArrayList <SignatureAlgorithm> ();
				for (int v : ints16(in)) {
					SignatureAlgorithm a = SignatureAlgorithm.valueOf(v >> 8, v & 0xff);
					if (a != null) {
						algs.add(a);
					}
				}
				e = new SignatureAlgorithmsExtension(algs);
			} else if (type == ExtensionType.SESSION_TICKET) {
				e = new SessionTicketExtension(in.getBytes(len));
			} else {
				e = new UnknownExtension(type, in.getBytes(len));
			}
			// Known types are decoded by their own layout, so this check catches an inner length
			// that disagrees with the entry length.
			if (in.available() != stop || get(type) != null) {
				throw new SSLProtocolException("Bad or repeated extension " + type);
			}
			entries.add(e);
		}
		if (in.available() != end) {
			throw new SSLProtocolException("Bad extensions length");
		}
	}

	/** A 16-bit length vector of 16-bit values. */
	private static int[] ints16(HandshakeInStream in) throws IOException {
		int n = in.getInt16();
		if ((n & 1) != 0) {
			throw new SSLProtocolException("Odd length of a list of 16-bit values");
		}
		int[] r = new int[n / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = in.getInt16();
		}
		return r;
	}

	List <ExtensionEntry> getEntries() {
		return entries;
	}

	HelloExtension get(ExtensionType type) {
		for (ExtensionEntry e : entries) {
			// Matching by id lets a type object made for an unknown id still find an entry with
			// the same id.
			if (e.type.id == type.id) {
				return (HelloExtension) e;
			}
		}
		return null;
	}

	/** Adds an extension, replacing the one of the same type. */
	void add(HelloExtension ext) {
		// Removing null when no entry matches leaves the list unchanged, and a replaced entry
		// moves to the end.
		entries.remove(get(ext.type));
		entries.add(ext);
	}

	void send(HandshakeOutStream out) {
		if (entries.isEmpty()) {
			return;
		}
		HandshakeOutStream block = new HandshakeOutStream();
		for (ExtensionEntry e : entries) {
			e.send(block);
		}
		out.putBytes16(block.toByteArray());
	}
}
