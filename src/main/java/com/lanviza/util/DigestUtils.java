package com.lanviza.util;

import com.lanviza.FeedbackManager;
import com.lanviza.common.HexEncoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generates cryptographic digests
 */
public final class DigestUtils {

	/**
	 * Returns the salted SHA-1 digests of the given strings, skipping those whose digest is null.
	 */
	private static List filterNonNull(List list, String salt) {
		// Every element must be a String or null; other types throw ClassCastException. Input
		// order is kept.
		List ret = new ArrayList(list.size());
		for(Iterator it = list.iterator(); it.hasNext();){
			Object s_obj = it.next();
			String s = (String) s_obj;
			s = FeedbackManager.sha1Salted(s, salt);
			if (s != null) {
				ret.add(s);
			}
		}
		return ret;
	}

	/**
	 * Calculates a SHA-1 digest for the given string
	 *
	 * @param str
	 *            the input string
	 * @return the SHA-1 digest for the given string
	 */
	public static String sha1Hex(String str, String salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			// The salt is prepended, so sha1Hex("b", "a") hashes "ab". getBytes uses the platform
			// default charset.
			byte[] resultArray = digest.digest((salt+str).getBytes());
			return HexEncoder.encode(resultArray);
		} catch (NoSuchAlgorithmException e) {
			// Returns null only when no provider offers SHA1.
			return null;
		}
	}


}
