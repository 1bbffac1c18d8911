package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/** Named-curve lookups and uncompressed EC point encoding (X9.62, RFC 4492 5.4). */
final class CurveUtils {

	static int getCurveId(ECParameterSpec params) {
		return EllipticCurvesExtension.getCurveIndex(params);
	}

	static boolean isSupported(int curveId) {
		return EllipticCurvesExtension.isSupported(curveId);
	}

	/** A first chain curve that curveNegotiation allows: secp384r1 (24), under 1 also secp256r1 (23). */
	static boolean isValid(int curveId) {
		// Other ids, including 25, are never valid here.
		return curveId == 24 || (curveId == 23 && ProtocolRules.curveNegotiation == 1);
	}

	/** A supported curve, under certCurveCheck 2 one of 384 bits or more (ids grow with the size). */
	static boolean isStrong(int curveId) {
		// With certCurveCheck 2 only 24 and 25 pass; otherwise 23 to 25, provided the curve's
		// parameters loaded.
		return isSupported(curveId) && curveId >= (ProtocolRules.certCurveCheck == 2 ? 24 : 23);
	}

	static boolean sameCurve(int curveId, int otherId) {
		return curveId == otherId;
	}

	/** 0x04 || X || Y, each coordinate padded to the field size. */
	static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
		// Field bytes rounded up: 256 bits gives 32 and a 65-byte point; 521 bits gives 66 and 133
		// bytes.
		int n = (curve.getField().getFieldSize() + 7) / 8;
		byte[] r = new byte[1 + 2 * n];
		r[0] = 4;
		put(point.getAffineX(), r, 1, n);
		put(point.getAffineY(), r, 1 + n, n);
		return r;
	}

	private static void put(BigInteger v, byte[] r, int off, int n) {
		// toByteArray may add a sign byte, which is stripped. The value is right-aligned, and the
		// array's zeros pad the left.
		byte[] b = CryptoUtils.stripZeros(v.toByteArray());
		System.arraycopy(b, 0, r, off + n - b.length, b.length);
	}

	static ECPoint decodePoint(byte[] b, ECParameterSpec params) throws IOException {
		int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
		// Only uncompressed points of the exact length are accepted.
		if (b.length != 1 + 2 * n || b[0] != 4) {
			throw new SSLProtocolException("Not an uncompressed point of the curve");
		}
		// Coordinates are read as unsigned.
		return new ECPoint(new BigInteger(1, Arrays.copyOfRange(b, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(b, 1 + n, b.length)));
	}

	static ECPublicKey toPublicKey(byte[] point, ECParameterSpec params) throws IOException {
		return (ECPublicKey) CryptoUtils.publicKey("EC", new ECPublicKeySpec(decodePoint(point, params), params));
	}
}
