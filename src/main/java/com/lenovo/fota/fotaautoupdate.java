/*
 * Settings screen with two radio buttons that switch automatic update checks on or off. It shows
 * the stored AutoUpdate preference; on each change it saves the new value, writes or deletes the
 * timequy timestamp file, and broadcasts the open/close update action that fotaReceiver handles.
 */
package com.lenovo.fota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

/************fotaautoupdate wiil get  the autoUpdate info *****/
public class fotaautoupdate extends Activity {
	private RadioButton mOnRadioButton;
	private RadioButton mOffRadioButton;
	Context mContext;
	SharedPreferences mPrefs;
	RadioGroup mRadioGroup;
	String timesquy = "/data/data/com.lenovo.fota/timequy";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoupdate);
		mContext = this;
		mRadioGroup = (RadioGroup) findViewById(R.id.AutoUpdateRadioGroup);
		mOnRadioButton = (RadioButton) findViewById(R.id.autoupdateOn);
		mOffRadioButton = (RadioButton) findViewById(R.id.autoupdateOff);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		boolean mode = mPrefs.getBoolean("AutoUpdate", false);
		// The buttons are set before the listener is attached, so showing the stored value sends
		// no broadcast.
		if (mode == true) {
			mOnRadioButton.setChecked(true);
		} else {
			mOffRadioButton.setChecked(true);
		}
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.d("fota", "checkedid=" + checkedId);
						Intent intent = new Intent(
								"com.lenovo.fota.openorcloseupdate");

						if (mOnRadioButton.isChecked()) {
							Log.d("fota", "checkedOn");
							// commit writes synchronously, so the preference is saved before the
							// broadcast goes out.
							mPrefs.edit().putBoolean("AutoUpdate", true)
									.commit();
							// Records when auto-update was switched on, in milliseconds since the
							// epoch.
							fotaquyndl.writeFile(timesquy, String.valueOf(System.currentTimeMillis()));
							intent.putExtra("openAutoUpdate", true);
							mContext.sendBroadcast(intent);
						} else if (mOffRadioButton.isChecked()) {
							Log.d("fota", "checkedOff");
							mPrefs.edit().putBoolean("AutoUpdate", false)
									.commit();
							// Switching off removes the timestamp file so no old time is left
							// behind.
							File f = new File(timesquy);
							if (f.exists()) {
								f.delete();
							}
							intent.putExtra("openAutoUpdate", false);
							mContext.sendBroadcast(intent);
						}
					}

				});

	}

}
