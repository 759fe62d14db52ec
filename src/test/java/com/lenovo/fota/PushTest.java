/*
 * Tests the background push check against the catalogue that Device serves, where setUp offers an
 * update for the device's own model and version. A trigger broadcast (rfus001, a connectivity
 * change or the auto-update alarm) makes the app ask for a service carrying "check push". The test
 * then starts fotacheck itself and runs its looper. When an update is due, fotacheck asks for a
 * second start with "show notification", which posts notification 19172439. The auto-update screen
 * and the "retry broken downloads" resume are tested here too, since they share the timequy file,
 * the alarm and the update files.
 */
package com.lenovo.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
     */
    static final long WEEK = 604800000L;
    /**
     * Holds the time, in milliseconds, that the auto-update check counts from, as the first line.
     * The weekly alarm is set one WEEK after it.
     */
    static final File TIMEQUY = new File(Device.DATA, "timequy");
    static final File PUSHED_INFO = new File(Device.DATA, "updinfo.xml");
    /**
     * The id that both fotacheck and fotapush post the push notification under; notification()
     * looks it up by this id.
     */
    static final int PUSH_NOTIFICATION = 19172439;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.boot();
        Device.serve();
        // With this offer in place, every push check finds an update unless a test removes the
        // catalogue entry.
        Device.offer(Device.MODEL, Device.VERSION, DownloadInstallTest.PKG, "Camera fixes");
    }

    void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling the main looper lets the receivers run, so any service they ask for is already
        // queued when the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service intent that the app asked for; binding by action counts as a start here. */
    Intent askedService() {
        Intent asked;
        // Intents without a component are dropped. The loop stops at the first explicit intent, or
        // returns null once the queue is empty, which pushCheck reads as "nothing more asked".
        do {
            asked = shadowOf(app).getNextStartedService();
        } while (asked != null && asked.getComponent() == null);
        return asked;
    }

    /** Starts fotacheck with {@code asked}, as the system does, and waits for its work. */
    void start(Intent asked) {
        // Flags 0 and start id 1 stand in for the system's first start. The service does its work
        // on the looper kept in its mLooper field, so that looper is idled first. The main looper
        // is idled next, for anything the work posted back.
        fotacheck service = Robolectric.buildService(fotacheck.class, asked).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the push check that {@code trigger} asks for; true when the push notification is posted. */
    boolean pushCheck(Intent trigger) {
        deliver(trigger);
        Intent check = askedService();
        assertEquals("check push", check.getStringExtra("com.lenovo.fotaquy"));
        start(check);
        Intent show = askedService();
        // When fotacheck asks for no second start, no notification can be shown, and the check
        // counts as "no push".
        if (show == null) {
            return false;
        }
        assertEquals("show notification", show.getStringExtra("com.lenovo.fotaquy"));
        start(show);
        return notification() != null;
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PUSH_NOTIFICATION);
    }

    ShadowAlarmManager.ScheduledAlarm autoUpdateAlarm() {
        // Finds the alarm by its PendingIntent's action and returns null when there is none.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> "com.lenovo.fota.autoupdate".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().orElse(null);
    }

    @Test
    public void autoUpdateOnSchedulesTheWeeklyCheckAndOffMovesIt() throws Exception {
        fotaautoupdate screen = Robolectric.setupActivity(fotaautoupdate.class);
        // With no saved setting, the screen starts with Off checked.
        assertTrue(((RadioButton) screen.findViewById(R.id.autoupdateOff)).isChecked());
        screen.findViewById(R.id.autoupdateOn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AutoUpdate", false));
        long on = Long.parseLong(Files.readAllLines(TIMEQUY.toPath()).get(0));
        // For example, if timequy holds 1000, the alarm is expected at 604801000.
        assertEquals(on + WEEK, autoUpdateAlarm().triggerAtTime);

        // A fresh screen reads the saved setting, so On must now be the checked button.
        screen = Robolectric.setupActivity(fotaautoupdate.class);
        assertTrue(((RadioButton) screen.findViewById(R.id.autoupdateOn)).isChecked());
        screen.findViewById(R.id.autoupdateOff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AutoUpdate", true));
        assertFalse(TIMEQUY.exists());
        // Off does not cancel the alarm: the test expects it still scheduled, with its trigger
        // time set to 0, and the timequy file removed.
        assertEquals(0, autoUpdateAlarm().triggerAtTime);
    }

    @Test
    public void pushCheckPostsTheNotificationThatOpensTheUpdateScreen() throws Exception {
        assertTrue(pushCheck(new Intent("rfus001")));
        // The target version from the server's answer is kept, so the update screen opened from
        // the notification can show it.
        assertEquals(Device.TARGET, fotaquyndl.getUpdateReleaseTmp("object_to_name"));
        Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(fotaquyndl.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pushCheckRunsOnADeviceWithoutAPhoneId() throws Exception {
        // Even with a null device id, the check must still post the notification.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        assertTrue(pushCheck(new Intent("rfus001")));
    }

    @Test
    public void connectivityOrAlarmChecksOnlyWhenOnlineAutoUpdateOnAndAWeekPassed() throws Exception {
        // AutoUpdate has not been set yet, so a connectivity change starts nothing.
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AutoUpdate", true).commit();
        fotaquyndl.writeFile(TIMEQUY.getPath(), String.valueOf(System.currentTimeMillis()));
        deliver(new Intent("com.lenovo.fota.autoupdate"));
        // AutoUpdate is on, but timequy holds the current time, less than a week ago, so nothing
        // starts.
        assertNull(shadowOf(app).getNextStartedService());

        // Now timequy is a week and a minute old, but with no active network a connectivity change
        // still starts nothing.
        fotaquyndl.writeFile(TIMEQUY.getPath(), String.valueOf(System.currentTimeMillis() - WEEK - 60000));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the network is back, all three conditions hold and the full check posts the
        // notification.
        assertTrue(pushCheck(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void noPushWithoutAnUpdateOrForTheOneAlreadyOnTheSdCard() throws Exception {
        Path entry = Device.CATALOGUE.resolve(Device.MODEL).resolve(Device.VERSION + ".properties");
        byte[] update = Files.readAllBytes(entry);
        // Without this entry, the catalogue has no update for the device's version, so no
        // notification is posted.
        Files.delete(entry);
        assertFalse(pushCheck(new Intent("rfus001")));

        Files.write(entry, update);
        Device.bindDownloader();
        // The update screen's check, made for the CheckUpdateTest.ICS model, leaves the update's
        // files on the SD card. After that, the push check must not offer the same update.
        Device.offer(CheckUpdateTest.ICS, Device.VERSION, DownloadInstallTest.PKG, "Camera fixes");
        DownloadInstallTest.informed(CheckUpdateTest.open().get());
        assertFalse(pushCheck(new Intent("rfus001")));
    }

    @Test
    public void fotapushPostsTheSameNotification() {
        // The fotapush activity posts its notification under the same id that notification() looks
        // up.
        Robolectric.setupActivity(fotapush.class);
        assertNotNull(notification());
    }

    /** A check left updinfo.xml on the SD card and the download stopped after 7000 bytes. */
    Path brokenDownload() throws Exception {
        Device.bindDownloader();
        Device.offer(CheckUpdateTest.ICS, Device.VERSION, DownloadInstallTest.PKG, "Camera fixes");
        DownloadInstallTest.informed(CheckUpdateTest.open().get());
        Path pkg = Path.of(fotaquyndl.getUpdPkgFileName());
        // Keeps only the first 7000 bytes of the package, so a resumed download has to fetch the
        // rest.
        Files.write(pkg, Arrays.copyOf(DownloadInstallTest.PKG, 7000));
        return pkg;
    }

    void retry() {
        // The intent has no component, because start() builds fotacheck directly and only the
        // extra matters.
        start(new Intent().putExtra("com.lenovo.fotaquy", "retry broken downloads"));
    }

    @Test
    public void retryBrokenDownloadsResumesInTheBackground() throws Exception {
        Path pkg = brokenDownload();
        retry();
        // After the resume, the file must hold the whole package byte for byte.
        assertArrayEquals(DownloadInstallTest.PKG, Files.readAllBytes(pkg));
    }

    @Test
    public void retryWithoutASizeOrUrlOrAWritablePackageLeavesItAlone() throws Exception {
        Path pkg = brokenDownload();
        byte[] part = Files.readAllBytes(pkg);
        Path info = Path.of(fotaquyndl.getReleaseFileName());
        String xml = Files.readString(info);
        // First retry: the size element is removed from updinfo.xml.
        Files.writeString(info, xml.replaceAll("<size>.*</size>", ""));
        retry();
        Files.writeString(info, xml.replace("http://", ""));
        retry();
        // Neither retry may touch the partial package.
        assertArrayEquals(part, Files.readAllBytes(pkg));

        Files.writeString(info, xml);
        Files.delete(pkg);
        // The package path is now a directory, so nothing can be written there, and the retry must
        // leave the directory in place.
        Files.createDirectory(pkg);
        retry();
        assertTrue(Files.isDirectory(pkg));
    }
}
