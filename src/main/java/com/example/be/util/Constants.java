/*
 * Shared URLs and storage settings as mutable static fields. STORAGE_URL_START is the base
 * directory that zip downloads must stay inside, and the slash-prefixed fields are path suffixes.
 */
package com.example.be.util;

import android.os.Environment;

public class Constants {
    public static String LOGIN_URL = "https://app.example/Test/app/B_login.html";
    public static String MAIN_URL = "https://portal.example/index.php";
    /**
     * Evaluated once at class load, so it keeps the external storage path from that moment.
     */
    public static String STORAGE_URL_START = Environment.getExternalStorageDirectory().toString()+"/webviewtest";
    public static String STORAGE_URL_IMG = "/img";
    public static String STORAGE_URL_ZIP = "/zip";
    public static String STORAGE_URL_PCMRECORD="/pcmrecord";
    public static String STORAGE_URL_DOWNLOADIMG="/downloadImg";
    public static String APP_CACAHE_DIRNAME="" ;

    public static String MP3_STOP ="1";

    public static String MP3_PLAY="0";
}
