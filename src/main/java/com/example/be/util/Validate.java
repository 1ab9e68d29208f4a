/*
 * Static helpers shared by the app: a connectivity check, and a reversible string scramble that
 * XORs bytes with a fixed key and then applies URL-safe Base64 so the result can name files and
 * keys. It also has a lowercase MD5 hex digest and zip extraction that refuses entries resolving
 * outside the target directory. JM and KL share only KEY and B64 and must keep them identical to
 * round-trip.
 */
package com.example.be.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Validate {

    /**
     * The key is cycled over the input; changing it makes earlier JM output, such as stored
     * preference file names, unreadable by KL.
     */
    private static final byte[] KEY = "be-webview".getBytes(StandardCharsets.UTF_8);
    /**
     * No line breaks, '-' and '_' instead of '+' and '/', and no '=' padding; decoding needs the
     * same flags.
     */
    private static final int B64 = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

    //网络是否连接
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which yields false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //加密：与固定密钥异或后做URL安全的Base64（可作文件名和键名）
    public static String JM(String s) {
        // getBytes yields a fresh array, so xor's in-place change touches nothing the caller
        // holds.
        return Base64.encodeToString(xor(s.getBytes(StandardCharsets.UTF_8)), B64);
    }

    //解密
    public static String KL(String s) {
        // XOR with the same key twice restores each byte, so KL(JM(s)) equals s.
        return new String(xor(Base64.decode(s, B64)), StandardCharsets.UTF_8);
    }

    /**
     * Changes data in place and returns the same array; byte i uses KEY[i % KEY.length], so with
     * the 10-byte key, byte 12 uses KEY[2].
     */
    private static byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
        return data;
    }

    //32位小写MD5
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a negative byte such as -1 into 255, printed "ff"; 16 digest
                // bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //解压zip到destDir，拒绝跳出destDir的条目
    public static void unzipFiles(File zip, String destDir) throws IOException {
        // Canonical paths resolve ".." and links, so the containment check compares real
        // locations.
        File dest = new File(destDir).getCanonicalFile();
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName()).getCanonicalFile();
                // With dest /d/x, an entry "../y" resolves to /d/y and is refused. The appended
                // separator also refuses /d/xy, which a bare prefix test would accept.
                if (!out.equals(dest) && !out.getPath().startsWith(dest.getPath() + File.separator)) {
                    throw new IOException("zip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Files may arrive without a preceding directory entry, so parents are created
                // here.
                out.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    // Both streams close even when a write throws; the ZipFile itself closes in
                    // the outer finally.
                    os.close();
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
