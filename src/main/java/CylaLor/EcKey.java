/*
 * Holds one elliptic-curve key in one of two shapes, selected by the integer curveId. Ids 3 to 6
 * (Ed25519, Ed448, X25519, X448) keep fixed-length encoded publicKeyBytes and privateKeyBytes,
 * while every other id keeps an affine point in pointX and pointY plus a privateScalar. Static
 * tables translate curveId to and from OIDs, names, field byte lengths and the algorithm code that
 * EcCurveParams.forCode takes. Keys arrive through generate, parseCngBlob or direct field
 * assignment, and curveId must be set first because nearly every instance method branches on it.
 * getCurveParams caches the curve parameters and reloads them whenever the cached code no longer
 * matches curveId.
 */
package CylaLor;

public class EcKey
{
	/**
	 * X25519 input point for encodeX25519Public: the u-coordinate 9 written as 32 little-endian
	 * bytes.
	 */
	private static final byte[] x25519BasePoint = { 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * X448 input point for encodeX448Public: the u-coordinate 5 written as 56 little-endian bytes.
	 */
	private static final byte[] x448BasePoint = { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Private scalar for the point-based curves only. Ids 3 to 6 keep their private key in
	 * privateKeyBytes instead, and hasPrivateKey looks only at the field that matches the id.
	 */
	public byte[] privateScalar = null;
	/**
	 * Affine public coordinates for the point-based curves. hasPublicKey needs both pointX and
	 * pointY to be non-empty.
	 */
	public byte[] pointX = null;
	public byte[] pointY = null;
	/**
	 * Cache filled lazily by getCurveParams. Code should read it through that method, which
	 * replaces it when curveId has changed since it was loaded.
	 */
	public EcCurveParams curveParams = null;
	/**
	 * Encoded public key for ids 3 to 6. derivePublicKey and generateEdwardsKey size it to
	 * getFieldSize(): 32 bytes for the 25519 ids, 57 for Ed448 and 56 for X448.
	 */
	public byte[] publicKeyBytes = null;
	public byte[] privateKeyBytes = null;
	// Curve id, see curveIdToName for the mapping
	public int curveId = 0;
	
	/**
	 * curveParams is shared with src by reference. Private material is taken only when copyPrivate
	 * is true; otherwise both private fields are set to null, so a public-only copy keeps no
	 * private data this instance held before.
	 */
	public void copyFrom(EcKey src, boolean copyPrivate) {
		curveId = src.curveId;
		curveParams = src.curveParams;
		if (src.publicKeyBytes != null) {
			publicKeyBytes = Base64Codec.copy(src.publicKeyBytes);
		} else {
			publicKeyBytes = null;
		}
		if (src.pointX != null) {
			pointX = Base64Codec.copy(src.pointX);
		} else {
			pointX = null;
		}
		if (src.pointY != null) {
			pointY = Base64Codec.copy(src.pointY);
		} else {
			pointY = null;
		}
		if (copyPrivate && src.privateScalar != null) {
			privateScalar = Base64Codec.copy(src.privateScalar);
		} else {
			privateScalar = null;
		}
		if (copyPrivate && src.privateKeyBytes != null) {
			privateKeyBytes = Base64Codec.copy(src.privateKeyBytes);
		} else {
			privateKeyBytes = null;
		}
	}
	
	/**
	 * Resets curveId to 0. The tables map 0 to secp256r1, so a cleared key reads as that curve
	 * rather than as unknown; only -1 counts as unknown in isValid.
	 */
	public void clear() {
		privateScalar = null;
		pointX = null;
		pointY = null;
		publicKeyBytes = null;
		privateKeyBytes = null;
		curveParams = null;
		curveId = 0;
	}
	
	/**
	 * Returns the stored array itself from whichever private field fits the curve shape. It is
	 * null when that field was never set.
	 */
	public byte[] getPrivateKey() {
		if (isEdwardsOrMontgomery()) {
			return privateKeyBytes;
		} else {
			return privateScalar;
		}
	}
	
	/**
	 * X25519 and Ed25519 both map to code 3, and X448 and Ed448 both map to code 4, so each pair
	 * loads the same EcCurveParams.
	 */
	public int getAlgorithmId()	{
		return mapCurveToCode(curveId);
	}
	
	/**
	 * Ids 3 to 6 count as having a public key when publicKeyBytes is non-empty. All other ids need
	 * both coordinates; a key with a scalar but no point reports false here.
	 */
	public boolean hasPublicKey() {
		if (isCurve25519() || isCurve448()) {
			return publicKeyBytes != null && publicKeyBytes.length > 0;
		}
		else {
			return (pointX != null && pointY != null && pointX.length > 0 && pointY.length > 0);
		}
	}
	
	public boolean hasPrivateKey() {
		if (isCurve25519() || isCurve448()) {
			return privateKeyBytes != null && privateKeyBytes.length > 0;
		}
		else {
			return (privateScalar != null && privateScalar.length > 0);
		}
	}
	
	/**
	 * Reloads only on a mismatch. For example, after curveId changes from 0 to 1 the cached code 0
	 * differs from 1, so forCode(1) replaces it. An unknown curveId asks forCode for code -1.
	 */
	public EcCurveParams getCurveParams() {
		int algId = getAlgorithmId();
		if (curveParams == null || curveParams.getCode() != algId) {
			curveParams = EcCurveParams.forCode(algId);
		}
		return curveParams;
	}
	
	public int getFieldSize() {
		return getFieldByteLength(curveId);
	}
	
	/**
	 * Pads or trims both coordinates to the curve's coordinate length and writes the fitted arrays
	 * back into pointX and pointY before encoding, so the key itself ends up normalized. Any
	 * failure is rethrown as CryptoException.
	 */
	public byte[] computeSecret(boolean withY) {
		try {
			
			EcCurveParams ecp = getCurveParams();
			int len = ecp.getCoordinateLength();
			pointX = fitToLength(pointX, len);
			pointY = fitToLength(pointY, len);
			return EcCurveParams.encodePoint(pointX, pointY, ecp, withY, false);
		} catch (Exception x) {
			throw new CryptoException(x);
		}
	}
	
	public void decodePoint(byte[] pt) {
		decodePoint(pt, 0, pt.length);
	}
	
	/**
	 * The output arrays are presized to the coordinate length and passed as one-element holders,
	 * so EcCurveParams.decodePoint can fill or replace them. pointX and pointY change only if
	 * decoding returns without an exception.
	 */
	public void decodePoint(byte[] pt, int pos, int len) {
		EcCurveParams curve = getCurveParams();

		if (curve == null) {
			throw new CryptoException("Unsupported curve.");
		}
		int coordLen = curve.getCoordinateLength();
		byte[][] arrXOut = new byte[1][];
		byte[][] arrYOut = new byte[1][];
		arrXOut[0] = new byte[coordLen];
		arrYOut[0] = new byte[coordLen];
		try {
			EcCurveParams.decodePoint(pt, pos, len, curve, arrXOut, arrYOut);
			pointX = arrXOut[0];
			pointY = arrYOut[0];
		} catch (Exception x) {
			throw new CryptoException(x);
		}
	}
	
	/**
	 * An OID missing from the table sets curveId to -1, which isValid then rejects. A null oid
	 * throws NullPointerException from oid.equals.
	 */
	public void setCurveOid(String oid) {
		curveId = oidToCurveId(oid);
	}
	
	public String getCurveOid() {
		return curveIdToOid(curveId);
	}
	
	/**
	 * Overwrites curveId, the coordinates and, for private blobs, privateScalar. curveParams is
	 * left alone, and getCurveParams later replaces it if the code no longer matches.
	 */
	public void loadCngKey(byte[] data) {
		parseCngBlob(data, this);
	}
	
	public byte[] exportKey(boolean includePrivate, boolean includeFullPublic) {
		return exportEncoded(this, includePrivate, includeFullPublic);
	}

	/**
	 * The checks run in order: own private key, then the peer's public key, then a matching
	 * curveId. Each failure throws BigIntegerException with its own message.
	 */
	public void validateAgreement(EcKey otherPublicKey) throws BigIntegerException {
		if (!hasPrivateKey()) {
			throw new BigIntegerException("Cannot compute agreement without a private key.");
		}
		if (otherPublicKey == null || !otherPublicKey.hasPublicKey()) {
			throw new BigIntegerException("ECDH public key not set.");
		}
		if (curveId != otherPublicKey.curveId) {
			throw new BigIntegerException("This operation must be performed with the same curve.");
		}
	}
	
	/**
	 * Acts only when a private key is present and no public key exists yet. An existing public key
	 * is never recomputed or checked here. Ids 3 to 6 fill a new publicKeyBytes; the others
	 * recompute pointX and pointY through derivePublicPoint.
	 */
	public void derivePublicKey() {
		if (hasPrivateKey() && !hasPublicKey()) {
			try {
				if (isCurve25519() || isCurve448()) {
					publicKeyBytes = new byte[getFieldSize()];
					if (isEd25519()) {
						encodeEd25519Public(privateKeyBytes, publicKeyBytes);
					} else if (isEd448()) {
						encodeEd448Public(privateKeyBytes, publicKeyBytes);
					} else if (isX25519()) {
						encodeX25519Public(privateKeyBytes, publicKeyBytes);
					} else if (isX448()) {
						encodeX448Public(privateKeyBytes, publicKeyBytes);
					}
				} else {
					derivePublicPoint(this);
				}
			} catch (BigIntegerException e) {
				throw new CryptoException(e);
			}
		}
	}
	
	public boolean isX25519() {
		return curveId == 5;
	}
	
	public boolean isX448() {
		return curveId == 6;
	}
	
	public boolean isEd448() {
		return curveId == 4;
	}
	
	public boolean isEd25519() {
		return curveId == 3;
	}
	
	public boolean isEdwards() {
		return isEd25519() || isEd448();
	}
	
	public boolean isCurve25519() {
		return curveId == 3 || curveId == 5;
	}
	
	public boolean isCurve448() {
		return curveId == 4 || curveId == 6;
	}
	
	/**
	 * Covers ids 0 to 2 and the four Koblitz ids 7 to 10.
	 */
	public boolean isSecpCurve() {
		return ((curveId == 0 || curveId == 1 || curveId == 2) ||
					(curveId == 10 || curveId == 9 || curveId == 8 || curveId == 7));
	}
	
	/**
	 * Ids 11 to 17 are the r1 variants and 18 to 24 the t1 variants.
	 */
	public boolean isBrainpoolCurve() {
		return curveId >= 11 && curveId <= 24;
	}
	
	public boolean isEdwardsOrMontgomery() {
		return isCurve25519() || isCurve448();
	}
	
	/**
	 * An id of -1, which comes from an unknown name or OID, is rejected before any parsing. Any
	 * exception during checking yields false instead of propagating. Without fullValidation only
	 * presence, and for ids 3 to 6 lengths, are checked.
	 */
	public boolean isValid(boolean fullValidation) {
		if (curveId == -1) {
			return false;
		}
		try {
			if (isCurve25519() || isCurve448()) {
				return verifyEncodedKey(this, fullValidation);
			} else {
				return verifyPublicKey(this, fullValidation);
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Shorter input gets leading zeros: {1,2} with len 4 becomes {0,0,1,2}. Longer input loses
	 * leading zero bytes only while it is still too long: {0,0,5} with len 2 becomes {0,5}. A
	 * longer value with a non-zero first byte, such as {1,2,3} with len 2, comes back unchanged at
	 * length 3. Null and exact-length input are returned as given.
	 */
	public static byte[] fitToLength(byte[] value, int len) {
		if (value != null && value.length != len) {
			if (value.length < len) {
				ByteArrayBuilder bwNew = new ByteArrayBuilder();
				while (bwNew.length() + value.length < len) {
					bwNew.append((byte)0);
				}
				bwNew.append(value);
				return bwNew.toByteArray();
			} else {
				byte[] bResult = value;
				while (bResult.length > 0 && bResult[0] == 0 && bResult.length > len) {
					bResult = CryptoUtil.dropFirstByte(bResult);
				}
				return bResult;
			}
		}
		return value;
	}
	
	/**
	 * Brainpool r1 ids 11 to 17 map to the even codes 64 to 76, and t1 ids 18 to 24 to the odd
	 * codes 65 to 77; for example id 14 gives 70. Koblitz ids 8, 9 and 10 map to 10, 12 and 14.
	 * Unknown ids give -1.
	 */
	public static int mapCurveToCode(int curveId) {
		switch (curveId) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 11:
			return 64;
		case 12:
			return 66;
		case 13:
			return 68;
		case 14:
			return 70;
		case 15:
			return 72;
		case 16:
			return 74;
		case 17:
			return 76;
		case 18:
			return 65;
		case 19:
			return 67;
		case 20:
			return 69;
		case 21:
			return 71;
		case 22:
			return 73;
		case 23:
			return 75;
		case 24:
			return 77;
		case 3:
			return 3;
		case 5:
			return 3;
		case 4:
			return 4;
		case 6:
			return 4;
		case 7:
			return 7;
		case 8:
			return 10;
		case 9:
			return 12;
		case 10:
			return 14;
		default:
			return -1;
		}
	}
	
	/**
	 * Inverse of mapCurveToCode for every code that a single curve id produces. Codes 3 and 4,
	 * each reached from two ids, have no entry and return -1, as does any other unlisted code.
	 */
	public static int mapCodeToCurve(int algId) {
		switch (algId) {
		case 64:
			return 11;
		case 66:
			return 12;
		case 68:
			return 13;
		case 70:
			return 14;
		case 72:
			return 15;
		case 74:
			return 16;
		case 76:
			return 17;
		case 65:
			return 18;
		case 67:
			return 19;
		case 69:
			return 20;
		case 71:
			return 21;
		case 73:
			return 22;
		case 75:
			return 23;
		case 77:
			return 24;
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 7:
			return 7;
		case 10:
			return 8;
		case 12:
			return 9;
		case 14:
			return 10;
		default:
			return -1;
		}
	}
	
	/**
	 * Matching is exact and case-sensitive. In the Brainpool arc the odd final numbers 1, 3, ...
	 * 13 map to ids 11 to 17 and the even ones 2 to 14 map to ids 18 to 24.
	 */
	public static int oidToCurveId(String oid) {
		if (oid.equals("1.2.840.10045.3.1.7")) {
			return 0;
		} else if (oid.equals("1.3.132.0.34")) {
			return 1;
		} else if (oid.equals("1.3.132.0.35")) {
			return 2;
		} else if (oid.equals("1.3.101.112")) {
			return 3;
		} else if (oid.equals("1.3.101.113")) {
			return 4;
		} else if (oid.equals("1.3.101.110")) {
			return 5;
		} else if (oid.equals("1.3.101.111")) {
			return 6;
		} else if (oid.equals("1.3.132.0.10")) {
			return 10;
		} else if (oid.equals("1.3.132.0.32")) {
			return 9;
		} else if (oid.equals("1.3.132.0.31")) {
			return 8;
		} else if (oid.equals("1.3.132.0.9")) {
			return 7;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.1")) {
			return 11;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.2")) {
			return 18;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.3")) {
			return 12;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.4")) {
			return 19;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.5")) {
			return 13;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.6")) {
			return 20;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.7")) {
			return 14;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.8")) {
			return 21;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.9")) {
			return 15;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.10")) {
			return 22;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.11")) {
			return 16;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.12")) {
			return 23;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.13")) {
			return 17;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.14")) {
			return 24;
		} else {
			return -1;
		}
	}
	
	/**
	 * Inverse of oidToCurveId. Unknown ids, including -1, return an empty string rather than null.
	 */
	public static String curveIdToOid(int curveId) {
		switch (curveId) {
		case 11:
			return "1.3.36.3.3.2.8.1.1.1";
		case 18:
			return "1.3.36.3.3.2.8.1.1.2";
		case 12:
			return "1.3.36.3.3.2.8.1.1.3";
		case 19:
			return "1.3.36.3.3.2.8.1.1.4";
		case 13:
			return "1.3.36.3.3.2.8.1.1.5";
		case 20:
			return "1.3.36.3.3.2.8.1.1.6";
		case 14:
			return "1.3.36.3.3.2.8.1.1.7";
		case 21:
			return "1.3.36.3.3.2.8.1.1.8";
		case 15:
			return "1.3.36.3.3.2.8.1.1.9";
		case 22:
			return "1.3.36.3.3.2.8.1.1.10";
		case 16:
			return "1.3.36.3.3.2.8.1.1.11";
		case 23:
			return "1.3.36.3.3.2.8.1.1.12";
		case 17:
			return "1.3.36.3.3.2.8.1.1.13";
		case 24:
			return "1.3.36.3.3.2.8.1.1.14";
		case 3:
			return "1.3.101.112";
		case 5:
			return "1.3.101.110";
		case 4:
			return "1.3.101.113";
		case 6:
			return "1.3.101.111";
		case 0:
			return "1.2.840.10045.3.1.7";
		case 1:
			return "1.3.132.0.34";
		case 2:
			return "1.3.132.0.35";
		case 10:
			return "1.3.132.0.10";
		case 9:
			return "1.3.132.0.32";
		case 8:
			return "1.3.132.0.31";
		case 7:
			return "1.3.132.0.9";
		default:
			return "";
		}
	}
	
	/**
	 * Returns lowercase names that nameToCurveId accepts back case-insensitively. Unknown ids
	 * return an empty string.
	 */
	public static String curveIdToName(int curveId) {
		switch (curveId) {
		case 11:
			return "brainpoolp160r1";
		case 18:
			return "brainpoolp160t1";
		case 12:
			return "brainpoolp192r1";
		case 19:
			return "brainpoolp192t1";
		case 13:
			return "brainpoolp224r1";
		case 20:
			return "brainpoolp224t1";
		case 14:
			return "brainpoolp256r1";
		case 21:
			return "brainpoolp256t1";
		case 15:
			return "brainpoolp320r1";
		case 22:
			return "brainpoolp320t1";
		case 16:
			return "brainpoolp384r1";
		case 23:
			return "brainpoolp384t1";
		case 17:
			return "brainpoolp512r1";
		case 24:
			return "brainpoolp512t1";
		case 3:
			return "ed25519";
		case 5:
			return "x25519";
		case 4:
			return "ed448";
		case 6:
			return "x448";
		case 0:
			return "secp256r1";
		case 1:
			return "secp384r1";
		case 2:
			return "secp521r1";
		case 10:
			return "secp256k1";
		case 9:
			return "secp224k1";
		case 8:
			return "secp192k1";
		case 7:
			 return "secp160k1";
		default:
			return "";
		}
	}
	
	/**
	 * Besides the names from curveIdToName, also accepts nistp256, nistp384 and nistp521 as
	 * aliases for ids 0 to 2. Null or unmatched names return -1.
	 */
	public static int nameToCurveId(String name) {
		int id = -1;
		if (name != null) {
			if (name.equalsIgnoreCase("secp256r1") || name.equalsIgnoreCase("nistp256")) {
				id = 0;
			} else if (name.equalsIgnoreCase("secp384r1") || name.equalsIgnoreCase("nistp384")) {
				id = 1;
			} else if (name.equalsIgnoreCase("secp521r1") || name.equalsIgnoreCase("nistp521")) {
				id = 2;
			} else if (name.equalsIgnoreCase("ed25519")) {
				id = 3;
			} else if (name.equalsIgnoreCase("ed448")) {
				id = 4;
			} else if (name.equalsIgnoreCase("x25519")) {
				id = 5;
			} else if (name.equalsIgnoreCase("x448")) {
				id = 6;
			} else if (name.equalsIgnoreCase("secp256k1")) {
				id = 10;
			} else if (name.equalsIgnoreCase("secp224k1")) {
				id = 9;
			} else if (name.equalsIgnoreCase("secp192k1")) {
				id = 8;
			} else if (name.equalsIgnoreCase("secp160k1")) {
				id = 7;
			} else if (name.equalsIgnoreCase("brainpoolp160r1")) {
				id = 11;
			} else if (name.equalsIgnoreCase("brainpoolp192r1")) {
				id = 12;
			} else if (name.equalsIgnoreCase("brainpoolp224r1")) {
				id = 13;
			} else if (name.equalsIgnoreCase("brainpoolp256r1")) {
				id = 14;
			} else if (name.equalsIgnoreCase("brainpoolp320r1")) {
				id = 15;
			} else if (name.equalsIgnoreCase("brainpoolp384r1")) {
				id = 16;
			} else if (name.equalsIgnoreCase("brainpoolp512r1")) {
				id = 17;
			} else if (name.equalsIgnoreCase("brainpoolp160t1")) {
				id = 18;
			} else if (name.equalsIgnoreCase("brainpoolp192t1")) {
				id = 19;
			} else if (name.equalsIgnoreCase("brainpoolp224t1")) {
				id = 20;
			} else if (name.equalsIgnoreCase("brainpoolp256t1")) {
				id = 21;
			} else if (name.equalsIgnoreCase("brainpoolp320t1")) {
				id = 22;
			} else if (name.equalsIgnoreCase("brainpoolp384t1")) {
				id = 23;
			} else if (name.equalsIgnoreCase("brainpoolp512t1")) {
				id = 24;
			}
		}
		return id;
	}
	
	/**
	 * Paired r1 and t1 ids share a size. The four 25519/448 ids return encoded key lengths, so
	 * Ed448 gives 57 and X448 gives 56. Unknown ids return -1.
	 */
	public static int getFieldByteLength(int curveId) {
		if (curveId == 0) {
			return 32;
		} else if (curveId == 1) {
			return 48;
		} else if (curveId == 2) {
			return 66;
		} else if (curveId == 3) {
			return 32;
		} else if (curveId == 4) {
			return 57;
		} else if (curveId == 5) {
			return 32;
		} else if (curveId == 6) {
			return 56;
		} else if (curveId == 10) {
			return 32;
		} else if (curveId == 9) {
			return 28;
		} else if (curveId == 8) {
			return 24;
		} else if (curveId == 7) {
			return 20;
		} else if (curveId == 11 || curveId == 18) {
			return 20;
		} else if (curveId == 12 || curveId == 19) {
			return 24;
		} else if (curveId == 13 || curveId == 20) {
			return 28;
		} else if (curveId == 14 || curveId == 21) {
			return 32;
		} else if (curveId == 15 || curveId == 22) {
			return 40;
		} else if (curveId == 16 || curveId == 23) {
			return 48;
		} else if (curveId == 17 || curveId == 24) {
			return 64;
		} else {
			return -1;
		}
	}
	
	/**
	 * Id 2 is special-cased to 521, because 66 bytes times 8 would give 528. Every other id is
	 * bytes times 8, so an unknown id yields -8.
	 */
	public static int getFieldBitLength(int curveId) {
		if (curveId == 2) {
			return 521;
		} else {
			return getFieldByteLength(curveId)*8;
		}
	}
	
	// ========================= GENERATE EC KEYS (GENERATE METHODS) =============================
	
	public static EcKey generate(int curveId) throws BigIntegerException {
		// Only ids 3 to 6 take the encoded-key path. Every other value, including an unknown id,
		// goes to the point-based generator, which relies on getCurveParams for that id.
		if (curveId == 5 || curveId == 6 || curveId == 3 || curveId == 4) {
			return generateEdwardsKey(curveId);
		} else {
			return generateWeierstrassKey(curveId);
		}
	}
	
	/**
	 * Computes the public point as the private scalar times the generator, using the curve's own
	 * field type. Coordinates and scalar are written as fixed-length byte arrays sized from bit
	 * lengths.
	 */
	private static EcKey generateWeierstrassKey(int curveId) throws BigIntegerException {
		EcKey key = new EcKey();
		key.curveId = curveId;
		EcCurveParams ecp = key.getCurveParams();
		FixedBigInteger biPrivate = new FixedBigInteger();
		FixedBigInteger gx = new FixedBigInteger();
		FixedBigInteger gy = new FixedBigInteger();
		FixedBigInteger aa = new FixedBigInteger();
		FixedBigInteger bb = new FixedBigInteger();
		FixedBigInteger n = new FixedBigInteger();
		FixedBigInteger pf = new FixedBigInteger();
		FixedBigInteger publicY = new FixedBigInteger();
		FixedBigInteger publicX = new FixedBigInteger();
		FixedBigInteger randomValue = new FixedBigInteger();
		FixedBigInteger.fromBytesRange(ecp.prime, 0, ecp.prime.length, pf);
		FixedBigInteger.fromBytesRange(ecp.order, 0, ecp.order.length, n);
		EcCurveParams.toFieldElement(ecp.generatorX, pf, gx);
		EcCurveParams.toFieldElement(ecp.generatorY, pf, gy);
		EcCurveParams.toFieldElement(ecp.coefficientA, pf, aa);
		EcCurveParams.toFieldElement(ecp.coefficientB, pf, bb);
		// Draw a random non-zero private scalar below the curve order
		do {
			// A random value of n.size is reduced modulo the order n, and the loop retries only
			// when the result is zero, so the scalar lies in 1 to n-1.
			FixedBigInteger.setRandom(randomValue, n.size);
			FixedBigInteger.mod(randomValue, n, biPrivate);
		} while (FixedBigInteger.isZero(biPrivate));
		
		int coordLen, privLen;
		// Scalar length comes from the order's bit length, for example (256 + 7) >>> 3 = 32 bytes
		// for a 256-bit order.
		privLen = (EcCurveParams.bitLength(ecp.order) + 7) >>> 3;
		if (ecp.fieldType == EcCurveParams.WEIERSTRASS) {
			coordLen = (EcCurveParams.bitLength(ecp.prime) + 7) >>> 3;
			EcPointMath.multiplyWeierstrass(gx, gy, pf, aa, biPrivate, ecp.fieldContext, publicX, publicY);
		} else if (ecp.fieldType == EcCurveParams.EDWARDS) {
			// Here the coordinate length is one byte shorter than on the Weierstrass path exactly
			// when the prime's bit length is 1 mod 8. For a 521-bit prime that is (521+6)>>>3 = 65
			// bytes, against (521+7)>>>3 = 66 bytes above.
			coordLen = (EcCurveParams.bitLength(ecp.prime) + 7 - 1) >>> 3;
			EcPointMath.multiplyEdwards(gx, gy, aa, bb, pf, biPrivate, ecp.fieldContext, publicX, publicY);
		} else {
			throw new BigIntegerException("Unsupported field");
		}
		
		// All three values are serialized at fixed widths, so short values keep their full length
		// for later fitToLength and encodePoint calls.
		key.privateScalar = EcPointMath.toBytes(biPrivate, privLen);
		key.pointX = EcPointMath.toBytes(publicX, coordLen);
		key.pointY = EcPointMath.toBytes(publicY, coordLen);
		return key;
	}
	
	/**
	 * Fills privateKeyBytes with random bytes of the id's field size. X25519 clamping clears the
	 * low three bits of byte 0, sets bit 6 of byte 31 and clears bit 7. X448 clamping clears the
	 * low two bits of byte 0 and sets the top bit of byte 55. Ed keys stay raw because their
	 * encoders hash the seed and clamp the digest instead.
	 */
	private static EcKey generateEdwardsKey(int curveId) throws BigIntegerException {
		EcKey key = new EcKey();
		key.curveId = curveId;
		int len = key.getFieldSize();
		key.privateKeyBytes = new byte[len];
		key.publicKeyBytes = new byte[len];
		CryptoUtil.fillRandom(key.privateKeyBytes);
		if (key.isX25519()) {
			key.privateKeyBytes[0] &= 0xf8;
			key.privateKeyBytes[31] |= 0x40;
			key.privateKeyBytes[31] &= 0x7f;
		} else if (key.isX448()) {
			key.privateKeyBytes[0] &= 0xfc;
			key.privateKeyBytes[55] |= 0x80;
		}
		if (key.isEd25519()) {
			encodeEd25519Public(key.privateKeyBytes, key.publicKeyBytes);
		} else if (key.isEd448()) {
			encodeEd448Public(key.privateKeyBytes, key.publicKeyBytes);
		} else if (key.isX25519()) {
			encodeX25519Public(key.privateKeyBytes, key.publicKeyBytes);
		} else if (key.isX448()) {
			encodeX448Public(key.privateKeyBytes, key.publicKeyBytes);
		} else {
			throw new CryptoException("Not supported algorithm.");
		}
		return key;
	}
	
	/**
	 * The output layout is pubX, pubY, ciphertext, then param1 and param2 when they are non-null.
	 * For example, 32 + 32 + 16 bytes with both params null gives an 80-byte array. The first
	 * three arguments must be non-null.
	 */
	public static byte[] concat(byte[] pubX, byte[] pubY, byte[] ciphertext, byte[] param1, byte[] param2) throws BigIntegerException {
		byte[] concat = new byte[pubX.length + pubY.length + ciphertext.length + (param1 != null ? param1.length : 0) + (param2 != null ? param2.length : 0)];
		int pos = 0;
		System.arraycopy(pubX, 0, concat, pos, pubX.length);
		pos += pubX.length;
		System.arraycopy(pubY, 0, concat, pos, pubY.length);
		pos += pubY.length;
		System.arraycopy(ciphertext, 0, concat, pos, ciphertext.length);
		pos += ciphertext.length;
		if (param1 != null) {
			System.arraycopy(param1, 0, concat, pos, param1.length);
			pos += param1.length;
		}
		if (param2 != null) {		
			System.arraycopy(param2, 0, concat, pos, param2.length);
		}
		return concat;
	}
	
	/**
	 * Converts a DER signature into fixed-width r followed by s. For a 32-byte field, a 31-byte r
	 * gains one leading zero and a 33-byte s loses its leading zero, giving 64 bytes. If DER
	 * decoding fails, the input is returned unchanged.
	 */
	public static byte[] padComponents(byte[] derSignature, int curveId) {
		SignatureValues sigTuple = new SignatureValues();
		if (!CryptoUtil.decodeSignature(derSignature, sigTuple)) {
			return derSignature;
		}
		int len = getFieldByteLength(curveId);
		sigTuple.r = fitToLength(sigTuple.r, len);
		sigTuple.s = fitToLength(sigTuple.s, len);
		byte[] signature = new byte[sigTuple.r.length + sigTuple.s.length];
		System.arraycopy(sigTuple.r, 0, signature, 0, sigTuple.r.length);
		System.arraycopy(sigTuple.s, 0, signature, sigTuple.r.length, sigTuple.s.length);
		return signature;
	}
	
	/**
	 * Treats the input as equal-width r and s and re-encodes them with CryptoUtil.encodeSignature.
	 * A 64-byte input splits 32/32. With an odd length such as 65, both halves are 32 bytes and
	 * the last byte is not read.
	 */
	public static byte[] joinHalves(byte[] rawSignature) {
		byte[] a = new byte[rawSignature.length/2];
		byte[] b = new byte[a.length];
		System.arraycopy(rawSignature, 0, a, 0, a.length);
		System.arraycopy(rawSignature, a.length, b, 0, b.length);
		return CryptoUtil.encodeSignature(a, b);
	}
	
	// ============================== EC PUBLIC KEY VALIDATION ================================
	
	private static boolean verifyPublicKey(EcKey key, boolean fullValidation) {
		// Accepts a key that has either a private scalar or both coordinates. Full validation then
		// checks that the coordinates lie below p and on the curve, that the scalar lies below the
		// order, and, when both parts exist, that the scalar times the generator reproduces the
		// stored point.
		int xLength = key.pointX == null ? 0 : key.pointX.length;
		int yLength = key.pointY == null ? 0 : key.pointY.length;
		int privateLength = key.privateScalar == null ? 0 : key.privateScalar.length;
		if (privateLength == 0 && (xLength == 0 || yLength == 0)) {
			return false;
		}
		if (!fullValidation) {
			return true;
		}
		boolean validates = false;
		EcCurveParams ecp = key.getCurveParams();
		FixedBigInteger pAa = new FixedBigInteger();
		FixedBigInteger pBb = new FixedBigInteger();
		FixedBigInteger pP = new FixedBigInteger();
		FixedBigInteger pN = new FixedBigInteger();
		FixedBigInteger pG_x = new FixedBigInteger();
		FixedBigInteger pG_y = new FixedBigInteger();
		FixedBigInteger pG2_x = new FixedBigInteger();
		FixedBigInteger pG2_y = new FixedBigInteger();
		FixedBigInteger privateValue = new FixedBigInteger();
		FixedBigInteger publicX = new FixedBigInteger();
		FixedBigInteger publicY = new FixedBigInteger();
		try {
			FixedBigInteger.fromBytesRange(ecp.prime, 0, ecp.prime.length, pP);
			FixedBigInteger.fromBytesRange(ecp.order, 0, ecp.order.length, pN);
			EcCurveParams.toFieldElement(ecp.coefficientA, pP, pAa);
			EcCurveParams.toFieldElement(ecp.coefficientB, pP, pBb);
			EcCurveParams.toFieldElement(ecp.generatorX, pP, pG_x);
			EcCurveParams.toFieldElement(ecp.generatorY, pP, pG_y);
			if (xLength > 0)
				EcCurveParams.toFieldElement(key.pointX, pP, publicX);
			if (yLength > 0)
				EcCurveParams.toFieldElement(key.pointY, pP, publicY);
			if (privateLength > 0)
				FixedBigInteger.fromBytesRange(key.privateScalar, 0, key.privateScalar.length, privateValue);
			if (xLength > 0 && yLength > 0) {
				boolean isOnCurve = true;
				if (ecp.fieldType == EcCurveParams.WEIERSTRASS) {
					// A result of -1 means less than p, so each coordinate must lie strictly
					// inside the field before the curve equation is tried.
					isOnCurve = (EcPointMath.compareWeierstrass(publicX, pP, pP) == -1 && EcPointMath.compareWeierstrass(publicY, pP, pP) == -1);
				} else {
					isOnCurve =  (EcPointMath.compareEdwards(publicX, pP, pP) == -1 && EcPointMath.compareEdwards(publicY, pP, pP) == -1);
				}
				if (isOnCurve == false) {
					return false;
				}
				if (ecp.fieldType == EcCurveParams.WEIERSTRASS) {
					validates = EcPointMath.isOnWeierstrassCurve(publicX, publicY, pAa, pBb, pP, ecp.fieldContext);
				} else {
					validates = EcPointMath.isOnEdwardsCurve(publicX, publicY, pAa, pBb, pP, ecp.fieldContext);
				}
				if (validates == false) {
					return false;
				}
			}
			if (privateLength > 0) {
				// The scalar must be below the order n. When no coordinates are present, this
				// result alone decides the outcome.
				validates = FixedBigInteger.isGreater(pN, privateValue);
				if (validates == false) {
					return false;
				}
				if (xLength > 0 && yLength > 0) {
					if (ecp.fieldType == EcCurveParams.WEIERSTRASS) {
						// Recomputes the public point from the scalar and requires both
						// coordinates to match the stored ones.
						EcPointMath.multiplyWeierstrass(pG_x, pG_y, pP, pAa, privateValue, ecp.fieldContext, pG2_x, pG2_y);
						validates = (EcPointMath.compareWeierstrass(publicX, pG2_x, pP) == 0 && EcPointMath.compareWeierstrass(publicY, pG2_y, pP) == 0);
					} else {
						EcPointMath.multiplyEdwards(pG_x, pG_y, pAa, pBb, pP, privateValue, ecp.fieldContext, pG2_x, pG2_y);
						validates = (EcPointMath.compareEdwards(publicX, pG2_x, pP) == 0 && EcPointMath.compareEdwards(publicY, pG2_y, pP) == 0);
					}
				}
			}
		} catch (Exception x) {
			return false;
		}
		return validates;
	}

	// ============================== ENCODED EDWARDS KEY VALIDATION ===============================
	
	private static boolean verifyEncodedKey(EcKey key, boolean fullValidation) {
		// At least one part must be present, and each present part must be exactly getFieldSize()
		// long, for example 57 bytes for Ed448. The public key is rederived and compared byte by
		// byte only when fullValidation is set and both parts pass the length check.
		boolean isValid = true;
		byte[] bPublicKeyBytes = key.publicKeyBytes;
		byte[] bPrivateKeyBytes = key.privateKeyBytes;
		Boolean hasPublic = bPublicKeyBytes != null && bPublicKeyBytes.length > 0;
		Boolean hasPrivate = bPrivateKeyBytes != null && bPrivateKeyBytes.length > 0;
		if (!hasPublic && !hasPrivate) {
			return false;
		}
		int len = key.getFieldSize();
		if (hasPublic) {
			isValid = bPublicKeyBytes.length == len;
		}
		if (hasPrivate) {
			isValid = isValid && bPrivateKeyBytes.length == len;
		}
		if (!fullValidation || !isValid || !hasPublic || !hasPrivate) {
			return isValid;
		}
		try {
			byte[] bTempPublic = new byte[key.getFieldSize()];
			if (key.isEd25519()) {
				encodeEd25519Public(bPrivateKeyBytes, bTempPublic);
			} else if (key.isEd448()) {
				encodeEd448Public(bPrivateKeyBytes, bTempPublic);
			} else if (key.isX25519()) {
				encodeX25519Public(bPrivateKeyBytes, bTempPublic);
			} else if (key.isX448()) {
				encodeX448Public(bPrivateKeyBytes, bTempPublic);
			} else {
				return false;
			}
			isValid = Base64Codec.bytesEqual(key.publicKeyBytes, bTempPublic);
		} catch (Exception e) {
			return false;
		}
		return isValid;
	}
	
	// ============================== DERIVE EC PUBLIC POINT FROM PRIVATE =============================
	
	private static void derivePublicPoint(EcKey key) throws BigIntegerException {
		// Uses the same scalar-times-generator computation as generateWeierstrassKey, but starts
		// from the stored privateScalar and overwrites pointX and pointY. The coordinate width
		// follows the same rule, one byte shorter on the Edwards-field branch when the prime's bit
		// length is 1 mod 8.
		if (!key.hasPrivateKey()) {
			throw new BigIntegerException("No private key.");
		}
		EcCurveParams ecp = key.getCurveParams();
		FixedBigInteger gx = new FixedBigInteger();
		FixedBigInteger gy = new FixedBigInteger();
		FixedBigInteger privateKey = new FixedBigInteger();
		FixedBigInteger p = new FixedBigInteger();
		FixedBigInteger a = new FixedBigInteger();
		FixedBigInteger b = new FixedBigInteger();
		FixedBigInteger publicX = new FixedBigInteger();
		FixedBigInteger publicY = new FixedBigInteger();
		FixedBigInteger.fromBytesRange(ecp.prime, 0, ecp.prime.length, p);
		EcCurveParams.toFieldElement(ecp.coefficientA, p, a);
		EcCurveParams.toFieldElement(ecp.coefficientB, p, b);
		EcCurveParams.toFieldElement(ecp.generatorX, p, gx);
		EcCurveParams.toFieldElement(ecp.generatorY, p, gy);
		FixedBigInteger.fromBytesRange(key.privateScalar, 0, key.privateScalar.length, privateKey);
		int coordLen;
		
		if (ecp.fieldType == EcCurveParams.WEIERSTRASS) {
			coordLen = (EcCurveParams.bitLength(ecp.prime) + 7) >>> 3;
			EcPointMath.multiplyWeierstrass(gx, gy, p, a, privateKey, ecp.fieldContext, publicX, publicY);
		} else {
			coordLen = (EcCurveParams.bitLength(ecp.prime) + 7 - 1) >>> 3;
			EcPointMath.multiplyEdwards(gx, gy, a, b, p, privateKey, ecp.fieldContext, publicX, publicY);
		}
		
		key.pointX = EcPointMath.toBytes(publicX, coordLen);
		key.pointY = EcPointMath.toBytes(publicY, coordLen);
	}

	// ================================= EDWARDS PUBLIC KEYS =====================================
	
	private static void encodeEd448Public(byte[] privateKey, byte[] publicKey) throws BigIntegerException {
		
		// This check comes before the length check, so in FIPS mode Ed448 derivation fails for any
		// input.
		if (FipsSettings.fipsMode) {
			throw new CryptoException("SHAKE256 is not supported in FIPS compliance mode.");
		}
		
		if (privateKey.length != 57 || publicKey.length != 57) {
			throw new BigIntegerException("Bad key parameter length");
		}
		
		Ed448Point p = new Ed448Point();
		int[] s = new int[14];
		ShakeDigest skh = new ShakeDigest();
		// SHAKE256 output is 912 bits, which is 114 bytes. The clamping below touches only the
		// lower bytes: the low two bits of byte 0 are cleared and the top bit of byte 55 is set.
		skh.setOutputBits(912);
		byte[] d = skh.hash(privateKey, 0, 57);
		d[0] &= 0xFC;
		d[55] |= 0x80;
		// The clamped digest is decoded into fourteen 32-bit words, which cover 448 bits, then
		// multiplied by the base point and encoded into the 57-byte output.
		EdwardsMath.decodeScalar448(s, d);
		EdwardsMath.scalarMultBase448(p, s);
		EdwardsMath.encodePoint448(publicKey, p);
	}

	private static void encodeEd25519Public(byte[] k, byte[] r) throws BigIntegerException {
		// Both seed and output must be 32 bytes. The SHA-512 digest of the seed is clamped by
		// clearing the low three bits of byte 0, clearing the top two bits of byte 31 and setting
		// bit 6, then used as the base-point multiplier.
		if (k.length != 32 || r.length != 32) {
			throw new BigIntegerException("Bad key parameter length");
		}
		Ed25519Point p = new Ed25519Point();
		byte[] d = CryptoUtil.getDigest("SHA512").digest(k, 0, k.length);
		d[0] &= 0xF8;
		d[31] &= 0x3F;
		d[31] |= 0x40;
		EdwardsMath.scalarMultBase25519(p, d);
		EdwardsMath.encodePoint25519(r, p);
	}

	private static void encodeX25519Public(byte[] privateKey, byte[] publicKey) throws BigIntegerException {
		// Only the output length is checked here; the private key's length is left to
		// EdwardsMath.x25519.
		if (publicKey.length != 32) {
			throw new BigIntegerException("Bad key parameter length");
		}
		EdwardsMath.x25519(privateKey, x25519BasePoint, publicKey);
	}

	private static void encodeX448Public(byte[] privateKey, byte[] publicKey) throws BigIntegerException {
		// Only the 56-byte output length is checked; the private key's length is left to
		// EdwardsMath.x448.
		if (publicKey.length != 56) {
			throw new BigIntegerException("Bad key parameter length");
		}
		EdwardsMath.x448(privateKey, x448BasePoint, publicKey);
	}
	// ================================= BINARY EXCHANGE (CONVERTERS) ===============================
	
	private static void parseKoblitzCngBlob(byte[] cngBlob, EcKey key) {
		// Byte 3 selects the blob kind: 'V' means public plus private, 'P' means public only.
		// After an 8-byte header the body holds two or three components, and their size picks the
		// Koblitz curve.
		if (cngBlob[3] == 'V' || cngBlob[3] == 'P') {
			Boolean hasPrivate = cngBlob[3] == 'V';
			
			Boolean dropBytes = false;
			// For 29- and 21-byte components the stored coordinate is one byte shorter. For a
			// private secp224k1 blob, X is read at offset 8, Y at 37 and the scalar at 67, so byte
			// 36 and bytes 65 to 66 are skipped.
			int nLen = (cngBlob.length-8) / (hasPrivate ? 3 : 2);
			if (nLen == 32) {
				key.curveId = 10;
			} else if (nLen == 29) {
				key.curveId = 9;
				nLen = 28;
				dropBytes = true;
			} else if (nLen == 24) {
				key.curveId = 8;
			} else if (nLen == 21) {
				key.curveId = 7;
				nLen = 20;
				dropBytes = true;
			} else {
				throw new CryptoException("Invalid CNGKey");
			}
			
			key.pointX = new byte[nLen];
			key.pointY = new byte[nLen];
			
			int pos = 8;
					
			System.arraycopy(cngBlob, pos, key.pointX, 0, key.pointX.length);
			pos += nLen;
			if (dropBytes) {
				pos += 1;
			}
			
			System.arraycopy(cngBlob, pos, key.pointY, 0, key.pointY.length);
			
			if (hasPrivate) {
				key.privateScalar = new byte[nLen];
				pos += nLen;
				if (dropBytes) {
					pos += 2;
				}
				System.arraycopy(cngBlob, pos, key.privateScalar, 0, key.privateScalar.length);
			}
			
		} else {
			throw new CryptoException("Invalid CNGKey type.");
		}
	}
	
	/**
	 * Blobs starting with ECD followed by P or V go to the Koblitz parser. For any other blob, an
	 * even byte 3 marks a private blob, and the component size of 32, 48 or 66 bytes selects curve
	 * id 0, 1 or 2.
	 */
	public static void parseCngBlob(byte[] cngBlob, EcKey key) {
		if (cngBlob[0] == 'E' && cngBlob[1] == 'C' && cngBlob[2] == 'D' && (cngBlob[3] == 'P' || cngBlob[3] == 'V')) {
			parseKoblitzCngBlob(cngBlob, key);
			return;
		}
		int nLen = 0;
		boolean hasPrivate = ((cngBlob[3] % 2) == 0);
		nLen = (cngBlob.length-8) / (hasPrivate ? 3 : 2);
		if (nLen == 32) {
			key.curveId = 0;
		} else if (nLen == 48) {
			key.curveId = 1;
		} else if (nLen == 66) {
			key.curveId = 2;
		} else {
			throw new CryptoException("Invalid CNGKey");
		}
		key.pointX = new byte[nLen];
		key.pointY = new byte[nLen];
		int pos = 8;
		// Components sit back to back after the 8-byte header. A private P-256 blob of 104 bytes
		// has X at 8 to 39, Y at 40 to 71 and the scalar at 72 to 103.
		System.arraycopy(cngBlob, pos, key.pointX, 0, key.pointX.length);
		pos += key.pointX.length;
		System.arraycopy(cngBlob, pos, key.pointY, 0, key.pointY.length);
		if (hasPrivate) {
			pos += key.pointY.length;
			key.privateScalar = new byte[nLen];
			System.arraycopy(cngBlob, pos, key.privateScalar, 0, key.privateScalar.length);
		}
	}
	
	public static byte[] exportEncoded(EcKey key, boolean excludePriv, boolean usePKCS8Std) {

		if (excludePriv && !key.hasPrivateKey()) {
			return FipsSettings.missingKeyBytes;
		}

		
		throw new CryptoException(702, "Not implemented.");
	}
}
