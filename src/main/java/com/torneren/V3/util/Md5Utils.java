/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks, so a large file is
 * never held in memory whole.
 */
package com.torneren.V3.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    /** The MD5 of the file as lower-case hex; "" when it can't be read. */
    public static String getFileMd5(String path) {
        // try-with-resources closes the stream on every path. A missing file lands in the catch
        // and gives "".
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff keeps negative bytes positive, so each byte gives exactly two
                // hex digits and the result has 32.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
