/*
 * Computes the MD5 of a file's contents as a lowercase hex string. getFileMD5Sum streams the file
 * through one static digest that is created on first use and reset on each call, then formats each
 * digest byte with hexDigit.
 */
package com.lenovo.fota;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Sum {
	public static int SCOUR_MD5_BYTE_LIMIT = 0x7fffffff;
	/**
	 * Shared across calls; created on first use in getFileMD5Sum.
	 */
	private static MessageDigest md = null;

	private static String hexDigit(byte x) {
		StringBuffer sb = new StringBuffer();
		char c;
		Log.i("MD5Sum", "yubin: hexDigit 1");
		// Masking after the shift drops sign extension: for byte 0xA3 (-93) the high nibble is 10,
		// giving 'a', and the low nibble 3 gives '3', so the result is "a3".
		c = (char) ((x >> 4) & 0xf);
		if (c > 9) {
			Log.i("MD5Sum", "yubin: hexDigit 2");
			c = (char) (c - 10 + 'a');
		} else {
			Log.i("MD5Sum", "yubin: hexDigit 3");
			c = (char) (c + '0');
		}
		sb.append(c);
		c = (char) (x & 0xf);
		if (c > 9) {
			Log.i("MD5Sum", "yubin: hexDigit 4");
			c = (char) (c - 10 + 'a');
		} else {
			Log.i("MD5Sum", "yubin: hexDigit 5");
			c = (char) (c + '0');
		}
		sb.append(c);
		return sb.toString();
	}
	public static String getFileMD5Sum(File f) throws IOException {
		Log.i("MD5Sun", "yubin:f absolutepath: " + f.getAbsolutePath());
		FileInputStream is = new FileInputStream(f.getAbsolutePath());
		byte[]buf = new byte[32768];   //32K
		int num;
		byte[] digest;

		Log.i("MD5Sum", "yubin: getFileMD5Sum 1");
		if (md == null) {
			try {
				Log.i("MD5Sum", "yubin: getFileMD5Sum 2");
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException nsae) {
				Log.i("MD5Sum", "yubin: getFileMD5Sum 3");
				nsae.printStackTrace();
			}
		}
		// Clears data left in the shared digest, for example by an earlier call whose read threw
		// before digest ran.
		md.reset();
		try {
			// read returns -1 at end of file; an empty file skips the loop and yields the digest
			// of zero bytes.
			while ((num = is.read(buf)) != -1) {			
				Log.i("MD5Sum", "yubin: getFileMD5Sum 4");
				md.update(buf, 0, num);
			}
		} finally {
			is.close();
		}

		digest = md.digest();
		StringBuffer hexString = new StringBuffer();
		// MD5 yields 16 bytes, so the result is 32 hex characters.
		for (int i=0; i<digest.length; i++) {
			Log.i("MD5Sum", "yubin: getFileMD5Sum 5");
			hexString.append(hexDigit(digest[i]));
		}
		Log.i("MD5Sum", "yubin: getFileMD5Sum hexString.toString = " + hexString);
		return hexString.toString();
	}
	
}
