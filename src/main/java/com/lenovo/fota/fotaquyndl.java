/*
 * Runs an on-device update flow in one Activity, from checking a server for a new build through
 * downloading it, checking its MD5, an optional data backup and handing off to recovery. onCreate
 * first decides, from updinfo.xml and the package on the SD card, whether a complete package for
 * this build is already present; if so it shows the install screen, otherwise it binds two remote
 * services and shows the main screen. Button listeners and the remote callback post numbered
 * messages to mHandler, which switches layouts and records the current screen in the static
 * m_iState so that showUi can rebuild it after a configuration change. Static helpers read single
 * XML tags from the release file, keep one-line text files under the app data directory and
 * schedule alarms through AlarmManager.
 */
package com.lenovo.fota;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class fotaquyndl extends Activity {

	/**
	 * Download percent, 0 to 100, shared by the message-16 polling loop, handler case 2 and
	 * showUIDownloading; once it reaches 100 the polling loop stops rescheduling itself.
	 */
	private static int mProgress = 0;// update progress percent

	// Notification
	private NotificationManager mNotiMgr = null;
	/**
	 * Drawable id of the notification now posted, used as both its icon and its notification id; 0
	 * means none is posted, and each new notification cancels the previous one first.
	 */
	private static int mNotifState = 0;// mark which notification
	/**
	 * Id of the dialog last built by onCreateDialog; showUi re-creates it after a configuration
	 * change, and the dialog buttons reset it to 0.
	 */
	private int mDialogNumber = 0;// mark which dialog

	/**
	 * Cached on the first AutoUpdate call and reused, so every later call replaces the same
	 * pending alarm rather than adding a new one.
	 */
	private static PendingIntent m_autoUpdateIntent = null;
	private final static String FOTALOG = "FotaQuy_And_DL";

	/**
	 * Set only in onCreate once the SD card is mounted; onCreateDialog and the recovery path use
	 * it, so it stays null if onCreate returned early.
	 */
	private static Context context = null;
	private boolean mIsBound;// whether service is bond
	/**
	 * Screen code read by showUi and getFotaDLState: 101 main, 102 querying, 105 downloading, 106
	 * update offered, 107 ready to install, 108 backing up, 109 verifying; onDestroy sets it back
	 * to 100.
	 */
	private static int m_iState = 100;
	private static int m_aState;
	/**
	 * Controls handler case 2: 0 lets it switch to the verify layout, 304 skips the MD5 check.
	 * Case 8 sets it to 1111 and onPostExecute resets it to 0.
	 */
	private static int m_dState = 0;
	// Time of the last update.
	private static String m_strLastUpdTime = null;

	// Version on Board
	private static String m_strLocalVer = null;
	// Service Connections
	Ifotadl mService = null;
	ISecondary mSecondaryService = null;
	/**
	 * Registered for call-state changes in showUIAfterDownloading and unregistered in onDestroy.
	 */
	private final PhoneStateListener mTeleListener = new TeleListener();

	/**
	 * Registered only by rebootListener when the voltage check fails; registering for this sticky
	 * broadcast delivers the current battery state at once, and onBatteryInfoReceiver unregisters
	 * it.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The defaults of level 0 and scale 100 make a missing extra read as 0 percent,
				// which leads to the low-battery warning.
				int iBatteryLevel = intent.getIntExtra("level", 0);
				int iBatteryScale = intent.getIntExtra("scale", 100);
				onBatteryInfoReceiver(iBatteryLevel, iBatteryScale);
			}
		}
	};
	/**
	 * Starts a server query: it shows the query layout and asks the secondary service to send
	 * device info; the answer comes back through stateChanged as message 1, 3 or 4.
	 */
	final View.OnClickListener checkUpdListener = new View.OnClickListener() {
		@SuppressWarnings("static-access")
		public void onClick(View v) {
			setContentView(R.layout.qryinfo);

			// Checks mSecondaryService over and over; if the service never connects, iTimer ends
			// at 101 and the guard below skips the send.
			int iTimer = 0;
			while (true) {
				if (null == mSecondaryService) {
					FotaLogD("wait for connectting to service, iTimer = "
							+ iTimer);
					iTimer++;
					if (iTimer > 100) {
						break;
					}
				} else {
					break;
				}
			}

			if (iTimer <= 100) {
				try {
					mSecondaryService.sendFollowingActionMsg("send device info");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			Button updateCancelBtn = (Button) findViewById(R.id.updatecancel);
			updateCancelBtn.setOnClickListener(CancelListener);
			// State 102 lets showUi rebuild this query screen after a rotation.
			m_iState = 102;
		}
	};
	
	/**
	 * Offered when the package on disk already matches the expected size; message 2 then runs the
	 * finish path of notification, progress 100 and MD5 check.
	 */
	final View.OnClickListener nextStepListener = new View.OnClickListener() {
		public void onClick(View v) {
			mHandler.sendMessage(mHandler.obtainMessage(2));
			m_iState = 109;
			FotaLogD("show verify UI in nextStepListener.");
			setContentView(R.layout.verify);
		}
	};

	/**
	 * Starts or retries a download, but only when showUIDownloading found enough free space and
	 * built the progress screen; message 16 with delay 0 starts progress polling at once.
	 */
	final View.OnClickListener installUpdListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clears any earlier notification, such as a failure notice, before a new attempt.
			mNotiMgr.cancelAll();
			if (null != mSecondaryService && true == showUIDownloading()) {
				m_iState = 105;
				try {
					mSecondaryService.sendFollowingActionMsg("download updpack");
					mHandler.sendEmptyMessageDelayed(16, 0);

					if (mNotifState != 0) {
						mNotiMgr.cancel(mNotifState);
					}
					mNotifState = R.drawable.dling;
					setNotification(mNotifState);
				} catch (RemoteException e) {
					// A failed remote call is handled like a failed download: message 4 shows
					// dialog 4 and posts the failure notification.
					mHandler.sendMessage(mHandler.obtainMessage(4));
				}
			}
		}
	};
	/**
	 * Ends the whole process after clearing notifications, rather than just finishing the
	 * Activity.
	 */
	final View.OnClickListener CancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			mNotiMgr.cancelAll();
			System.exit(0);
		}
	};
	/**
	 * Asks for confirmation, then removes the update directory and exits the process; Cancel only
	 * logs.
	 */
	final View.OnClickListener DeletedataListener = new View.OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(fotaquyndl.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.deletedata)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mNotiMgr.cancelAll();
									FotaLogD("Clear directory "
											+ getUpdPkgDirName());

									File delPath = new File(getUpdPkgDirName());
									if (delPath.exists()) {
										// Only direct children are deleted, so if one of them is a
										// non-empty directory the final directory delete returns
										// false, and that result is only logged.
										File[] delList = delPath.listFiles();
										boolean bRtn;
										for (int iIndex = 0; iIndex < delList.length; iIndex++) {
											bRtn = delList[iIndex].delete();
											FotaLogD("del file "
													+ delList[iIndex].getName()
													+ ", index = " + iIndex
													+ ", return " + bRtn);
										}

										bRtn = delPath.delete();
										FotaLogD("delete path return " + bRtn);
									}

									System.exit(0);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FotaLogD("setNegativeButton.OnClickListener().");
								}
							}).show();
		}
	};
	/**
	 * Schedules a one-shot wake-up broadcast of the reminder action 5 * 60 * 1000 = 300000 ms from
	 * now, then closes the screen.
	 */
	final View.OnClickListener nextPwronListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlarmManager reminder = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent();
			intent.setAction("com.lenovo.fota.reminder1");
			PendingIntent sender = PendingIntent.getBroadcast(fotaquyndl.this,
					0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			reminder.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ 5 * 60 * 1000, sender);
			finish();
		}
	};
	final View.OnClickListener rebootListener = new View.OnClickListener() {
		public void onClick(View v) {
			String strVoltage = fotareminder.getVoltageNow();
			// Integer.parseInt throws NumberFormatException if the voltage text is not a plain
			// integer.
			int iVoltage = Integer.parseInt(strVoltage);
			FotaLogD("strVoltage = " + strVoltage + ", iVoltage = " + iVoltage);
			// Above 30 the device goes straight to recovery; otherwise the battery percentage
			// decides, through mBatInfoReceiver.
			if (iVoltage > 30) {
				gotoRecoveryMode(context);
				finish();
			} else {
				registerReceiver(mBatInfoReceiver, new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED));
			}
		}
	};

	/**
	 * Runs on the main thread and drives every screen change: 1 version answer, 2 download done, 3
	 * query failed, 4 download failed, 5 resend device info, 6 start backup, 7 backup failed, 8
	 * backup done or not needed, 16 progress poll, 64 discard data.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FotaLogD("handleMessage msg.what = " + msg.what);

			switch (msg.what) {
				case 1:
					// show get version from server UI.
					FotaLogD("send version success");
					m_iState = 106;

					// Without a release file the server answer cannot be read, so the query counts
					// as failed and dialog 3 offers a retry.
					File fupInfo = new File(getReleaseFileName());

					if (!fupInfo.exists()) {
						showDialog(3);
						break;
					}

					String strGetUpdInfo = getUpdateRelease("Code");

					FotaLogD("Code = " + strGetUpdInfo);
					// This server code leads to dialog 17, whose text is the invalid-firmware-name
					// string.
					if (null != strGetUpdInfo
							&& true == strGetUpdInfo.equals("FUS-0101")) {
						showDialog(17);
						break;
					}

					strGetUpdInfo = getUpdateRelease("Error");

					FotaLogD("Error = " + strGetUpdInfo);
					// An absent Error tag means no error was reported, so the flow goes on; any
					// Error value gives dialog 3.
					if (null == strGetUpdInfo
							|| true == strGetUpdInfo.equals("No this node")) {
						strGetUpdInfo = getUpdateRelease("downloadurl");
						FotaLogD("downloadurl = " + strGetUpdInfo);
						// Goes on when a downloadurl tag is present or firmwareupdate is an empty
						// element. An empty firmwareupdate means there is nothing newer (dialog
						// 128); otherwise the update is offered. Example: no downloadurl and a
						// firmwareupdate with text gives dialog 3.
						if (null == strGetUpdInfo
								|| false == strGetUpdInfo.equals("No this node")
								|| "no child node".equals(getUpdateRelease("firmwareupdate"))) {
							strGetUpdInfo = getUpdateRelease("firmwareupdate");
							FotaLogD("firmwareupdate = " + strGetUpdInfo);
							if (null != strGetUpdInfo
									&& true == strGetUpdInfo
											.equals("no child node")) {
								showDialog(128);
								break;
							}

							showUIInformedDownloading();

						} else {
							showDialog(3);
						}
					} else {
						showDialog(3);
					}

					break;

				// Marks the download finished: it swaps to the finished notification, forces
				// progress to 100 and fills in the widgets only if the current layout has them.
				case 2:
					// show download package finished UI and fotaVer verify UI.
					if (mNotifState != 0)
						mNotiMgr.cancel(mNotifState);
					mNotifState = R.drawable.dlfinish;
					setNotification(mNotifState);
					mProgress = 100;

					ProgressBar dlProgBar1 = (ProgressBar) findViewById(R.id.downloadprogress);
					if (null != dlProgBar1)
						dlProgBar1.setProgress(mProgress);

					TextView dlPercentView = (TextView) findViewById(R.id.downpercent);
					if (null != dlPercentView)
						dlPercentView.setText(getString(R.string.downloaded)
								+ mProgress
								+ getString(R.string.downloadedpercent));
					File updPkgFile = new File(getUpdPkgFileName());

					// A finished message with no package file on disk is treated as a failed
					// download.
					if (!updPkgFile.exists()) {
						showDialog(4);
						break;
					}

					if (m_dState == 0)
					{
						setContentView(R.layout.verify);
					}

					// The MD5 comparison runs in checkVerifyAsynTask off the main thread, and its
					// result returns through onPostExecute.
					if (m_dState != 304) {
						FotaLogD("go to md5verify");
						(new checkVerifyAsynTask()).execute((Void) null);
					}

					break;

				case 3:
					showDialog(3);
					break;

				case 4:
					showDialog(4);
					if (mNotifState != 0)
						mNotiMgr.cancel(mNotifState);
					mNotifState = R.drawable.dlfail;
					setNotification(mNotifState);
					break;

				// Reschedules itself every 500 ms while progress is below 100, reading the latest
				// percent from the secondary service. When the service or case 2 reaches 100, the
				// next run does nothing and the loop ends.
				case 16:
					if (mProgress < 100) {
						ProgressBar dlProgBar = (ProgressBar) findViewById(R.id.downloadprogress);
						mHandler.sendEmptyMessageDelayed(16, 500);
						dlProgBar.setProgress(mProgress);

						if (null != mSecondaryService) {
							try {
								mProgress = mSecondaryService
										.getDownloadProgress();
							} catch (RemoteException e) {
							}
							if (mProgress == 98)
								mProgress = mProgress + 1;
							dlProgBar.setProgress(mProgress);

							TextView dlPercentV = (TextView) findViewById(R.id.downpercent);
							dlPercentV.setText(getString(R.string.downloaded)
									+ mProgress
									+ getString(R.string.downloadedpercent));
						}
					}
					break;
				// Resends the device-info request. If the service is not yet connected it posts
				// message 5 again at once, so it keeps retrying until onServiceConnected sets
				// mSecondaryService.
				case 5:// Loop send version.
					// check free space
					StatFs statfs = new StatFs("mnt/sdcard");
					// getAvailableBlocks counts blocks, not bytes; fewer than 2 free blocks gives
					// the not-enough-space dialog 256.
					long lSpaceRemain = statfs.getAvailableBlocks();
					FotaLogD("lSpaceRemain = " + String.valueOf(lSpaceRemain));
					if (lSpaceRemain < 2L) {
						showDialog(256);
						break;
					}
					if (null != mSecondaryService) {
						FotaLogD("send ver in Loop 1nd");
						try {
							mSecondaryService
									.sendFollowingActionMsg("send device info");
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						FotaLogW("send ver in Loop");
						mHandler.sendMessage(mHandler
								.obtainMessage(5));
					}
					break;

				// Announces a backup request by broadcast; the result comes back through
				// onNewIntent as the backup-finished or backup-failed action, which posts message
				// 8 or 7.
				case 6:
					// Start backup data
					m_iState = 108;
					setContentView(R.layout.backup);
					Intent backupIntent = new Intent();
					backupIntent
							.setAction("com.lenovo.bakrestore.system.update.systemupdatereceiver.send");
					sendBroadcast(backupIntent);
					break;

				case 7:
					setContentView(R.layout.backup);
					showDialog(384);
					break;

				case 8:

					try {
						Process backupFinish = Runtime.getRuntime().exec("ls");
						String Line = new String();
						BufferedReader backupResult = new BufferedReader(
								new InputStreamReader(
										backupFinish.getInputStream()));
						// A non-zero value keeps a later message 2 from switching back to the
						// verify layout.
						m_dState = 1111;

						FotaLogD("BACKUPDATA_FINISHED, show fotaupdate");

						try {
							Line = backupResult.readLine();
							FotaLogD("Line = " + Line);
							// Any first output line other than this literal text moves to state
							// 107 and the install screen.
							if (false == Line.equals("Write AP FW OK")) {
								m_iState = 107;
								showUIAfterDownloading();
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								backupFinish.getInputStream().close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;

				// Deletes both the release file and the package so the next run starts from a
				// fresh query; dialog 1024 reuses the download-failed text and finishes the
				// Activity.
				case 64:
					// Remove the downloaded update data.
					new File(getReleaseFileName()).delete();
					new File(getUpdPkgFileName()).delete();
					showDialog(1024);
					break;
				default:
					FotaLogD("default");
			}
		}
	};
	/**
	 * Listeners and handler cases test mSecondaryService for null to learn whether this binding is
	 * live.
	 */
	private ServiceConnection mSecondaryConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mSecondaryService = ISecondary.Stub.asInterface(service);
			FotaLogI("onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mSecondaryService = null;
			FotaLogI("onServiceDISConnected");
		}
	};
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = Ifotadl.Stub.asInterface(service);
			try {
				// Registering the callback routes service state changes into stateChanged; without
				// it no download or query result reaches the UI.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even
				// do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted)
				// so there is no need to do anything here.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
		}
	};

	/**
	 * Called on a binder thread, so it only posts to mHandler: value 1 is delayed 500 ms, values 2
	 * to 4 are sent at once, and others are logged and dropped.
	 */
	private IfotadlCallback mCallback = new IfotadlCallback.Stub() {
		/**
		 * This is called by the remote service regularly to tell us about new
		 * values. Note that IPC calls are dispatched through a thread pool
		 * running in each process, so the code executing here will NOT be
		 * running in our main thread like most other things -- so, to update
		 * the UI, we need to use a Handler to hop over there.
		 */
		public void stateChanged(int value) {
			switch (value) {
			case 1:
				mHandler.sendMessageDelayed(mHandler.obtainMessage(value), 500);
				break;
			case 2:
			case 3:
			case 4:
				mHandler.sendMessage(mHandler.obtainMessage(value));
				break;
			default:
				FotaLogD("stateChanged default");
			}
		}
	};

	/*
	 * Creates the directory if it does not exist yet.
	 */
	private boolean CheckAndCreatedir(String strDirName) {
		FotaLogI("Entry CheckAndCreatedir strDirName = " + strDirName);

		File fDir = new File(strDirName);
		boolean bRtn = true;

		if (!fDir.exists()) {
			FotaLogD("file doesnot exist.");
			bRtn = fDir.mkdirs();
		}

		FotaLogI("Exit CheckAndCreatedir, bRtn = " + bRtn);

		return bRtn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FotaLogI("Entry onCreate verion 2.2.0.1");
		super.onCreate(savedInstanceState);

		String strExtStorageDir = Environment.getExternalStorageDirectory()
				.toString();
		FotaLogD("strExtStorageDir = " + strExtStorageDir);
		String strExtStorageState = Environment.getExternalStorageState();
		FotaLogD("strExtStorageState = " + strExtStorageState);
		if (false == strExtStorageState.equals(Environment.MEDIA_MOUNTED)) {
			FotaLogW("NO SDCard!");
			setContentView(R.layout.nosdcardinfo);
		} else {
			if (!CheckAndCreatedir(getUpdPkgDirName())) {
				return;
			}
			CheckAndCreatedir("/cache/recovery/");

			if (!writeTime()) {
				return;
			}

			context = this;
			File pkgFile = new File(getUpdPkgFileName());
			File infoFile = new File(getReleaseFileName());
			File flagFile = new File(getFlagFileName());

			boolean bFlag = false;
			mNotiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			long lSize = 0;
			long lUpdPkgSize = 0;
			int iLocalVerLen = 0;

			// The local build string is the reference for the prefix check on the package's source
			// version.
			m_strLocalVer = fotadl.getSystemproString("ro.build.display.id");
			iLocalVerLen = m_strLocalVer.length();
			FotaLogD("m_strLocalVer = " + m_strLocalVer + ", iLocalVerLen = "
					+ iLocalVerLen);

			boolean bInfoExist = infoFile.exists();
			boolean bPkgExist = pkgFile.exists();

			FotaLogD("File : " + getReleaseFileName() + " is " + bInfoExist);
			FotaLogD("File : " + getUpdPkgFileName() + " is " + bPkgExist);

			// A stored package counts as usable when its target version is set and differs from
			// the local build, and its source version ("name") equals the target, equals the local
			// build, or, when longer, starts with it. Example: local "A1", name "A1_x", target
			// "B2" passes on the prefix "A1".
			if (bInfoExist && bPkgExist) {
				String strSize = "";
				String strOrgVer = getUpdateRelease("name");
				int iOrgVerLen = strOrgVer.length();

				FotaLogD("strOrgVer = " + strOrgVer + ", iOrgVerLen = "
						+ iOrgVerLen);

				String strTargetVer = getUpdateRelease("object_to_name");
				FotaLogD("strTargetVer = " + strTargetVer);

				if ((true == strTargetVer.equals("0"))
						|| true == (strTargetVer.equals("No this node"))
						|| true == strTargetVer.equals(m_strLocalVer)
						|| true == strOrgVer.equals("0")
						|| true == (strOrgVer.equals("No this node"))) {
					bFlag = false;
					FotaLogW("Parameter error!");
				} else {
					if (strOrgVer.equals(strTargetVer)) {
						bFlag = true;
					} else {
						if (iOrgVerLen > iLocalVerLen) {
							String strOrgVerSub = strOrgVer.substring(0,
									iLocalVerLen);
							FotaLogW("strOrgVerSub = " + strOrgVerSub);

							if (strOrgVerSub.equals(m_strLocalVer)) {
								bFlag = true;
							} else {
								bFlag = false;
							}
						} else {
							FotaLogD("iOrgVerLen <= iLocalVerLen !");

							if (strOrgVer.equals(m_strLocalVer)) {
								bFlag = true;
							}
						}
					}

					// A compatible package also needs a length equal to the release "size" and the
					// flag file, which onPostExecute creates only after a successful MD5 check.
					// Long.parseLong throws on a non-numeric size.
					if (bFlag) {
						strSize = getUpdateRelease("size");
						lSize = Long.parseLong(strSize);
						lUpdPkgSize = pkgFile.length();
						FotaLogD("strSize = " + strSize + ", lSize = " + lSize
								+ ", lUpdPkgSize = " + lUpdPkgSize);
						if ((lUpdPkgSize == lSize) && flagFile.exists()) {
							bFlag = true;
						} else {
							bFlag = false;
						}
					} else {
						// An incompatible package is deleted, while a compatible one of the wrong
						// size is kept so the main screen can offer a retry or the next step.
						pkgFile.delete();
					}
				}
			}

			FotaLogD("bFlag = " + bFlag);
			// A verified, complete package goes straight to the install screen without binding the
			// services; every other case binds both and shows the main screen.
			if (bFlag) {
				m_iState = 107;
				showUIAfterDownloading();
			} else {
				bindService(new Intent(Ifotadl.class.getName()), mConnection,
						Context.BIND_AUTO_CREATE);
				bindService(new Intent(ISecondary.class.getName()),
						mSecondaryConnection, Context.BIND_AUTO_CREATE);
				mIsBound = true;

				m_iState = 101;
				// lUpdPkgSize and lSize stay 0 unless the size check above ran.
				showUIBeforeChecking(bPkgExist, lUpdPkgSize, lSize);
			}

			FotaLogI("Exit onCreate");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		m_iState = 100;

		// Detach our existing connection.
		if (mIsBound) {
			unbindService(mConnection);
			unbindService(mSecondaryConnection);
		}
		Intent intent2Dlservice = new Intent(
				"com.lenovo.fota.fotadl");
		// Stops the download service so it does not outlive this screen.
		stopService(intent2Dlservice);

		mIsBound = false;
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mTeleListener,
				PhoneStateListener.LISTEN_NONE);

		if (0 != mNotifState) {
			mNotiMgr.cancel(mNotifState);
			mNotifState = 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(R.string.app_name);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		FotaLogI("Entry onNewIntent (From push intent received).");

		String strAction = intent.getAction();
		FotaLogI("strAction = " + strAction);
		if (null != strAction) {
			if (strAction.equals("com.lenovo.fota.receivedpushwhenalive")) {
				FotaLogD("receivedpushwhenalive");
				setContentView(R.layout.qryinfo);

				if (null != mSecondaryService) {
					try {
						mSecondaryService
								.sendFollowingActionMsg("send device info");
					} catch (RemoteException e) {
						FotaLogE("sendFollowingActionMsg exception");
						e.printStackTrace();
					}
				} else {
					mHandler.sendMessage(mHandler
							.obtainMessage(5));
				}

				Button updateCancelBtn = (Button) findViewById(R.id.updatecancel);
				updateCancelBtn.setOnClickListener(CancelListener);
				m_iState = 102;
			} else if (strAction.equals("com.lenovo.fota.backupfinished")) {
				mHandler.sendMessage(mHandler
						.obtainMessage(8));
			} else if (strAction.equals("com.lenovo.fota.backupfailed")) {
				mHandler.sendMessage(mHandler
						.obtainMessage(7));
			}
		}

		FotaLogI("Exit onNewIntent.");
	}

	/*
	 * UI shown after the update package has been downloaded.
	 * 
	 * @param [IN] none
	 * 
	 * @return none
	 */
	public void showUIAfterDownloading() {
		FotaLogI("Entry showUIAfterDownloading.");
		setContentView(R.layout.fotaupding);

		TextView updSizeView1 = (TextView) findViewById(R.id.updpackinfo2);
		String strSize = getUpdateRelease("size");
		int iSize = 0;

		if (null != strSize && "" != strSize) {
			long lSize = Long.parseLong(strSize);
			// Integer division truncates: 2097152 bytes shows as 2048K, and 1500 bytes as 1K.
			iSize = (int) (lSize / 1024);
			FotaLogD("strSize = " + strSize + ", lSize = " + lSize
					+ ", iSize = " + iSize);
		}

		updSizeView1
				.setText(getString(R.string.updPackSize) + String.valueOf(iSize)
						+ "K");

		TextView languageView = (TextView) findViewById(R.id.release2);
		String strLanguage = getDescTagbyLang();

		FotaLogD("getDescTagbyLang = " + strLanguage);

		if (null != strLanguage && "" != strLanguage) {
			strLanguage = getUpdateRelease(strLanguage);
			FotaLogD("strLanguage = " + strLanguage);
			if (null != strLanguage && "" != strLanguage) {
				languageView.setText(strLanguage);
			}
		}

		RatingBar ratingBar1 = (RatingBar) findViewById(R.id.ratingbar2);
		String strlevel = getUpdateRelease("level");
		FotaLogD("strlevel = " + strlevel);

		if (null != strlevel && "" != strlevel) {
			int iLevel = Integer.parseInt(strlevel);
			FotaLogD("iLevel = " + iLevel);
			ratingBar1.setRating(iLevel);
		}

		Button btnNextPoweron = (Button) findViewById(R.id.nextpoweron);
		btnNextPoweron.setOnClickListener(nextPwronListener);

		Button btnReboot = (Button) findViewById(R.id.reboot);
		btnReboot.setOnClickListener(rebootListener);

		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (TelephonyManager.CALL_STATE_IDLE != teleMgr.getCallState()) {
			btnReboot.setEnabled(false);
		}
		teleMgr.listen(mTeleListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		FotaLogI("Exit showUIAfterDownloading.");
	}

	/*
	 * UI shown when update information has been received from the server.
	 * 
	 * @param [IN] none
	 * 
	 * @return none
	 */
	public void showUIInformedDownloading() {

		FotaLogI("Entry showUIInformedDownloading.");

		int iSize = 0;
		String strGetUpdInfo;

		try {
			strGetUpdInfo = getUpdateRelease("size");
			FotaLogD("size = " + strGetUpdInfo);
			if ((null == strGetUpdInfo)
					|| (true == strGetUpdInfo.equals("No this node"))) {
				FotaLogE("strGetUpdInfo is illegle.");
				setContentView(R.layout.qryinfo);
				return;
			}

			iSize = (int) (Long.parseLong(strGetUpdInfo) / 1024);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.fotadl);

		TextView updSizeView = (TextView) findViewById(R.id.updpackinfo);
		updSizeView.setText(getString(R.string.updPackSize)
				+ String.valueOf(iSize) + "K");

		strGetUpdInfo = getUpdateRelease("level");
		FotaLogD("level = " + strGetUpdInfo);

		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingbar);
		if ((null == strGetUpdInfo)
				|| (true == strGetUpdInfo.equals("No this node"))) {
			ratingBar.setRating(0);
		} else {
			ratingBar.setRating(Integer.parseInt(strGetUpdInfo));
		}

		String strDescTag = getDescTagbyLang();
		FotaLogD("strDescTag = " + strDescTag);
		if (null != strDescTag) {
			strGetUpdInfo = getUpdateRelease(strDescTag);
			FotaLogD("strDesc = " + strGetUpdInfo);
			if (null != strGetUpdInfo) {
				if (true == strGetUpdInfo.equals("parse error")
						|| true == strGetUpdInfo.equals("No this node")) {
					FotaLogE("strGetUpdInfo is illegle.");
					showDialog(3);
					return;
				}

				TextView releaseView = (TextView) findViewById(R.id.release);
				releaseView.setText(strGetUpdInfo);
			}
		}

		Button installUpdate = (Button) findViewById(R.id.installupdate);
		installUpdate.setOnClickListener(installUpdListener);

		FotaLogI("Entry showUIInformedDownloading.");
	}

	/*
	 * UI in main screen.
	 * 
	 * @param [IN] none
	 * 
	 * @return none
	 */
	public void showUIBeforeChecking(boolean bFileExist, long lFileSize,
			long lSize) {
		FotaLogI("Entry showUIBeforeChecking.");

		setContentView(R.layout.fotamain);

		Button buttonCleandata = new Button(this);
		buttonCleandata.setText(R.string.cleandata);

		TextView promptView = new TextView(this);
		promptView.setTextAppearance(this,
				android.R.style.TextAppearance_Medium);

		TextView timeView = (TextView) findViewById(R.id.time);

		// lastUpdateTime holds seconds since the epoch, written by gotoRecoveryMode, so the
		// current time below is divided by 1000 before comparing.
		m_strLastUpdTime = readFile("/data/data/com.lenovo.fota/lastUpdateTime",
				0);
		FotaLogD("m_strLastUpdTime = " + m_strLastUpdTime);
		if (null == m_strLastUpdTime || 0 == m_strLastUpdTime.length()) {
			timeView.setText(getString(R.string.havenotupdate));
		} else {
			long lLastUpdTime = Long.parseLong(m_strLastUpdTime);
			FotaLogD("lLastUpdTime = " + lLastUpdTime);
			if (lLastUpdTime != 0) {
				long lcurTime = System.currentTimeMillis();
				FotaLogD("lcurTime = " + String.valueOf(lcurTime));

				if (lLastUpdTime > (lcurTime / 1000)) {
					timeView.setText(getString(R.string.havenotupdate));
				} else {
					// Despite its name this difference is in seconds: 200000 s exceeds 86400, so
					// it shows 200000 / 86400 = 2 days; one day or less shows the updated-recently
					// text.
					long lMillis = (lcurTime / 1000 - lLastUpdTime);
					if (lMillis > 24 * 3600) {
						int days = (int) (lMillis / (24 * 3600));
						timeView.setText(getString(R.string.days_from_last_update)
								+ " "
								+ Integer.toString(days)
								+ " "
								+ getString(R.string.day));
					} else {
						timeView.setText(getString(R.string.days_have_updated));
					}
				}
			}
		}

		Button checkUpdateBtn = new Button(this);

		// A package larger than the expected size falls through to the Check update branch.
		if (bFileExist && lFileSize <= lSize) {
			if (lFileSize < lSize) {
				promptView.setText(R.string.broken_dl_package);
				checkUpdateBtn.setText(R.string.RetryDL);
				checkUpdateBtn.setOnClickListener(installUpdListener);
				buttonCleandata.setOnClickListener(DeletedataListener);
			} else if (lFileSize == lSize) {
				promptView.setText(R.string.completed);
				checkUpdateBtn.setText(R.string.nextstep);
				checkUpdateBtn.setOnClickListener(nextStepListener);
			}
		} else {
			promptView.setText(R.string.query_update_info);
			checkUpdateBtn.setText(R.string.ckupdate);
			checkUpdateBtn.setOnClickListener(checkUpdListener);
		}

		promptView.setPadding(20, 0, 15, 0);
		checkUpdateBtn.setMinWidth(100);

		LinearLayout.LayoutParams marginLayoutPara = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		marginLayoutPara.setMargins(0, 0, 20, 0);

		LinearLayout ll = (LinearLayout) findViewById(R.id.fotamainll);
		ll.addView(promptView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
		ll.addView(checkUpdateBtn, marginLayoutPara);

		String strChkUpdBtn = checkUpdateBtn.getText().toString();
		String strRetryDL = getString(R.string.RetryDL);
		FotaLogD("strChkUpdBtn = " + strChkUpdBtn + ", strRetryDL = "
				+ strRetryDL);
		// The clean-data button is added only when the Retry label was chosen, which is found by
		// comparing the button text with that string.
		if (strChkUpdBtn.equals(strRetryDL)) {
			ll.addView(buttonCleandata, marginLayoutPara);
		}

		FotaLogI("Exit showUIBeforeChecking.");
	}

	/*
	 * UI shown when downloading update packege.
	 * 
	 * @param [IN] none
	 * 
	 * @return true, show UI succeed; false, don't show.
	 */
	public boolean showUIDownloading() {
		boolean bRtn = false;
		FotaLogI("Entry showUIDownloading.");

		StatFs fs = new StatFs("mnt/sdcard");
		long lAvailBlocks = fs.getAvailableBlocks();
		int iBlockSize = fs.getBlockSize();

		FotaLogD("sdcard remain space : " + String.valueOf(lAvailBlocks)
				+ ", iBlockSize = " + iBlockSize);

		String strUpdPkgSize = getUpdateRelease("size");

		FotaLogD("strUpdPkgSize = " + strUpdPkgSize);

		if ((0 < iBlockSize) && null != strUpdPkgSize) {
			if ("" != strUpdPkgSize) {
				long lUpdPkgSize = Long.parseLong(strUpdPkgSize);
				double dUpdPkgSize = (lUpdPkgSize * 1.5) / iBlockSize;

				FotaLogD("dUpdPkgSize = " + dUpdPkgSize);

				if (lAvailBlocks < dUpdPkgSize) {
					showDialog(256);
				} else {
					setContentView(R.layout.fotagetupd);

					// Set Download percent value.
					TextView DlingPercentView = (TextView) findViewById(R.id.downpercent);
					DlingPercentView.setText(getString(R.string.downloaded)
							+ " 0 " + getString(R.string.downloadedpercent));

					// Set update level Star.
					String strLevel = getUpdateRelease("level");
					FotaLogD("strLevel = " + strLevel);

					if (null != strLevel && "" != strLevel) {
						RatingBar ratingBar1 = (RatingBar) findViewById(R.id.ratingbar1);
						ratingBar1.setRating(Integer.parseInt(strLevel));
					}

					if (null != strLevel && "" != strLevel) {
						int iSizeK = (int) (lUpdPkgSize / 1024);
						TextView sizeView = (TextView) findViewById(R.id.updpackinfo1);
						sizeView.setText(getString(R.string.updPackSize)
								+ String.valueOf(iSizeK) + "K");
					}

					// Get language tag.
					String strDesc = getDescTagbyLang();
					TextView releaseView1 = (TextView) findViewById(R.id.dlingrelease);
					releaseView1.setText(getUpdateRelease(strDesc));

					Button downloadcancel = (Button) findViewById(R.id.downloadcancel);
					downloadcancel.setOnClickListener(CancelListener);

					// Set progress bar value.
					ProgressBar DownLoadPb = (ProgressBar) findViewById(R.id.downloadprogress);
					DownLoadPb.setProgress(mProgress);

					bRtn = true;
				}
			}
		}

		FotaLogI("Exit showUIDownloading, bRtn = " + bRtn);

		return bRtn;
	}

	/*
	 * @override
	 */
	protected Dialog onCreateDialog(int id) {

		int strId = 0;
		mDialogNumber = id;

		FotaLogI("onCreateDiag id = " + id);

		switch (id) {

		case 3:
			strId = R.string.sendVerFailed;
			break;

		case 4:
		case 1024:
			strId = R.string.dlUpdFailed;
			break;

		case 256:
			strId = R.string.noenoughspace;
			break;

		case 17:
			strId = R.string.invailedfwname;
			break;

		case 128:
			strId = R.string.latestversion;
			break;

		case 384:
			strId = R.string.backupFailure;
			break;

		case 512:
			strId = R.string.noenoughmemory;
			break;

		case 640:
			strId = R.string.unzipFailed;
			break;

		case 768:
			strId = R.string.verificationFailure;
			break;

		case 896:
			strId = R.string.md5sumFailed;
			break;

		default:
			strId = 0;
		}

		// This covers 256, 384, 768, 896 and 1024 as well as 128, so those failures close the
		// screen instead of offering a retry.
		if (id >= 128) {
			return new AlertDialog.Builder(context)
					.setTitle(R.string.app_name)
					.setMessage(strId)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mDialogNumber = 0;
									finish();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean bFlag = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								bFlag = true;
								FotaLogD("back was ate");
							}
							return bFlag;
						}
					}).create();
		} else {
			return new AlertDialog.Builder(context)
					.setTitle(R.string.app_name)
					.setMessage(strId)
					.setPositiveButton(R.string.downloadagain,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mNotiMgr.cancel(mNotifState);
									mDialogNumber = 0;
									if (id == 4) {
										installUpdListener.onClick(null);
									} else {
										checkUpdListener.onClick(null);
									}
								}
							})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mDialogNumber = 0;
									FotaLogD("click exit");
									System.exit(0);
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean bFlag = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								bFlag = true;
							}
							return bFlag;
						}
					}).create();
		}
	}

	/**
	 * Parses the whole file on every call and returns the text of the first child of the first
	 * element with this tag. Sentinels: "No this node" for no such element, "no child node" for an
	 * empty element, "parse error" for malformed XML, "0" for a missing file or other parser or
	 * I/O failure.
	 */
	private static String getUpdateReleaseCommon(String tag, String filePath) {
		DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
		File sourceXmlFile;
		InputSource inputSource;
		DocumentBuilder builder;
		String URI;

		try {
			builder = factory.newDocumentBuilder();
			sourceXmlFile = new File(filePath);
			
			if (sourceXmlFile.exists()) {
				URI = sourceXmlFile.toURI().toString();// Get URI of this xml
				// file.
				inputSource = new InputSource(URI);

				NodeList nl = builder.parse(inputSource)
						.getElementsByTagName(tag);

				if (nl.getLength() == 0) {
					FotaLogD("no this node");
					return "No this node";
				}

				for (int i = 0; i < nl.getLength(); i++) {
					Node targetNode = nl.item(i);

					if (null != targetNode) {
						if (null == targetNode.getFirstChild()) {
							return "no child node";
						}

						// If that first child is itself an element, getNodeValue returns null,
						// which is why callers also test for null.
						return targetNode.getFirstChild().getNodeValue();
					}
				}
			} else {
				FotaLogW(filePath + "doesn't exist!");
			}
		} catch (SAXException e) {
			return "parse error";
		} catch (ParserConfigurationException e) {
		} catch (IOException e) {
		}
		return "0";
	}

	public static String getUpdateRelease(String tag) {
		return getUpdateReleaseCommon(tag, getReleaseFileName());
	}

	/**
	 * Reads the copy of the release file kept under the app data directory rather than on the SD
	 * card.
	 */
	public static String getUpdateReleaseTmp(String tag) {
		return getUpdateReleaseCommon(tag,
				"/data/data/com.lenovo.fota/updinfo.xml");
	}

	/**
	 * Stores the current time in milliseconds; if the write fails, onCreate stops before building
	 * any screen.
	 */
	private static boolean writeTime() {
		String strTime = String.valueOf(System.currentTimeMillis());
		String strFileName = "/data/data/com.lenovo.fota/timestamp";

		FotaLogI("Entry writeTime, strTime = " + strTime);
		boolean bRtn = writeFile(strFileName, strTime);
		FotaLogI("Exit writeTime, bRtn = " + bRtn);

		return bRtn;
	}

	/**
	 * Keeps a 604800000 ms (7 days) query cycle in the timequy file. On first run it stores now,
	 * schedules an alarm 7 days ahead and returns false. Later calls return true and restart the
	 * cycle when more than 7 days separate now from the stored time; otherwise they reschedule at
	 * stored + 7 days.
	 */
	public static boolean checkQuyTime(Context context) {
		boolean bRtn = false;
		FotaLogI("Entry CheckQuyTime.");
		File quyTime = new File("/data/data/com.lenovo.fota/timequy");

		// Query interval: 7 days in milliseconds.
		if (false == quyTime.exists()) {
			try {
				quyTime.createNewFile();
				writeFile("/data/data/com.lenovo.fota/timequy",
						String.valueOf(System.currentTimeMillis()));
				AutoUpdate(
						(System.currentTimeMillis() + 604800000L),
						context);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			String strTime = readFile("/data/data/com.lenovo.fota/timequy", 0);
			FotaLogD("checkQuyTime time is " + strTime);

			long lLastTime = Long.parseLong(strTime);

			// Math.abs also restarts the cycle when the stored time is more than 7 days in the
			// future.
			if (Math.abs(lLastTime - System.currentTimeMillis()) > 604800000L) {
				writeFile("/data/data/com.lenovo.fota/timequy",
						String.valueOf(System.currentTimeMillis()));
				AutoUpdate(
						(System.currentTimeMillis() + 604800000L),
						context);
				bRtn = true;
			} else {
				AutoUpdate((lLastTime + 604800000L), context);
			}
		}
		FotaLogI("Exit CheckQuyTime.");
		return bRtn;
	}

	/**
	 * Sets a wake-up alarm at the absolute wall-clock time given in milliseconds; because the
	 * PendingIntent is shared, only the latest requested time stays pending.
	 */
	public static void AutoUpdate(long time, Context context) {
		FotaLogI("Entry AutoUpdate.");

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);

		if (m_autoUpdateIntent == null) {
			Intent intent = new Intent();
			intent.setAction("com.lenovo.fota.autoupdate");
			FotaLogD("context:" + context);

			m_autoUpdateIntent = PendingIntent.getBroadcast(context, 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		FotaLogD("m_autoUpdateIntent:" + m_autoUpdateIntent + ", time" + time);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, m_autoUpdateIntent);
		FotaLogI("Exit AutoUpdate.");
	}

	/**
	 * Returns true only when both release files exist and the SD-card target version ends with the
	 * data-directory one; example "X_1.2" and "1.2" match. If neither file has the tag, both calls
	 * return "No this node", which also matches.
	 */
	public static boolean compileVersion() {
		boolean bResult = false;
		FotaLogI("Entry compileVersion.");

		File updInfoSD = new File(getReleaseFileName());
		File updInfoData = new File("/data/data/com.lenovo.fota/updinfo.xml");

		do {
			// If there is no temporary update file or
			// there is not new pkg
			if (false == updInfoData.exists()) {
				FotaLogW(updInfoData + "doesn't exist.");
				break;
			}
			if (false == updInfoSD.exists()) {
				FotaLogW(updInfoSD + "doesn't exist.");
				break;
			}

			String strTargetVerOnSD = getUpdateRelease("object_to_name");
			String strTargetVerOnData = getUpdateReleaseTmp("object_to_name");

			if (null == strTargetVerOnSD || null == strTargetVerOnData) {
				break;
			}

			FotaLogD("strTargetVerOnSD = " + strTargetVerOnSD
					+ "strTargetVerOnData = " + strTargetVerOnData);

			if (strTargetVerOnSD.endsWith(strTargetVerOnData)) {
				FotaLogD("endsWith matches.");
				return true;
			}
		} while (false);
		FotaLogI("Exit compileVersion.");
		return bResult;
	}

	/**
	 * Replaces the file: it deletes any old copy, creates a new one and writes the content plus a
	 * newline. The result reflects only the delete and create steps, since write errors are only
	 * printed. A missing parent directory makes createNewFile throw, and the result is false.
	 */
	public static boolean writeFile(String strFileName, String strContent) {
		boolean bRtn = false;
		FotaLogI("Entry writeFile strFileName = " + strFileName
				+ ", strContent = " + strContent);

		bRtn = true;

		File file = new File(strFileName);

		if (true == file.exists()) {
			bRtn = file.delete();
			FotaLogD("bRtn = " + bRtn);
		}

		if (bRtn) {
			try {
				bRtn = file.createNewFile();
			} catch (IOException e) {
				bRtn = false;
				e.printStackTrace();
			}
			FotaLogD("file.createNewFile() returns : " + bRtn);

			if (bRtn) {
				strContent += "\n";
				BufferedWriter bufWriter;

				if (file.exists()) {
					try {
						FotaLogD("The content is " + strContent);
						bufWriter = new BufferedWriter(new FileWriter(file),
								8192);
						bufWriter.write(strContent, 0, strContent.length());
						bufWriter.flush();
						bufWriter.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
		FotaLogI("Exit writeFile bRtn = " + bRtn);
		return bRtn;
	}

	/**
	 * Returns the first line from index iSubStrFrom onward. It gives null for a null name, a
	 * missing file, an I/O error, or an empty file, where strLine is still null from the read loop
	 * when the index exception is caught.
	 */
	private static String readFile(String strFileName, int iSubStrFrom) {
		FotaLogI("Entry readFile(), strFileName = " + strFileName
				+ ", iSubStrFrom = " + iSubStrFrom);
		String strLine = null;

		do {
			if (strFileName == null) {
				FotaLogW("strFileName is null.");
				break;
			}
			File fReadFile = new File(strFileName);

			if (false == fReadFile.exists()) {
				FotaLogW("fReadFile doesnt exist.");
				break;
			}

			ArrayList<Object> arraylist = new ArrayList<Object>(1);

			try {

				int iFlag = 0;
				BufferedReader bufReader = new BufferedReader(new FileReader(
						fReadFile), 256);
				while (true) {
					if ((strLine = bufReader.readLine()) != null) {
						arraylist.add(strLine);
						iFlag++;
					} else {
						break;
					}
				}
				bufReader.close();
				FotaLogD("total line is : " + iFlag);

				// Only the first line is returned.
				try {
					strLine = ((String) arraylist.toArray()[0])
							.substring(iSubStrFrom);
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}

				FotaLogD("strLine = " + strLine);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				strLine = null;
				e.printStackTrace();
			}

			FotaLogI("Exit readFile().");
		} while (false);

		return strLine;
	}

	/**
	 * Saves the local build as "PRE_VER = <version>"; readOtaVersion strips that 10-character
	 * prefix, so "PRE_VER = ABC" reads back as "ABC".
	 */
	public static boolean writeOtaVersion() {
		FotaLogI("Entry writeOtaVersion");

		String strFileName = "/data/data/com.lenovo.fota/otaversion.log";
		String strContent = "PRE_VER = " + m_strLocalVer + "\n";
		boolean bRtn = false;

		bRtn = writeFile(strFileName, strContent);

		FotaLogI("Exit writeOtaVersion, bRtn = " + bRtn);

		return bRtn;
	}

	public static String readOtaVersion() {
		FotaLogI("Entry readOtaVersion");

		String strFileName = "/data/data/com.lenovo.fota/otaversion.log";
		String strVer = null;
		int strSubStrLen = "PRE_VER = ".length();

		// A missing or unreadable file gives "unknown" instead of null.
		strVer = readFile(strFileName, strSubStrLen);
		if (null == strVer) {
			strVer = "unknown";
		}
		FotaLogI("Exit readOtaVersion, strVer = " + strVer);

		return strVer;
	}

	/**
	 * Percent is level * 100 / scale: 45 of 50 gives 90, which goes to recovery, and 15 of 100
	 * gives a warning. With scale 0 nothing happens and the receiver stays registered.
	 */
	private void onBatteryInfoReceiver(int iLevel, int iScale) {
		FotaLogI("Entry onBatteryInfoReceiver, Level is" + iLevel
				+ ", Scale is" + iScale);
		if (0 != iScale) {
			int iBatteryPercent = (iLevel * 100) / iScale;
			FotaLogD("iBatteryPercent = " + iBatteryPercent);
			if (iBatteryPercent > 30) {
				gotoRecoveryMode(context);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.fotawarrning)
						.setMessage(R.string.betterylow).create().show();
			}
			unregisterReceiver(mBatInfoReceiver);
		}
		FotaLogI("Exit onBatteryInfoReceiver");
	}

	/**
	 * Only a default locale whose language displays as "English" selects desc_en; every other
	 * language falls back to desc_cn.
	 */
	private String getDescTagbyLang() {
		Locale locale = Locale.getDefault();
		String strLanguage = locale.getDisplayLanguage();
		FotaLogD("strLanguage = " + strLanguage);

		if (true == strLanguage.equals("English")) {
			strLanguage = "desc_en";
		} else {
			strLanguage = "desc_cn";
		}

		return strLanguage;
	}

	/**
	 * Checks the package's MD5 off the main thread against the release "md5" tag, ignoring case.
	 * It returns 107 on a match; on a mismatch it deletes the update directory and returns 896; on
	 * an I/O error it returns 768.
	 */
	class checkVerifyAsynTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected Long doInBackground(Void... params) {
			FotaLogI("Entry checkVerifyAsynTask doInBackground.");
			long lRtn = 0;
			File fUpdPkgDir = new File(getUpdPkgDirName());
			File fUpdPkg = new File(getUpdPkgFileName());

			try {
				String strMd5 = MD5Sum.getFileMD5Sum(fUpdPkg);
				String strMd5FromXml = getUpdateRelease("md5");
				FotaLogD("strMd5 = " + strMd5 + ", strMd5FromXml = "
						+ strMd5FromXml);

				if (strMd5.toUpperCase().equals(strMd5FromXml.toUpperCase())) {
					FotaLogD("md5 verify succeed.");
					m_aState = 305;
					lRtn = 107;
				} else {
					FotaLogW("md5 verify failed.");
					File[] packList = fUpdPkgDir.listFiles();
					boolean bDelete;
					int iLen = packList.length;
					FotaLogD("iLen = " + iLen);
					for (int i = 0; i < iLen; i++) {
						packList[i].delete();
					}

					bDelete = fUpdPkgDir.delete();
					FotaLogD("bDelete = " + bDelete);

					lRtn = 896;

				}
			} catch (IOException e) {
				e.printStackTrace();
				lRtn = 768;
			}

			FotaLogI("Exit doInBackground, lRtn = " + lRtn);
			return lRtn;
		}

		/**
		 * Runs on the main thread. Non-107 results show the dialog with that id, and both failure
		 * ids close the screen. On success it creates the flag file that onCreate requires, then
		 * posts 6 to back up first when needbackup is "1", or 8 to go straight to install.
		 */
		protected void onPostExecute(Long result) {
			FotaLogI("Entry checkVerifyAsynTask onPostExecute, "
					+ result.intValue());
			m_dState = 0;

			do {
				if (result == 0 || result == 1) {
					break;
				}

				if (result != 107) {
					showDialog(result.intValue());
					break;
				}

				File fFlag = new File(getFlagFileName());
				try {
					boolean bNewFile = fFlag.createNewFile();
					FotaLogD("bNewFile = " + bNewFile);
				} catch (IOException e) {
					e.printStackTrace();
				}

				int iNeedBackup = "1".equals(getUpdateRelease("needbackup")) ? 1 : 0;
				if (iNeedBackup != 1) {
					mHandler.sendMessage(mHandler
							.obtainMessage(8));
				} else {
					mHandler.sendMessage(mHandler
							.obtainMessage(6));
				}
			} while (false);

			FotaLogW("Exit onPostExecute.");
		}
	}

	/**
	 * Lets other classes read which screen the Activity is showing, with 100 when none is active.
	 */
	public static int getFotaDLState() {
		return m_iState;
	}

	/**
	 * The release file, package, flag and report paths all sit in this directory, so clearing it
	 * discards all download state.
	 */
	public static String getUpdPkgDirName() {
		return "/sdcard/otadata/";
	}

	public static String getReleaseFileName() {
		return "/sdcard/otadata/updinfo.xml";
	}

	public static String getUpdPkgFileName() {
		return "/sdcard/otadata/updatepack.zip";
	}

	public static String getFlagFileName() {
		return "/sdcard/otadata/flag";
	}

	public static String getReportFileName() {
		return "/sdcard/otadata/report";
	}

	/**
	 * Rebuilds the screen for the current state, because the layouts are built in code through
	 * setContentView rather than restored automatically.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showUi(m_iState);
	}

	/**
	 * A pending dialog takes priority: removeDialog forces onCreateDialog to build it again, and
	 * the state screen is skipped. State 101 recomputes the package and expected sizes from disk,
	 * and states with no case leave the view unchanged.
	 */
	public void showUi(int iState) {
		FotaLogI("Entry showUI, state = " + iState);
		if (mDialogNumber != 0) {
			removeDialog(mDialogNumber);
			showDialog(mDialogNumber);
			return;
		}

		switch (iState) {
		case 101:
			File updPkgFile = new File(getUpdPkgFileName());
			boolean bFileExist = updPkgFile.exists();
			long lUpdPkgFileSize = 0;
			long lSize = 0;

			if (bFileExist) {
				lUpdPkgFileSize = updPkgFile.length();
			}

			String strSize = getUpdateRelease("size");
			if (strSize != null && strSize != "")
				lSize = Long.parseLong(strSize);
			showUIBeforeChecking(bFileExist, lUpdPkgFileSize, lSize);
			break;

		case 102:
			setContentView(R.layout.qryinfo);
			Button updateCancelBtn = (Button) findViewById(R.id.updatecancel);
			updateCancelBtn.setOnClickListener(CancelListener);
			break;

		case 303:
			FotaLogD("show verify UI in showUi");
			setContentView(R.layout.verify);
			break;

		case 105:
			showUIDownloading();
			break;

		case 106:
			showUIInformedDownloading();
			break;

		case 107:
			showUIAfterDownloading();
			break;

		case 108:
			setContentView(R.layout.backup);
			TextView backorCheck1 = (TextView) findViewById(R.id.backorcheck);
			backorCheck1.setText(R.string.backupdata);
			break;

		case 109:
			setContentView(R.layout.backup);
			TextView backorCheck2 = (TextView) findViewById(R.id.backorcheck);
			backorCheck2.setText(R.string.checksum);
			break;

		default:
			break;
		}
		FotaLogI("Exit showUI.");
	}

	/**
	 * The drawable id serves as the icon, the notification id and the message selector; tapping
	 * the notification starts an activity through the fromNotification action.
	 */
	void setNotification(int NotifId) {
		Intent intent = new Intent("com.lenovo.fota.fromNotification");
		PendingIntent pending = PendingIntent
				.getActivity(this, 0, intent, 0);
		CharSequence message = null;
		switch (NotifId) {
		case R.drawable.dlfinish:
			message = getText(R.string.completed);
			break;

		case R.drawable.dling:
			message = getText(R.string.downloading);
			break;

		case R.drawable.dlfail:
			message = getText(R.string.dlUpdFailed);
			break;

		default:
			break;
		}

		Notification notification = new Notification(NotifId, message,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, getText(R.string.app_name),
				message, pending);
		mNotiMgr.notify(NotifId, notification);
	}

	/**
	 * Only with a package present: it saves the previous version, creates the report file and
	 * stores the time in seconds for the main screen, then broadcasts the system-update action.
	 * Without a package it only logs a warning.
	 */
	public void gotoRecoveryMode(Context context) {
		String strUpdPkgName = getUpdPkgFileName();
		FotaLogI("Entry gotoRecoveryMode strUpdPkgName = " + strUpdPkgName);

		File fupdpkg = new File(strUpdPkgName);

		if (false == fupdpkg.exists()) {
			FotaLogW("Update Package " + strUpdPkgName + " doesnot exist!");
		} else {
			writeOtaVersion();
			File report = new File(getReportFileName());
			try {
				FotaLogD("create report");
				report.createNewFile();
			} catch (IOException e) {
				FotaLogE("create report fail");
				e.printStackTrace();
			}

			writeFile("/data/data/com.lenovo.fota/lastUpdateTime",
					String.valueOf(System.currentTimeMillis() / 1000));

			Intent intent = new Intent("android.intent.action.UPDATE_SYSTEM");
			sendBroadcast(intent);

			FotaLogI("Exit gotoRecoveryMode.");
		}
	}

	/**
	 * Acts only in state 107, the only state whose layout has the reboot button; it enables the
	 * button when idle and disables it while ringing or in a call.
	 */
	private final class TeleListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			if (m_iState == 107) {
				Button BtnReboot = (Button) findViewById(R.id.reboot);
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:// DORMANT
					BtnReboot.setEnabled(true);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:// Answering state.
				case TelephonyManager.CALL_STATE_RINGING:// Ringing state.
					BtnReboot.setEnabled(false);
					break;
				}
			}
		}
	}
	
	/**
	 * Logging helpers that send every message under the shared FOTALOG tag at the matching
	 * priority.
	 */
	private static void FotaLogI(String strLog) {
		Log.i(FOTALOG, strLog);
	}
	
	private static void FotaLogW(String strWarnning) {
		Log.w(FOTALOG, strWarnning);
	}

	private static void FotaLogE(String strError) {
		Log.e(FOTALOG, strError);
	}
	
	private static void FotaLogD(String strDebug) {
		Log.d(FOTALOG, strDebug);
	}
}
