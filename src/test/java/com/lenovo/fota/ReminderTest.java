/*
 * Tests the postponed install and what follows the update. "Next power on" on the update screen
 * schedules the reminder1 alarm. Firing it opens fotareminder, and the reminder dialog's positive
 * button moves on to reminder2, which shows a countdown dialog. From the countdown, "update now"
 * or letting it run out installs when the battery allows. The install writes otaversion.log, the
 * report file and lastUpdateTime, and broadcasts UPDATE_SYSTEM. Other tests cover the boot-time
 * report and the backup service's answers to a running update screen.
 */
package com.lenovo.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Written at install with "PRE_VER = <version before the update>" as its first line. Together
     * with the report file, it makes boot send a report.
     */
    static final File OTA_VERSION = new File(Device.DATA, "otaversion.log");
    Application app;

    @Before
    public void setUp() throws Exception {
        app = DownloadInstallTest.bootWithUpdate();
    }

    /** Fires the next alarm; fotaReceiver asks for an activity, which the system starts. */
    ActivityController<fotareminder> fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Checking the action makes the reminders fire in order: reminder1 before reminder2.
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm only queues the activity intent, so the test builds fotareminder from
        // that intent.
        return Robolectric.buildActivity(fotareminder.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The update screen's "next power on", the reminder's postpone, then the countdown dialog. */
    ActivityController<fotareminder> countdown() throws Exception {
        fotaquyndl screen = DownloadInstallTest.restartWith(DownloadInstallTest.PKG.length, true);
        screen.findViewById(R.id.nextpoweron).performClick();
        assertTrue(screen.isFinishing());

        ActivityController<fotareminder> reminder = fireAlarm("com.lenovo.fota.reminder1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reminder), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reminder.get().isFinishing());
        // The first reminder is destroyed, so reminder2 is handled by a fresh fotareminder.
        reminder.pause().stop().destroy();

        ActivityController<fotareminder> second = fireAlarm("com.lenovo.fota.reminder2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return second;
    }

    /** The countdown dialog's "update now". */
    ActivityController<fotareminder> updateNow() throws Exception {
        ActivityController<fotareminder> second = countdown();
        // The countdown dialog's positive button is "update now".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return second;
    }

    void battery(int level) {
        // Level is sent out of a scale of 100, so 80 means 80 percent. The intent is sticky, and
        // ShadowLegacyContextImpl hands a sticky intent to a new receiver on the main looper,
        // hence the idle.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postponedUpdateInstallsFromTheCountdown() throws Exception {
        ActivityController<fotareminder> second = updateNow();
        // After "update now", the install waits for this battery reading and then runs.
        battery(80);
        assertEquals("PRE_VER = " + Device.VERSION, Files.readAllLines(OTA_VERSION.toPath()).get(0));
        assertTrue(new File(fotaquyndl.getReportFileName()).exists());
        assertTrue(new File(Device.DATA, "lastUpdateTime").exists());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.UPDATE_SYSTEM".equals(i.getAction())));

        // The countdown screen holds a wake lock and has the keyguard disabled; destroying it must
        // release the lock and enable the keyguard again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getField(second.get(), "mKeyguardLock");
        assertFalse(shadowOf(keyguard).isEnabled());
        second.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(keyguard).isEnabled());
    }

    @Test
    public void countdownLeftToRunOutInstalls() throws Exception {
        // The battery level is sent before the countdown, so the reminder's receiver gets it as
        // soon as it registers.
        battery(90);
        countdown();
        // No button is pressed here: the test waits until the countdown runs out and the install
        // writes the file.
        Device.await(OTA_VERSION::exists);
        assertEquals("PRE_VER = " + Device.VERSION, Files.readAllLines(OTA_VERSION.toPath()).get(0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.UPDATE_SYSTEM".equals(i.getAction())));
    }

    @Test
    public void closedCountdownNeitherInstallsNorRemindsAgain() throws Exception {
        battery(90);
        countdown().pause().stop().destroy();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A call rings and ends after the countdown is closed. Together with the 11 seconds of
        // waiting, it must lead to neither an install nor a newly scheduled alarm.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Thread.sleep(11_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OTA_VERSION.exists());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void lowBatteryAtTheCountdownWarnsInsteadOfUpdating() throws Exception {
        updateNow();
        // At 30 percent, the low-battery warning replaces the install.
        battery(30);
        assertEquals(app.getString(R.string.betterylow),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(OTA_VERSION.exists());
    }

    @Test
    public void reportAfterTheUpdateGoesToTheServer() throws Exception {
        fotaquyndl.writeFile(OTA_VERSION.getPath(), "PRE_VER = " + Device.VERSION);
        Device.OTADATA.mkdirs();
        new File(fotaquyndl.getReportFileName()).createNewFile();
        // Setting the display id to the target makes the device look updated, while otaversion.log
        // still names the old version.
        ShadowSystemProperties.override("ro.build.display.id", Device.TARGET);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent send = shadowOf(app).getNextStartedService();
        assertEquals("send report", send.getStringExtra("com.lenovo.fotaquy"));
        // fotadl sends the report. Idling the main looper for three minutes of its clock runs work
        // delayed that long, then the test waits for the server's log.
        Robolectric.buildService(fotadl.class, send).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Device.await(() -> {
            try {
                return Device.reports().contains("&stage=update");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // With VERSION 1 and TARGET 2, the logged query would contain
        // "&updatefrom=1&updateto=2&stage=update".
        assertTrue(Device.reports().contains("&updatefrom=" + Device.VERSION + "&updateto=" + Device.TARGET + "&stage=update"));
    }

    @Test
    public void bootWithoutAReportSendsNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without otaversion.log or the report file, boot asks for no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backupAnswersReachTheRunningUpdateScreen() throws Exception {
        ActivityController<fotaquyndl> controller = CheckUpdateTest.open();
        DownloadInstallTest.informed(controller.get());
        app.sendBroadcast(new Intent("com.lenovo.bakrestore.system.update.systemupdatereceiver.send.back"));
        shadowOf(Looper.getMainLooper()).idle();
        // The back answer makes the app start an activity; delivering that intent to the open
        // screen must show the reboot button.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.reboot));

        app.sendBroadcast(new Intent("com.lenovo.bakrestore.system.update.systemupdatereceiver.send.fail"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent failed = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lenovo.fota.backupfailed", failed.getAction());
        // The failure answer arrives as an activity intent with the backupfailed action, which
        // shows the failure dialog and the backorcheck button.
        controller.newIntent(failed);
        assertEquals(app.getString(R.string.backupFailure), CheckUpdateTest.dialogAfter());
        assertNotNull(controller.get().findViewById(R.id.backorcheck));
    }
}
