/*
 * Shows a firmware-update reminder whose dialog depends on the launch intent's action and the
 * static reminderCount. Below 2 it offers postpone or update; otherwise a system-alert dialog
 * counts down ten seconds and then starts the update. Every update path goes through one battery
 * check: a battery-changed receiver computes the charge percentage, and above 30 percent
 * gotoRecovery records the update and broadcasts a system-update intent, otherwise a low-battery
 * warning appears. Postponing schedules a broadcast alarm whose timing depends on the sysfs
 * capacity reading, then finishes. onCreate takes the FotaAlertWakeLock and disables the keyguard,
 * and onDestroy undoes both and stops timers and the call listener.
 */
package com.lenovo.fota;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class fotareminder extends Activity {
    /**
     * Static, so it outlives one activity instance. onCreate sets it from the launch action, and
     * both onCreateDialog and the postpone listener read it.
     */
    private static int reminderCount = 0;
    private static String lastUpdateFile = "/data/data/com.lenovo.fota/lastUpdateTime";

    private int batteryIsOk;
    private int intLevel;
    private int intScale;

    /**
     * Seconds left on the reboot dialog. Ticks take it from 10 down to 0, and a call during the
     * countdown forces it straight to 0.
     */
    private int countDown = 10;

    private AlertDialog remindingDialog = null;
    private AlertDialog rebootDialog = null;

    // The dialogs' timers and call-state listener, which onDestroy stops.
    private Timer reminderTimer = null;
    private Timer countdownTimer = null;
    private PhoneStateListener callListener = null;

    private KeyguardManager mKeyguardManager = null;

    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    /**
     * Relative path; reportFileName and packageFile are both built from it.
     */
    private String path = "mnt/sdcard/otadata/";
    private final String reportFileName = path + "report";
    private final String updatepack = "updatepack.zip";

    /**
     * Holds the sticky battery intent returned by the first registration. Once it is non-null,
     * checkBatteryStatus registers nothing more, so repeated calls from the countdown timer or
     * buttons do not register the receiver again.
     */
    public Intent regIntent = null;
    Context context = this;
    /**
     * Captured when the activity object is constructed. The low-capacity branch of the postpone
     * listener uses it as the repeating alarm's first trigger, which therefore lies at or before
     * the moment of postponing.
     */
    Calendar c = Calendar.getInstance();
    /**
     * Only logged in onCreateDialog.
     */
    File packageFile = new File(path + updatepack);

    /**
     * Receiver for checkBatteryStatus. It reads level (default 0) and scale (default 100), runs
     * the 30 percent decision, then unregisters itself so later battery broadcasts do not repeat
     * it.
     */
    public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                Log.w("fotareminder", "!!!Level111 is"+intLevel+"Scale is"+intScale);
                onBatteryInfoReceiver(intLevel, intScale);
                if (regIntent != null) {
                    unregisterReceiver(mBatInfoReceiver);
                }
            }
        }
    };
    /**
     * Only refreshes intLevel and intScale for the postpone path; it makes no decision itself.
     */
    public BroadcastReceiver mBatInfoReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.w("fotareminder", "!!!Level is"+intLevel+"Scale is"+intScale);
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
            }
        }
    };

    /**
     * Steps run in this order: write the OTA version through fotaquyndl, create the empty report
     * file, store the current epoch seconds in lastUpdateFile, then send UPDATE_SYSTEM. For
     * example, 1700000000500 ms is stored as "1700000000". An IOException from createNewFile is
     * only printed, so the broadcast still goes out.
     */
    private void gotoRecovery() {
        Log.w("fotareminder", "goto Recovery mode in fotaReminder");
        new fotaquyndl();
        fotaquyndl.writeOtaVersion();

        File reportFile = new File(reportFileName);
        try {
            reportFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String ot = String.valueOf(System.currentTimeMillis() / 1000L);
        fotaquyndl.writeFile(lastUpdateFile, ot);

        Intent rebootRecovery = new Intent("android.intent.action.UPDATE_SYSTEM");
        sendBroadcast(rebootRecovery);
    }

    /**
     * The percentage uses integer division. Level 31 with scale 100 gives 31, which goes to
     * recovery; level 60 with scale 200 gives 30, which shows only the warning. The two tests are
     * complementary, so exactly one branch runs.
     */
    private void onBatteryInfoReceiver(int intLevel, int intScale) {
        Log.w("fotareminder", "Level is"+intLevel+"Scale is"+intScale+"L/S is"+(intLevel*100/intScale));
        batteryIsOk = (intLevel*100/intScale);
        if(batteryIsOk>30)
            {
                gotoRecovery();
            }
        if(intLevel*100/intScale <= 30){
            AlertDialog dlg = new AlertDialog.Builder(fotareminder.this)
                    .setTitle(R.string.fotawarrning)
                    .setMessage(R.string.betterylow)
                    .create();
            dlg.show(); 
        }
    }

    public void checkBatteryStatus() {
        if (regIntent == null) {
            regIntent = registerReceiver(mBatInfoReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Log.d("fotareminder", "regIntent:"+regIntent);
        }
    }

    /**
     * Postpone handler, run by the dialog button and by reminderTimer with a null dialog. With
     * reminderCount 1, the action is "com.lenovo.fota.reminder2". Request code 0 with
     * FLAG_CANCEL_CURRENT replaces any existing pending broadcast for that same action.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                Intent reminderIntentReminding;
                reminderIntentReminding = new Intent();
                reminderIntentReminding.setAction("com.lenovo.fota.reminder" + (String.valueOf(reminderCount+1)));
                Log.w("fotareminder", "reminderCount: "+String.valueOf(reminderCount));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        fotareminder.this, 0, reminderIntentReminding,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                // The receiver gets the battery intent later on the main thread, so the level
                // logged just below may come from an earlier broadcast. The alarm choice reads
                // getVoltageNow instead.
                checkBatteryStatus2();

                Log.w("fotareminder", "OnClickListener"+intLevel+"Scale is"+intScale);

                    String voltage = getVoltageNow();
                    Log.i("fotareminder", "in reciver voltage is " + voltage);
                    // A capacity above 30 gives one alarm 300000 ms (five minutes) later. A
                    // capacity of 30 or less, such as "25", gives an alarm repeating every 60000
                    // ms from c.
                    if (Integer.parseInt(voltage) > 30) {
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pendingIntent);
                    } else {
                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                            c.getTimeInMillis(),
                                            60000, pendingIntent);
                    }

                // Finishing leads to onDestroy, which cancels reminderTimer and releases the wake
                // lock and keyguard.
                finish();
            }
        };

    private TextView tv = null;
    // Refreshes the reboot dialog's countdown message.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("fotareminder", "handleMessage msg.what= "+ msg.what);
            // Only message 1 is handled. arg1 carries countDown, but the text reads the field when
            // the message is handled.
            switch (msg.what) {
            case 1:
                rebootDialog.setTitle(R.string.app_name);
                rebootDialog.setMessage(
                        getString(R.string.countdown) + String.valueOf(countDown) + getString(R.string.sec));
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    /**
     * Registers again on every postpone; the returned sticky intent is ignored.
     */
    public void checkBatteryStatus2() {
        registerReceiver(mBatInfoReceiver2,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Like mBatInfoReceiver, but it does not unregister itself, so each battery broadcast it
     * receives reruns the 30 percent decision.
     */
    private BroadcastReceiver mBatInfoReceiver3 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                onBatteryInfoReceiver(intLevel, intScale);
            }
        }
    };

    /**
     * Returns the first line of the sysfs capacity file as text, or "100" when the file is absent
     * or reading fails. With "100", postponing takes the five-minute branch.
     */
    public static String getVoltageNow() {
        String voltage_now = "100";
        File f = new File("/sys/devices/platform/msm-battery/power_supply/battery/capacity");
        if (!f.exists()) {
            Log.i("fotareminder", "getVoltageNow 1");            
        } else {
            try {
                // The finally block closes the reader even if readLine throws, and the outer catch
                // then falls back to "100".
                BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/platform/msm-battery/power_supply/battery/capacity"), 256);

                try {
                    voltage_now = reader.readLine();
                } finally {
                    reader.close();
                }
                Log.e("fotareminder", "yubin:voltage_now is "+voltage_now);
            } catch (IOException e) {
                Log.e("fotareminder", "IO Exception when getting kernel version for Device Info screen",
                          e);
                voltage_now = "100";
            }
        }
        return voltage_now;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FotaAlertWakeLock.acquire(this);
        setContentView(R.layout.fotaupding);

        String action = getIntent().getAction();
        Log.w("haman", "action:"+action);

        // Only reminding1 and reminding2 show a dialog, whose id equals reminderCount. reminding3
        // sets the count to 3 without a dialog, and any other action leaves reminderCount
        // unchanged.
        if (action.equals("com.lenovo.fota.reminding1")) {
            reminderCount = 1;
            showDialog(reminderCount);
            Log.w("haman", "Here: "+String.valueOf(reminderCount));            
        } else if (action.equals("com.lenovo.fota.reminding2")) {
            reminderCount = 2;
            showDialog(reminderCount);
        } else if (action.equals("com.lenovo.fota.reminding3")) {
            reminderCount = 3;
        }

        // Disabling the keyguard lets the dialog appear over the lock screen; onDestroy re-enables
        // the same lock.
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mKeyguardLock = mKeyguardManager.newKeyguardLock("Rosa");
        mKeyguardLock.disableKeyguard();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        // Used only by the reminder dialog built from this builder. "Update now" starts the
        // battery check, and the dialog closes on click as AlertDialog buttons do.
        builder.setNegativeButton(
                R.string.updatenow,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        checkBatteryStatus();
                        return;
                    }
                });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

             public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                 // Consuming Back keeps the dialog from being dismissed, so the user must choose a
                 // button or wait for the timer.
                 if (keyCode == KeyEvent.KEYCODE_BACK) {
                     Log.w("haman", "back was ate");
                     return true;
                 }
                 return false;
             }

        });

        // Below 2, the reminder dialog is built. After 5 s, and then every hour until onDestroy, the
        // timer calls the postpone listener as if the button were pressed. That schedules the next
        // alarm and finishes the activity without user input.
        if (reminderCount < 2) {
            builder.setPositiveButton(R.string.nextpwron, listener);
            builder.setMessage(R.string.reminder);
           reminderTimer = new Timer();
           reminderTimer.schedule(new TimerTask() {
                public void run() {
                    listener.onClick(null, 0);
                }
            }, 5000, 3600000);
           remindingDialog = builder.create();
           return remindingDialog;
        } else {
            // The timer thread cannot touch the dialog, so each one-second tick posts message 1
            // for mHandler to redraw the text. After 10 ticks countDown reaches 0, and every later
            // tick calls checkBatteryStatus, until onDestroy cancels the timer.
            countdownTimer = new Timer();
            countdownTimer.schedule(new TimerTask() {
                public void run() {
                    Log.w("fotareminder", "countDown start");
                    if (countDown == 0) {
                        Log.w("haman", "countDown == 0");
                        checkBatteryStatus();
                    } else {
                        Log.w("fotareminder", "countDown != 0");
                        mHandler.sendMessage(mHandler.obtainMessage(1, countDown, 0));
                        if(countDown >= 0){
                            countDown--;
                            Log.w("fotareminder", "countDown: "+String.valueOf(countDown));
                        }
                    }
                }
            }, 0, 1000);

            TelephonyManager teleMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            Log.w("haman", "goto Recovery mode in fotaReminder" + context + "path is " + packageFile);
            // While a call is ringing or off-hook, the update button is disabled and the countdown
            // is stopped at 0. When the phone goes idle with the countdown at 0 (or below, when a
            // tick ran while a call stopped it), the battery check starts, so the update waits until
            // the call ends.
            callListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    Log.i("fotareminder", "onCreateDialog 11 state ="+state);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            if(countDown <= 0){
                                checkBatteryStatus();
                            }
                            rebootDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        break;

                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        //FALLTHROUGH
                        case TelephonyManager.CALL_STATE_RINGING:
                            rebootDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            // If the countdown had already run out, the timer is not cancelled
                            // here, and its ticks keep calling checkBatteryStatus during the call.
                            if(countDown != 0){
                                    countdownTimer.cancel();
                                    countDown = 0;
                                }
                        break;
                        default:
                        break;
                    }
                }
            };
            teleMgr.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

            // onContentChanged resets the title and an initial countdown message; after that,
            // mHandler supplies the live text.
            rebootDialog = new AlertDialog(this){  
                public void onContentChanged() {
                   setTitle(R.string.app_name);
                   setMessage("xx"
                       + getString(R.string.countdown) + String.valueOf(countDown) + getString(R.string.sec));
                }
            };
            // Stops the countdown only while it is still running, then starts the battery check.
            // Later ticks at 0 register nothing more once regIntent is set.
            rebootDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.updatenow), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton)   {   
                    if(countDown != 0){
                        countdownTimer.cancel();
                    }
                    checkBatteryStatus();
                    return;   
                }   
            });
            rebootDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Log.w("haman", "back was ate");
                       return true;
                    }
                    return false;
                 }

           });
          
            // TYPE_SYSTEM_ALERT draws the dialog above other applications' windows; the platform
            // allows this type only with the system-alert-window permission.
            rebootDialog.getWindow().setAttributes(new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            rebootDialog.setTitle(R.string.app_name);
            return rebootDialog;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("fotareminder", "onDestroy");
        FotaAlertWakeLock.release();
        mKeyguardLock.reenableKeyguard();
        if (reminderTimer != null) {
            reminderTimer.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (callListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

}
