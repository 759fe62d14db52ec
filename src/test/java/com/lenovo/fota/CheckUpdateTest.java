/*
 * Robolectric tests of the update check. Each test opens the update screen, clicks its check
 * button and reads what the app shows for what the local update server's catalogue holds. Device
 * prepares the device, the server and fotadl before each test. Offers and folder changes under
 * CATALOGUE decide the server's answer. The static helpers checkUpdate, open and dialogAfter are
 * reused by DownloadInstallTest.
 */
package com.lenovo.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    /**
     * Name of the catalogue folder that answers for this device; creating, filling or deleting it
     * changes what the check reports.
     */
    static final String ICS = Device.MODEL + "_ICS";

    @Before
    public void setUp() throws Exception {
        // Order matters: boot resets the device and the app's static state, serve empties the
        // catalogue, and bindDownloader makes fotadl's binders available before any screen binds
        // them.
        Device.boot();
        Device.serve();
        Device.bindDownloader();
    }

    /** Opens the update screen from the launcher's row and clicks "check update". */
    static fotaquyndl checkUpdate() {
        return checkUpdate(open().get());
    }

    /** The update screen, started as the launcher's row starts it. */
    static ActivityController<fotaquyndl> open() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), fotaquyndl.class)
                .putExtra("com.lenovo.fota", "start from query");
        // setup() runs create, start and resume, so the screen is laid out before any click.
        return Robolectric.buildActivity(fotaquyndl.class, start).setup();
    }

    static fotaquyndl checkUpdate(fotaquyndl screen) {
        // The check button is the second child of fotamainll; the text assert fails early if the
        // layout order changes and the click would hit another button.
        Button check = (Button) ((LinearLayout) screen.findViewById(R.id.fotamainll)).getChildAt(1);
        assertEquals(screen.getString(R.string.ckupdate), check.getText().toString());
        check.performClick();
        return screen;
    }

    static String dialogAfter() throws Exception {
        // Callers must call ShadowAlertDialog.reset() after each dialog, otherwise the previous
        // one satisfies the wait at once.
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void showsSizeLevelAndDescriptionWithTheInstallButton() throws Exception {
        // 10240 bytes is 10 KB, the properties give level 3, and desc_en is the text the asserts
        // expect.
        Device.offer(ICS, Device.VERSION, Device.pkg(10240), "Camera fixes");
        fotaquyndl screen = checkUpdate();
        Device.await(() -> screen.findViewById(R.id.installupdate) != null);

        assertEquals("Update package size: 10K", ((TextView) screen.findViewById(R.id.updpackinfo)).getText().toString());
        assertEquals(3f, ((RatingBar) screen.findViewById(R.id.ratingbar)).getRating(), 0f);
        assertEquals("Camera fixes", ((TextView) screen.findViewById(R.id.release)).getText().toString());
        // The check's release info names TARGET as the version to update to.
        assertEquals(Device.TARGET, fotaquyndl.getUpdateRelease("object_to_name"));
    }

    @Test
    public void latestVersionUnknownModelServerErrorAndNoServerEachShowTheirDialog() throws Exception {
        // An empty model folder holds no offer for VERSION, which the app reports as already the
        // latest version.
        Files.createDirectories(Device.CATALOGUE.resolve(ICS));
        fotaquyndl screen = checkUpdate();
        assertEquals(screen.getString(R.string.latestversion), dialogAfter());
        ShadowAlertDialog.reset();
        // A freshly started fotadl for the next screen, so phases don't share service state.
        Device.bindDownloader();

        // With no folder for the model at all, the app reports an invalid firmware name.
        Device.delete(Device.CATALOGUE.resolve(ICS));
        screen = checkUpdate();
        assertEquals(screen.getString(R.string.invailedfwname), dialogAfter());
        ShadowAlertDialog.reset();
        Device.bindDownloader();

        Device.offer(ICS, Device.VERSION, Device.pkg(10), "No package behind it");
        // The offer stays but its package is gone; the app then reports the send failure and
        // leaves no release file behind.
        Files.delete(Device.CATALOGUE.resolve(ICS).resolve(Device.VERSION + ".zip"));
        screen = checkUpdate();
        assertEquals(screen.getString(R.string.sendVerFailed), dialogAfter());
        assertFalse(new File(fotaquyndl.getReleaseFileName()).exists());
        ShadowAlertDialog.reset();
        Device.bindDownloader();

        // No server at all gives the same message; since stopServer removes the property, the next
        // serve() starts a new server.
        Device.stopServer();
        screen = checkUpdate();
        assertEquals(screen.getString(R.string.sendVerFailed), dialogAfter());
    }
}
