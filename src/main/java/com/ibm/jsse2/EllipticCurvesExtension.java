/*
 * Maps the named-curve ids 23 to 25 to curve names and parameters, and writes a list of ids into a
 * hello. The parameters are resolved once at class load. A curve counts as supported only when
 * that lookup succeeded. getCurveIndex maps curve parameters back to an id.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/** The elliptic_curves extension (RFC 4492 5.1.1) and the named curves supported: 23, 24, 25. */
final class EllipticCurvesExtension extends HelloExtension {

	private static final String[]          NAMES  = { "secp256r1", "secp384r1", "secp521r1" };
	private static final ECParameterSpec[] PARAMS = new ECParameterSpec[NAMES.length];

	static {
		// Index i corresponds to curve id 23+i, so 24 maps to secp384r1.
		for (int i = 0; i < NAMES.length; i++) {
			try {
				AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
				p.init(new ECGenParameterSpec(NAMES[i]));
				// If the installed providers lack a curve, its entry stays null, and isSupported
				// then reports false for that id.
				PARAMS[i] = p.getParameterSpec(ECParameterSpec.class);
			} catch (Exception e) {
				// the curve stays unsupported
			}
		}
	}

	static final EllipticCurvesExtension DEFAULT = new EllipticCurvesExtension(new int[] { 23, 24, 25 });

	private final int[] ids;

	EllipticCurvesExtension(int[] ids) {
		super(ExtensionType.ELLIPTIC_CURVES);
		this.ids = ids;
	}

	int[] curveIds() {
		// Returns a copy, so callers cannot change this extension's list.
		return ids.clone();
	}

	boolean contains(int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	@Override
	void writeData(HandshakeOutStream out) {
		// Writes the list's byte length first; three ids give 6.
		out.putInt16(2 * ids.length);
		for (int i : ids) {
			out.putInt16(i);
		}
	}

	static boolean isSupported(int id) {
		return getParams(id) != null;
	}

	static String getCurveName(int id) {
		// Ids outside 23 to 25 yield null, so they are never supported.
		return id >= 23 && id < 23 + NAMES.length ? NAMES[id - 23] : null;
	}

	static ECParameterSpec getParams(int id) {
		return id >= 23 && id < 23 + NAMES.length ? PARAMS[id - 23] : null;
	}

	/** The id of the supported named curve with these parameters, or -1. */
	static int getCurveIndex(ECParameterSpec s) {
		for (int id = 23; id < 23 + NAMES.length; id++) {
			ECParameterSpec p = getParams(id);
			// Parameters are matched field by field (order, cofactor, generator and curve), not by
			// object identity.
			if (p != null && p.getOrder().equals(s.getOrder()) && p.getCofactor() == s.getCofactor() && p.getGenerator().equals(s.getGenerator())
					&& p.getCurve().equals(s.getCurve())) {
				return id;
			}
		}
		// A curve with no matching entry returns -1, which fails isSupported.
		return -1;
	}
}
