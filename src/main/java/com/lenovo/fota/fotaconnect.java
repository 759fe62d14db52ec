/*
 * Wraps the Context passed to its constructor; fotacheck builds one from itself as a field. It
 * holds file path and server address constants, and its constructor only writes a trace log line.
 */
package com.lenovo.fota;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

public class fotaconnect extends ContextWrapper {

    private final String path = "/data/data/com.lenovo.fota/files/";
    private final String releaseFilename = path + "updinfo.xml";
    private final String updPackFilename = path + "updatepack.zip";
    private final String globalVerFilename = "globalversion.txt";
    private final String serverAddr = "http://203.0.113.10/lps-fus/3.0/updateservlet?";

    private final int CURL_PERFORM_FAIL = 128;

    public fotaconnect(Context base) {
        super(base);
        Log.i("fotaconnect", "trace: fotaconnect 1");
    }

}
