/*
 * Hashes the string's platform-default-charset bytes with MD5 and returns 32 lowercase hex digits,
 * which MapIconCache uses to name icon files.
 */
package com.dorbevo.bsmaps;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static String md5(final String s) {
        final String MD5 = "MD5";
        byte[] digest = new byte[0];
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest
                    .getInstance(MD5);
            digester.reset();
            digester.update(s.getBytes());
            digest = digester.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String hexString = new BigInteger(1, digest).toString(16);

        // BigInteger drops leading zeros, so a digest starting 0x0a prints 31 digits and gets one
        // zero back.
        while (hexString.length() < 32) {
            hexString = "0" + hexString;
        }

        return hexString;
    }
}
