/*
 * Background Android service that asks an update server whether new firmware exists and downloads
 * the update package to external storage. Each start intent carries a command string, which
 * onStart turns into a message, often delayed, for FotaServiceHandler. That handler runs on its
 * own HandlerThread, so network and file work stays off the main thread and runs one message at a
 * time. A query saves the server reply to releaseFilename, then checks its tags to set pushResult,
 * which the handler reads after every message to decide on a show-push broadcast. Download
 * messages fetch or resume updPackFilename, and onDestroy sets the shared interrupt flag that both
 * the query and download loops poll.
 */
package com.lenovo.fota;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class fotacheck extends Service {
    /**
     * Callbacks registered through mBinder; onDestroy kills the list.
     */
    final RemoteCallbackList<IfotadlCallback> mCallbacks = new RemoteCallbackList<IfotadlCallback>();
    NotificationManager nm;

    /**
     * Message codes for FotaServiceHandler: 100 runs a query, and 101, 102 and 104 run the package
     * download, 102 and 104 as a resume.
     */
    final int SEND_DEVICE_INFO = 100;
    final int DOWNLOAD_UPDPACK = 101;
    final int RETRY_BROKEN_DOWNLOAD = 102;
    final int SEND_UPDATE_REPORT = 103;

    final int RETRY_BROKEN_DOWNLOAD_BACKGROUND = 104;

    private final int SEND_VERSION_SUCCESS = 1;
    private final int DOWNLOAD_UPDPACK_SUCCESS = 2;
    private final int SEND_VERSION_FAILURE = 3;
    private final int DOWNLOAD_UPDPACK_FAILURE = 4;

    /**
     * Values for pushResult; SHOW_PUSH_DAILOG makes the handler broadcast the show-push action
     * once the current message is done.
     */
    public final int DONOT_SHOW_PUSH_DAILOG = 333;
    public final int SHOW_PUSH_DAILOG = 334;
    /**
     * Directory holding the downloaded package; the query step creates it if it is missing.
     */
    private final String path = "mnt/sdcard/otadata/";
    private final String datapath = "/data/";
    private final String fotapath = datapath + "data/com.lenovo.fota/";
    /**
     * Holds the server's reply to the last query; the query step deletes it first, so if it is
     * absent afterwards, no reply was stored.
     */
    public final String releaseFilename = fotapath + "updinfo.xml";
    private final String updPackFilename = path + "updatepack.zip";
    private final String globalVerFilename = "globalversion.txt";
    private final String sendreport = path + "sendreport.xml";
    private String postStr = null;
    private String serverAddr = null;
    /**
     * Volatile because onDestroy sets it on the main thread while the handler thread reads it
     * inside its loops.
     */
    private volatile boolean interrupt = false;
    /**
     * Set by the retry messages and not cleared anywhere in this class, so once set, later
     * DOWNLOAD_UPDPACK messages also resume from the file on disk.
     */
    private volatile boolean retryBrokenDl = false;
    public int pushResult=DONOT_SHOW_PUSH_DAILOG;
    private Handler mHandler = null;
    private HandlerThread mDlThread = null;
    private Looper mLooper = null;
    Context context = this;
    /**
     * Marker file: while it exists, a "check push delay" command picks the short delay window;
     * each query deletes it.
     */
    String timeFlag = fotapath + "timeflag";
    private fotaconnect dm = new fotaconnect(this);
    Ifotadl mService = null;
    ISecondary mSecondaryService = null;

    int mValue = 0;

    /**
     * Retry counters for the query and download loops, reset at the start of each attempt.
     */
    private volatile int queryCount = 0;
    private volatile int dlCount = 0;
    private volatile int sendReportCount = 0;
    private volatile boolean leaveForNewCheck = false;
    /**
     * Expected package size, replaced by the "size" tag before each download; dledBytes tracks the
     * bytes written so far.
     */
    private volatile long totalBytes = 5000000;
    private volatile long dledBytes = 0;
    /**
     * Fixed id, so each showNotification call replaces the previous notification rather than
     * adding another.
     */
    int notification_id = 19172439; /* a random number */

    @Override
    public void onCreate() {
        // All work queued by onStart runs one message at a time on this thread's looper.
        mDlThread = new HandlerThread("FotacheckService");
        mDlThread.start();
        mLooper = mDlThread.getLooper();
        mHandler = new FotaServiceHandler(mLooper);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Prefix ending in "?"; the query step appends postStr directly to it.
        serverAddr = "http://fus.dev.update-service.example/firmware/3.0/updateservlet?";

        Log.w("fotacheck", "new server addr:" + serverAddr);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent queues nothing, and a command string that matches no branch is ignored.
        if (intent != null) {
            String info = intent.getStringExtra("com.lenovo.fotaquy");
            Log.i("fotatrace",  info);
            if (info.equals("check push")) {
                mHandler.sendMessage(mHandler.obtainMessage(SEND_DEVICE_INFO));
            } else if (info.equals("retry broken downloads")) {
                mHandler.sendMessage(mHandler.obtainMessage(RETRY_BROKEN_DOWNLOAD));
            } else if (info.equals("show notification")) {
                nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                showNotification(R.drawable.icon, getString(R.string.msgfrpush),
                        getString(R.string.app_name), getString(R.string.msgfrpush));
            } else if (info.equals("start from query")) {
                // The query is sent 8 seconds later.
                leaveForNewCheck = true;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(SEND_DEVICE_INFO),
                        8000);
            } else if (info.equals("check push delay")) {

                // Delay in whole minutes: 1 to 5 when the marker exists, 1 to 95 otherwise; the
                // loops reject 0, so at least a minute passes. For example, rondom 3 gives 60000 *
                // 3 = 180000 ms.
                File fileTimeFlag = new File(timeFlag);
                int rondom;
                if (fileTimeFlag.exists()) {
                    do {
                        rondom = (int) (Math.random() * 6);
                        Log.w("fotatrace", "random" + rondom);
                    } while (rondom == 0);
                } else {
                    do {
                        rondom = (int) (Math.random() * 96);
                        Log.w("fotatrace", "random" + rondom);
                    } while (rondom == 0);
                }

                // Creating the marker makes a repeated delay command use the short window until
                // the query runs and deletes it.
                if (!fileTimeFlag.exists()) {
                    try {
                        fileTimeFlag.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                long time = 60000L * rondom;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(SEND_DEVICE_INFO),
                       time);
            }
        }
    }

    /**
     * Posts an auto-cancelling notification with default sound, vibration and lights; tapping it
     * opens the fotaquyndl activity.
     */
    public void showNotification(int icon, String str, String title, String msg) {
        Notification notification = new Notification(icon, str,
                System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(this, title, msg, PendingIntent
                .getActivity(this, 0, new Intent(this, fotaquyndl.class), 0));
        nm.notify(notification_id, notification);
    }

    /**
     * Runs on mDlThread's looper; after each message it may broadcast the show-push action.
     */
    private final class FotaServiceHandler extends Handler {

        public FotaServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.i("fotacheck", "handleMessage msg.what = " + msg.what);
            switch (msg.what) {
                case SEND_DEVICE_INFO: {

                    // Each query starts with a fresh timeout budget.
                    queryCount = 0;
                    String timestamp = "/data/data/com.lenovo.fota/timestamp";
                    File filePackagePath = new File(timestamp);
                    File fileTimeFlag = new File(timeFlag);
                    // Removing the marker sends the next delayed check back to the long window.
                    if (fileTimeFlag.exists()) {
                        fileTimeFlag.delete();
                    }
                    if (filePackagePath.exists()) {
                        filePackagePath.delete();
                    }
                    Log.w("fotacheck", "ServAddr:" + serverAddr);
                    File filesdir = new File(path);
                    if (!filesdir.exists())
                        filesdir.mkdir();
                    File updinfoFile = new File(releaseFilename);
                    updinfoFile.delete();
                    // get device id
                    TelephonyManager teleMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String imeiNumber = teleMgr.getDeviceId();
                    // curfirmwarever
                    String firmwareType = fotadl.getSystemproString("ro.build.display.id");
                    fotadl.getSystemproString("ro.hardware.version");
                    // locale
                    String locLanguage = getResources().getConfiguration().locale.getLanguage();
                    // deviceModel
                    String deviceModel = fotadl.getSystemproString("ro.product.model");

                    postStr = "action=querynewfirmware" + "&deviceid=" + imeiNumber + "&curfirmwarever=" + firmwareType
                    + "&devicemodel=" + deviceModel + "&locale=" + locLanguage;
                    // Strips spaces so the GET URL carries none; for example, a model "A B"
                    // becomes "AB".
                    postStr=postStr.replaceAll(" ", "");
                    Log.w("fotacheck", "check push!" + postStr);
                    HttpClient client = new DefaultHttpClient();
                    // 20 * 195 = 3900 ms for socket reads, connecting and waiting on the
                    // connection manager.
                    client.getParams().setParameter(
                            "http.socket.timeout", new Integer(20 * 195));
                    client.getParams().setParameter(
                            "http.connection.timeout", new Integer(20 * 195));
                    client.getParams().setParameter("http.conn-manager.timeout",
                            new Long(20 * 195));

                    HttpGet get = new HttpGet(serverAddr + postStr);
                    Log.w("fotacheck", "httpget in fotacheck " + get.toString());
                    // Only a SocketTimeoutException repeats the request. With queryCount starting
                    // at 0 and the test being <= 3, up to four attempts are made, and the fourth
                    // timeout sets the count to 4 and ends the loop. Success or any other
                    // exception breaks out after one pass.
                    while (!interrupt && (queryCount <= 3)) {
                        try {
                            HttpResponse resp = client.execute(get);
                            HttpEntity entity = resp.getEntity();
                            if (entity != null) {
                                Log.w("fotacheck", "feedback:"
                                        + entity.getContentType().getValue() + "!!!!!!!!!!!!!!!!");
                                File fUpdinfo = new File(releaseFilename);
                                OutputStream os = new FileOutputStream(fUpdinfo);
                                try {
                                    entity.writeTo(os);
                                } finally {
                                    os.close();
                                }
                                entity.consumeContent();
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (SocketTimeoutException e) {
                            Log.i("fotacheck", "queryCount:" + String.valueOf(queryCount));
                            queryCount++;
                            if (queryCount == 3) {
                            }
                            continue;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Releases the client's connections whether or not a reply was stored.
                    client.getConnectionManager().shutdown();

                    // Each check below ends the case with no dialog; a break here only leaves the
                    // switch, so the code after it still runs.
                    File fUpdinfo = new File(releaseFilename);
                    if (!fUpdinfo.exists()) {
                        pushResult=DONOT_SHOW_PUSH_DAILOG;
                        break;
                    }
                    // Goes on only when the Error lookup returns exactly "No this node"; any other
                    // result stops here.
                    if(!getUpdateRelease("Error").equals("No this node")) {

                        pushResult=DONOT_SHOW_PUSH_DAILOG;
                        break;
                    }
                    // A Code value containing "FUS" also stops here.
                    if(getUpdateRelease("Code").contains("FUS")){

                        pushResult=DONOT_SHOW_PUSH_DAILOG;
                        break;
                    }

                    // The description tag depends on the device language; a "parse error" result
                    // stops here, while null passes on.
                    String desc = getUpdateRelease(getDescTagbyLang());
                    Log.w("fotacheck"  ,"descxxx:"+desc);
                    if(desc != null) {
                        if(desc.equals("parse error")){
                            pushResult=DONOT_SHOW_PUSH_DAILOG;
                            Log.i("fotacheck", "trace: 4parse error");
                            break;
                        }
                    }
                    Log.w("fotacheck"  ,"firmwareupdate:    "+getUpdateRelease("firmwareupdate"));
                    if("no child node".equals(getUpdateRelease("firmwareupdate"))){
                        pushResult=DONOT_SHOW_PUSH_DAILOG;
                        Log.i("fotacheck", "trace:5no child node");
                        break;
                    }
                    // The reply must also have a downloadurl.
                    if("No this node".equals(getUpdateRelease("downloadurl"))){
                        pushResult=DONOT_SHOW_PUSH_DAILOG;
                        break;
                    }
                    // All checks passed, so the code after the switch will broadcast the show-push
                    // action.
                    pushResult=SHOW_PUSH_DAILOG;
                    break;
                }
                case RETRY_BROKEN_DOWNLOAD:
                // The braces end with no break, so both retry codes set the flag and fall through
                // into DOWNLOAD_UPDPACK.
                case RETRY_BROKEN_DOWNLOAD_BACKGROUND: {
                    retryBrokenDl = true;
                }

                case DOWNLOAD_UPDPACK: {

                    File p = new File(updPackFilename);
                    long filesize = 0;
                    String szBuffer = null;
                    byte[] buf = new byte[64];

                    int size = 0;
                    // Reads the size through fotaquyndl.getUpdateRelease, not the Tmp variant the
                    // query uses; a null or non-numeric value makes parseLong throw and ends the
                    // download.
                    szBuffer = fotaquyndl.getUpdateRelease("size");
                    Log.w("fotacheck", String.valueOf(szBuffer));
                    try {
                        totalBytes = Long.parseLong(szBuffer);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        break;
                    }
                    // The free block count is only logged.
                    StatFs statFs = new StatFs("mnt/sdcard");
                    int available=statFs.getAvailableBlocks();
                    Log.w("fotacheck",
                            "available is:" + String.valueOf(available));
                    URL downloadUrl = null;
                    HttpURLConnection cnn = null;
                    BufferedInputStream bis = null;

                    // Only a retry keeps the file on disk; a plain download deletes it and starts
                    // from zero.
                    if (retryBrokenDl && p.exists()) {
                        filesize = p.length();
                    } else {
                        p.delete();
                    }
                    // A file larger than the expected size cannot be a prefix of it, so it is
                    // deleted and the download starts over.
                    if (filesize > totalBytes) {
                        p.delete();
                        filesize = 0;
                    }

                    dledBytes = filesize;
                    // If the file on disk already matches the expected size, nothing is fetched.
                    if (filesize != totalBytes) {
                        FileOutputStream fos = null;
                        try {
                            // Append mode, so resumed bytes follow those already on disk.
                            fos = new FileOutputStream(p, true);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            break;
                        }
                        try {
                            // A malformed URL leaves downloadUrl null; both loops are then skipped
                            // and the stream is just closed.
                            downloadUrl = new URL(fotaquyndl.getUpdateRelease("downloadurl"));
                            Log.i("fotacheck",
                                    "handleMessage downloadUrl= "
                                            + downloadUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();

                        }

                        // Connection loop: each timeout costs one of five tries; a success, or any
                        // other outcome, ends it.
                        dlCount = 0;
                        while (dlCount < 5 && !interrupt && downloadUrl != null) {

                            if (cnn == null) {
                                try {
                                    cnn = (HttpURLConnection) downloadUrl
                                            .openConnection();

                                    // resume a broken download from the bytes already on disk
                                    if (retryBrokenDl && p.exists()) {
                                        // For example, 1200000 bytes on disk sends
                                        // "bytes=1200000-".
                                        cnn.setRequestProperty("RANGE",
                                                "bytes=" + String.valueOf(filesize)
                                                        + "-");
                                    }
                                    Log.w("fotacheck", "hello, openConnection");
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    break;
                                }
                                // Same 3900 ms budget as the query.
                                cnn.setConnectTimeout(195 * 20);
                                cnn.setReadTimeout(195 * 20);

                            }
                            try {
                                // connect runs only on the first pass; after a timeout the same
                                // connection is kept and getResponseCode connects on its own.
                                if (dlCount == 0) {
                                    cnn.connect();
                                }
                                int retnCode = cnn.getResponseCode();
                                // Codes 400 to 415 open no stream, so bis stays null and the read
                                // loop is skipped; other codes, including 200 and 206, go on to
                                // read.
                                if (retnCode < 400 || retnCode > 415) {
                                    // A 200 reply to a resume carries the whole file, so the
                                    // partial bytes are dropped to avoid a duplicated prefix; for
                                    // example, 1200000 bytes on disk are cut to 0 and dledBytes
                                    // resets.
                                    if (retnCode == HttpURLConnection.HTTP_OK && filesize > 0) {
                                        fos.getChannel().truncate(0);
                                        dledBytes = 0;
                                    }
                                    InputStream is = cnn.getInputStream();
                                    // A null stream discards the connection and retries with a new
                                    // one without spending a try.
                                    if (is == null) {
                                        cnn = null;
                                        System.gc();
                                        Log.w("fotatrace", "is is is null");
                                        continue;
                                    }
                                    Log.w("fotatrace", "is is not null");
                                    bis = new BufferedInputStream(is);
                                }

                            } catch (SocketTimeoutException e) {
                                // The connection is kept, so the next pass asks it for the
                                // response again.
                                ++dlCount;
                                Log.w("fotatrace", "connect timeout was catched!");
                                e.printStackTrace();
                                continue;

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        } // end while

                        // After five timeouts or an interrupt, nothing is read; the stream and
                        // connection are closed.
                        if (dlCount == 5 || interrupt) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (cnn != null) {
                                cnn.disconnect();
                            }
                            break;
                        }
                        Log.w("fotatrace", "hello, openConnectionxx");

                        // Copies the body in 64-byte chunks. Read timeouts spend the same dlCount
                        // budget as connect timeouts, so five timeouts in all end the download;
                        // end of stream or any other IOException ends it too.
                        while (!interrupt && (bis != null) && dlCount < 5) {
                            try {
                                size = bis.read(buf);
                                if (size != -1) {
                                    fos.write(buf, 0, size);
                                    dledBytes += size;
                                    Log.w("fotatrace",
                                            "dledBytes:"
                                                    + String.valueOf(dledBytes));
                                    continue;
                                } else {
                                    break;
                                }
                            } catch (SocketTimeoutException e) {
                                ++dlCount;
                                Log.w("fotatrace", "haha");
                                continue;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        try {
                            fos.close();
                            if (bis != null) {
                                bis.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The size is read again and compared with the file length; a match is
                        // only logged.
                        if (p.length() == Long.parseLong(fotaquyndl
                                .getUpdateRelease("size"))) {
                            Log.w("fotatrace", "dl completed");
                        }
                        if (cnn != null) {
                            cnn.disconnect();
                        }
                    }
                    break;
                }
            }
            // Runs after every message: when the reply file exists, the query set SHOW_PUSH_DAILOG
            // and fotaquyndl.compileVersion() returns false, the action is broadcast once and
            // pushResult is reset.
            File fUpdinfo = new File(releaseFilename);

            if (fUpdinfo.exists() && pushResult == SHOW_PUSH_DAILOG && !fotaquyndl.compileVersion()) {
                Log.i("fotacheck", "go to fotaReceiver");
                pushResult = DONOT_SHOW_PUSH_DAILOG;
                Intent fotashowpushIntent = new Intent();  //显示用户点击验证对话框
                fotashowpushIntent.setAction("com.lenovo.fota.showpush");
                sendBroadcast(fotashowpushIntent);
            }
        }

    }
    @Override
    public void onDestroy() {
        // Setting interrupt first lets a running query or download loop stop before the looper
        // quits and notifications and callbacks are cleared.
        interrupt = true;
        mLooper.quit();
        nm.cancelAll();
        mDlThread.interrupt();
        mCallbacks.kill();
    }

    /**
     * Adds or removes callbacks in mCallbacks, ignoring null; onBind returns null, so binding
     * clients never receive this stub.
     */
    private final Ifotadl.Stub mBinder = new Ifotadl.Stub() {

        public void registerCallback(IfotadlCallback cb) {
            if (cb != null)
                mCallbacks.register(cb);
        }

        public void unregisterCallback(IfotadlCallback cb) {
            if (cb != null)
                mCallbacks.unregister(cb);
        }

    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * The query checks read tags through fotaquyndl.getUpdateReleaseTmp, while the download uses
     * fotaquyndl.getUpdateRelease.
     */
    private String getUpdateRelease(String tag) {
        return fotaquyndl.getUpdateReleaseTmp(tag);
    }
 
    /**
     * Only the display name "English" selects desc_en; every other language, such as "français",
     * keeps desc_cn.
     */
    private String getDescTagbyLang() {
        String desc = "desc_cn";
        String langStr = Locale.getDefault().getDisplayLanguage();
        Log.w("fotacheck", "the cur lang is :" + langStr);
        if (langStr.equals("English")) {
            desc = "desc_en";
        }

        return desc;
    }

}
