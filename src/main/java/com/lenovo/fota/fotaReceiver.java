/*
 * Routes system and app broadcasts to the update services and screens. Each action is matched in
 * turn and either starts the fotadl or fotacheck service with an extra naming the task, or opens a
 * screen by action name. Auto-update checks run only when a network is available, the AutoUpdate
 * preference that fotaautoupdate writes is on, and fotaquyndl.checkQuyTime returns true.
 */
package com.lenovo.fota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class fotaReceiver extends BroadcastReceiver {

	private ArrayList<String> infoStrlist = new ArrayList<String>(13);
	private String btSucc = null;
	private String fsSucc = null;
	private String bpSucc = null;
	private String rcSucc = null;
	private final String path = "mnt/sdcard/otadata/";
	private final String reportFileName = path + "report";
	String timestamp = "/data/data/com.lenovo.fota/timestamp";
	String timeFlag = "/data/data/com.lenovo.fota/timeflag";

	File fileTimeFlag = new File(timeFlag);
	boolean existes = false;
	boolean netWorkConnected = false;
	fotaReceiver context = this;
	public void onReceive(Context context, Intent intent) {
		String ACTION = intent.getAction();
		Log.w("fotaReceiver", "OnReceove ===" + ACTION);
		// After boot, a report file left in the otadata folder means a report still has to be
		// sent, so fotadl is started to send it.
		if (ACTION.equals("android.intent.action.BOOT_COMPLETED")) {
			File file = new File(reportFileName);

			if (file.exists()) {// check there is a report or no,if there
								// is,send it
				Intent i = new Intent();
				i.setClass(context, fotadl.class);
				Log.w("fotaReceiver", "go to send report");
				i.putExtra("com.lenovo.fotaquy", "send report");
				context.startService(i);
			}

		} 
		//start up fota service
		else if (ACTION.equals("rfus001")) {
			Intent i = new Intent();
			i.setClass(context, fotacheck.class);
			Log.w("fotaReceiver", "go to check push");
			i.putExtra("com.lenovo.fotaquy", "check push");
			context.startService(i);			
		}else if (intent.getAction().equals("com.lenovo.fota.openorcloseupdate")) {
			boolean openAutoUpdate = intent.getBooleanExtra("openAutoUpdate",
			false);
			if (openAutoUpdate) {
			// Turning auto-update on calls checkQuyTime and ignores its result; turning it off
			// calls AutoUpdate with 0.
			fotaquyndl.checkQuyTime(context);
			} else {
			fotaquyndl.AutoUpdate(0, context);
			}
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
					|| intent.getAction().equals("com.lenovo.fota.autoupdate")) {
				 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
				 // getActiveNetworkInfo returns null when there is no active network, and the
				 // check below treats that as disconnected.
				 NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo(); 				
				if ((networkInfo == null) || (!networkInfo.isAvailable())) {
					Log.w("fotaReceiver", "network NOT connect in fotaReceiver ");
					netWorkConnected = false;
				} else {
				Log.w("fotaReceiver", "network connected in fotaReceiver " + networkInfo.toString());
				netWorkConnected = true;
				}
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean AutoUpdate = preferences.getBoolean("AutoUpdate", false);

				// Because of the && order, checkQuyTime runs only after the network is up and
				// AutoUpdate is true.
				if (netWorkConnected && AutoUpdate
						&& fotaquyndl.checkQuyTime(context)) {
					Intent i = new Intent();
					i.setClass(context, fotacheck.class);
					Log.w("fotaReceiver", "go to check push when network is ok~");
					i.putExtra("com.lenovo.fotaquy", "check push");
					context.startService(i);
				}

			
		} else if (ACTION.equals("com.lenovo.fota.showpush")) {
			// Only logs the current download state; the service is the one that shows the
			// notification.
			Log.w("fotaReceiver", "Fota DL state:"+String.valueOf(fotaquyndl.getFotaDLState()));
			Intent i = new Intent();
			i.setClass(context, fotacheck.class);
			i.putExtra("com.lenovo.fotaquy", "show notification");
			context.startService(i);
		} else if (ACTION.equals("com.lenovo.fota.reminder1")) {
			Intent i = new Intent();
			i.setAction("com.lenovo.fota.reminding1");
			// FLAG_ACTIVITY_NEW_TASK is needed because the context a receiver gets is not an
			// activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (ACTION.equals("com.lenovo.fota.reminder2")) {
			String voltage =  fotareminder.getVoltageNow();
			Log.i("fotaReceiver", "in reciver voltage is " + voltage);
			// The reminder screen opens only when the reading parses to an integer above 30: "45"
			// opens it and "30" does not, and a non-numeric string makes parseInt throw
			// NumberFormatException.
			if (Integer.parseInt(voltage) > 30) {
				Intent i = new Intent();
				i.setAction("com.lenovo.fota.reminding2");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (ACTION.equals("com.lenovo.bakrestore.system.update.systemupdatereceiver.send.back")) {
			// back up success
			Intent intent1 = new Intent();
			// The backup success and failure broadcasts each open a matching result screen by
			// action name.
			intent1.setAction("com.lenovo.fota.backupfinished");
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
		} else if (ACTION.equals("com.lenovo.bakrestore.system.update.systemupdatereceiver.send.fail")) {
			// back up fail
			Intent intent1 = new Intent();
			intent1.setAction("com.lenovo.fota.backupfailed");
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
		}
	}
}
