/*
 * Robolectric tests of what follows a successful check: downloading and verifying the offered
 * package, the failure dialogs, resuming after a restart, cleaning data, the reboot into the
 * update, the main screen's last-update line, and the SD-card and rotation cases. Each test boots
 * the device with PKG offered and drives the screen through CheckUpdateTest's helpers. It then
 * awaits the view or dialog it expects and checks files on the device, notifications, broadcasts
 * and the server's reports. restartWith simulates an earlier run by leaving a package of a chosen
 * length, and optionally the flag file, before the screen opens again.
 */
package com.lenovo.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {
    /**
     * 20000 bytes, shown by the app as 19K: 20000 / 1024 is about 19.5, cut to whole KB.
     */
    static final byte[] PKG = Device.pkg(20000);
    /**
     * Where the app keeps the downloaded package; tests write or compare its bytes directly.
     */
    static final Path PACKAGE = Path.of(fotaquyndl.getUpdPkgFileName());
    static final File LAST_UPDATE = new File(Device.DATA, "lastUpdateTime");
    Application app;

    @Before
    public void setUp() throws Exception {
        app = bootWithUpdate();
    }

    /** A booted device, fotadl bound, and the stand-in offering PKG for the device's version. */
    static Application bootWithUpdate() throws Exception {
        Application app = Device.boot();
        Device.serve();
        Device.bindDownloader();
        // Offered for the device's own VERSION under the model's catalogue folder, so a check
        // finds it.
        Device.offer(CheckUpdateTest.ICS, Device.VERSION, PKG, "Camera fixes");
        return app;
    }

    /** Checked for an update: the screen with the install button. */
    static fotaquyndl informed(fotaquyndl screen) throws Exception {
        CheckUpdateTest.checkUpdate(screen);
        // The install button appears only once the check's answer has arrived and been shown.
        Device.await(() -> screen.findViewById(R.id.installupdate) != null);
        return screen;
    }

    /**
     * A check left updinfo.xml, the download stopped after {@code bytes} (verified when {@code flag}),
     * the screen and its service ended, and the app starts again.
     */
    static fotaquyndl restartWith(int bytes, boolean flag) throws Exception {
        ActivityController<fotaquyndl> first = CheckUpdateTest.open();
        informed(first.get());
        // The release file written by the check survives the destroyed screen, so the reopened
        // screen starts from it.
        first.pause().stop().destroy();
        Device.bindDownloader();
        // Keeps the first bytes of PKG: 5000 leaves a partial download, and PKG.length leaves a
        // complete one.
        Files.write(PACKAGE, Arrays.copyOf(PKG, bytes));
        if (flag) {
            // With the flag present, the reopened screen offers the reboot at once.
            new File(fotaquyndl.getFlagFileName()).createNewFile();
        }
        return CheckUpdateTest.open().get();
    }

    static Button mainButton(fotaquyndl screen, int index) {
        // Index 1 is retry or next step depending on the package left behind; index 2 is clean
        // data.
        return (Button) ((LinearLayout) screen.findViewById(R.id.fotamainll)).getChildAt(index);
    }

    /** The text of the first view in the screen's layout. */
    static String shownText(fotaquyndl screen) {
        // Content's first child is the layout passed to setContentView; its first view holds the
        // message shown.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    static void awaitUpdateScreen(fotaquyndl screen) throws Exception {
        // The reboot view belongs only to the screen shown after a verified download.
        Device.await(() -> screen.findViewById(R.id.reboot) != null);
    }

    @Test
    public void installDownloadsVerifiesAndShowsTheUpdateScreen() throws Exception {
        fotaquyndl screen = informed(CheckUpdateTest.open().get());
        screen.findViewById(R.id.installupdate).performClick();
        // The progress view is in place as soon as the click returns, before any data arrives.
        assertNotNull(screen.findViewById(R.id.downloadprogress));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(R.drawable.dling));

        awaitUpdateScreen(screen);
        // The whole package arrived byte for byte, and the flag file shows it passed verification.
        assertArrayEquals(PKG, Files.readAllBytes(PACKAGE));
        assertTrue(new File(fotaquyndl.getFlagFileName()).exists());
        assertNotNull(shadowOf(nm).getNotification(R.drawable.dlfinish));
        assertEquals("Update package size: 19K", ((TextView) screen.findViewById(R.id.updpackinfo2)).getText().toString());
        assertEquals("Camera fixes", ((TextView) screen.findViewById(R.id.release2)).getText().toString());
        // The message is the full report log, so a failure shows what the server actually
        // received.
        assertTrue(Device.reports(), Device.reports().contains("&updatefrom=" + Device.VERSION + "&updateto="
                + Device.TARGET + "&stage=download"));
    }

    @Test
    public void packageThatFailsItsMd5IsDeleted() throws Exception {
        fotaquyndl screen = informed(CheckUpdateTest.open().get());
        byte[] changed = PKG.clone();
        // One byte changed after the check, so the downloaded bytes no longer match the checksum
        // the check gave.
        changed[100]++;
        Files.write(Device.CATALOGUE.resolve(CheckUpdateTest.ICS).resolve(Device.VERSION + ".zip"), changed);
        screen.findViewById(R.id.installupdate).performClick();
        assertEquals(screen.getString(R.string.md5sumFailed), CheckUpdateTest.dialogAfter());
        // The failed package is removed along with the otadata folder.
        assertFalse(Device.OTADATA.exists());
    }

    @Test
    public void downloadThatFailsOffersToDownloadAgain() throws Exception {
        fotaquyndl screen = informed(CheckUpdateTest.open().get());
        // The package disappears after the check, so the check succeeds but the download fails.
        Files.delete(Device.CATALOGUE.resolve(CheckUpdateTest.ICS).resolve(Device.VERSION + ".zip"));
        screen.findViewById(R.id.installupdate).performClick();
        assertEquals(screen.getString(R.string.dlUpdFailed), CheckUpdateTest.dialogAfter());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.drawable.dlfail));
        // The failure dialog's positive button offers another download.
        assertEquals(screen.getString(R.string.downloadagain), ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void downloadWithABadUrlOrAnUnwritablePackageFails() throws Exception {
        fotaquyndl screen = informed(CheckUpdateTest.open().get());
        Path info = Path.of(fotaquyndl.getReleaseFileName());
        String xml = Files.readString(info);
        // Without the scheme, the package URL in the release file cannot be fetched.
        Files.writeString(info, xml.replace("http://", ""));
        screen.findViewById(R.id.installupdate).performClick();
        assertEquals(screen.getString(R.string.dlUpdFailed), CheckUpdateTest.dialogAfter());

        // Second case: the URL is good again, but PACKAGE is now a directory, so the file can't be
        // written.
        Files.writeString(info, xml);
        Files.deleteIfExists(PACKAGE);
        Files.createDirectory(PACKAGE);
        // Kept before reset, which clears the latest dialog, so its download-again button can
        // still be clicked.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.dlUpdFailed), CheckUpdateTest.dialogAfter());
    }

    @Test
    public void tooLittleSpaceStopsBeforeTheDownload() throws Exception {
        fotaquyndl screen = informed(CheckUpdateTest.open().get());
        // Only 7 of 100 blocks free, too few for the package; the app must stop before even
        // creating the file.
        ShadowStatFs.registerStats("mnt/sdcard", 100, 7, 7);
        screen.findViewById(R.id.installupdate).performClick();
        assertEquals(screen.getString(R.string.noenoughspace), CheckUpdateTest.dialogAfter());
        assertFalse(Files.exists(PACKAGE));
    }

    @Test
    public void retryResumesABrokenDownload() throws Exception {
        // A 5000-byte partial package makes button 1 offer a retry.
        fotaquyndl screen = restartWith(5000, false);
        Button retry = mainButton(screen, 1);
        assertEquals(screen.getString(R.string.RetryDL), retry.getText().toString());
        retry.performClick();
        awaitUpdateScreen(screen);
        // Starting from the 5000 bytes already on disk, the file must end up exactly equal to PKG.
        assertArrayEquals(PKG, Files.readAllBytes(PACKAGE));
    }

    @Test
    public void cleanDataAsksThenDeletesTheDownload() throws Exception {
        fotaquyndl screen = restartWith(5000, false);
        mainButton(screen, 2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.deletedata), shadowOf(confirm).getMessage().toString());
        // Confirming makes the app call System.exit, which Device.exits turns into an expected
        // exception.
        Device.exits(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertFalse(Device.OTADATA.exists());
    }

    @Test
    public void nextStepVerifiesACompletePackageAgain() throws Exception {
        // Complete but unflagged: the screen offers the next step, which verifies the package
        // again.
        fotaquyndl screen = restartWith(PKG.length, false);
        assertEquals(screen.getString(R.string.nextstep), mainButton(screen, 1).getText().toString());
        mainButton(screen, 1).performClick();
        // The checksum message replaces the screen at once, while verification runs.
        assertEquals(screen.getString(R.string.checksum), shownText(screen));
        awaitUpdateScreen(screen);
        // Passing verification writes the flag file.
        assertTrue(new File(fotaquyndl.getFlagFileName()).exists());
    }

    @Test
    public void rebootWritesVersionReportAndTimeThenAsksForTheUpdate() throws Exception {
        fotaquyndl screen = restartWith(PKG.length, true);
        screen.findViewById(R.id.reboot).performClick();

        // The first line of the version log names the version being updated from.
        assertEquals("PRE_VER = " + Device.VERSION, Files.readAllLines(new File(Device.DATA, "otaversion.log").toPath()).get(0));
        assertTrue(new File(fotaquyndl.getReportFileName()).exists());
        assertTrue(LAST_UPDATE.exists());
        // The update request is the first broadcast the app sent.
        assertEquals("android.intent.action.UPDATE_SYSTEM", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The screen closes itself after asking for the update.
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(shadows = ShadowBatteryGauge.class, instrumentedPackages = "com.lenovo.fota.fotareminder")
    public void lowBatteryWarnsInsteadOfUpdating() throws Exception {
        fotaquyndl screen = restartWith(PKG.length, true);
        // A 30% battery is reported both through the shadow and through the broadcast below (level
        // 30 of scale 100).
        ShadowBatteryGauge.capacity = "30";
        screen.findViewById(R.id.reboot).performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 100));
        assertEquals(app.getString(R.string.betterylow), CheckUpdateTest.dialogAfter());
        // At low battery, the version log is not written and the update broadcast is never sent.
        assertFalse(new File(Device.DATA, "otaversion.log").exists());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(
                i -> "android.intent.action.UPDATE_SYSTEM".equals(i.getAction())));
    }

    @Test
    public void mainScreenTellsTheTimeSinceTheLastUpdate() throws Exception {
        assertEquals(app.getString(R.string.havenotupdate), lastUpdateText());
        long now = System.currentTimeMillis() / 1000;
        // Seconds since the epoch: 3 days and 60 s ago is 259260 s back, which shows as 3 whole
        // days.
        fotaquyndl.writeFile(LAST_UPDATE.getPath(), String.valueOf(now - 3 * 86400 - 60));
        assertEquals("Days since the last update: 3 day(s)", lastUpdateText());
        fotaquyndl.writeFile(LAST_UPDATE.getPath(), String.valueOf(now));
        // A time of now gives zero days, which has its own message.
        assertEquals(app.getString(R.string.days_have_updated), lastUpdateText());
    }

    static String lastUpdateText() {
        return ((TextView) CheckUpdateTest.open().get().findViewById(R.id.time)).getText().toString();
    }

    @Test
    public void noSdCardShowsItsOwnScreen() {
        // With the card removed, the app shows its no-SD-card message instead of the main layout
        // and creates no otadata.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        fotaquyndl screen = CheckUpdateTest.open().get();
        assertNull(screen.findViewById(R.id.fotamainll));
        assertEquals(screen.getString(R.string.nosdcard), shownText(screen));
        assertFalse(Device.OTADATA.exists());
    }

    @Test
    public void rotationShowsTheCurrentScreenAgain() throws Exception {
        ActivityController<fotaquyndl> controller = CheckUpdateTest.open();
        fotaquyndl screen = informed(controller.get());
        Configuration rotated = new Configuration(screen.getResources().getConfiguration());
        // Flips the current orientation, so the change is real whatever the default is.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // Replaces the content, so the install button can only come back if the screen redraws
        // itself.
        screen.setContentView(new TextView(screen));
        controller.configurationChange(rotated);
        // Same instance: the activity handled the change itself instead of being recreated.
        assertSame(screen, controller.get());
        assertNotNull(screen.findViewById(R.id.installupdate));
    }
}
