/*
 * Builds signed request parameters. The signature is the lowercase hex MD5 of the uid, the
 * timestamp and a key from CipherUtils, joined in that order. addSignedParams adds all three
 * values as parameters on the shared instance.
 */
package app.net.sign;

import com.lorrivel.CipherUtils;

import app.http.ParamsBase;

import java.security.MessageDigest;

public class RequestSigner extends ParamsBase {
	private static RequestSigner instance = null;

	private RequestSigner(boolean mConsiderPortName, int mBasicPort, int mSecurePort) {
		super(mConsiderPortName, mBasicPort, mSecurePort);
	}

	public static String toHex(byte[] buf) {
		StringBuffer strBuf = new StringBuffer(buf.length * 2);
		int i = 0;
		if (buf != null) {
			for (i = 0; i < buf.length; i++) {

				int value = buf[i];
				if (value < 0) {
					// Maps a signed byte to the range 0 to 255; for example, -1 becomes 255 and
					// prints as "ff".
					value = 256 + value;
				}

				String str = Integer.toHexString(value);
				if ((str.length() % 2) == 1) {
					// Pads single-digit values, so byte 5 prints as "05" and every byte takes two
					// characters.
					str = "0" + str;
				}

				strBuf.append(str);
			}
		}

		return strBuf.toString();
	}

	public synchronized static RequestSigner getInstance() {
		if (instance == null) {
			instance = new RequestSigner(true, 80, 443);
		}
		return instance;

	}

	public static String md5(byte[] src) {
		String md5Val;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(src);
			md5Val = toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including the digest algorithm not being found, yields null instead of
			// a signature.
			return null;
		}
		return md5Val;
	}

	public static String signParams( String uid, String timestamp) {
		StringBuffer sb = new StringBuffer();
		sb.append(uid).append(timestamp).append(CipherUtils.getCipherKeyFromJNI());

		// getBytes uses the platform default charset.
		return md5(sb.toString().getBytes());

	}

	public  void addSignedParams( String uid, String timestamp) {

		String signature = signParams(uid, timestamp);
		addParam("uid", uid);
		addParam("timestamp", timestamp);
		addParam("randkey", signature);

	}

}
