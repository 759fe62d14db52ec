package com.lenovo.fota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device and the system for the tests: the device's folders (the tests run with / as the
 * working directory, as an Android process does), its build properties, phone id, SD card and free
 * space, fotadl's binders, and the stand-in update server (stubs/FotaServer.java) on a catalogue
 * written here.
 */
final class Device {
    static final String VERSION = "K1_S1.0_120301";
    static final String TARGET = "K1_S1.1_120401";
    static final String MODEL = "K1";
    static final String IMEI = "860000000000001";
    static final Path STUBS = Path.of(System.getProperty("fota.stubs", "stubs")).toAbsolutePath();
    static final Path CATALOGUE = STUBS.resolveSibling("target").resolve("catalogue");
    static final File OTADATA = new File("/sdcard/otadata");
    static final File DATA = new File("/data/data/com.lenovo.fota");
    private static fotadl downloader;

    /** Thrown in place of ending the process when the app calls System.exit. */
    static final class ExitCalled extends SecurityException {
    }

    private Device() {
    }

    /** Runs {@code action} and the main looper, which must reach the app's System.exit. */
    static void exits(Runnable action) {
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ExitCalled expected) {
            return;
        }
        throw new AssertionError("the app did not exit");
    }

    /** A freshly booted device with the SD card mounted and plenty of space. */
    static Application boot() throws IOException {
        Files.createDirectories(Path.of("/mnt/sdcard"));
        if (!Files.exists(Path.of("/sdcard"), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(Path.of("/sdcard"), Path.of("/mnt/sdcard"));
        }
        delete(OTADATA.toPath());
        delete(DATA.toPath());
        Files.createDirectories(DATA.toPath());
        newProcess();
        ShadowSystemProperties.override("ro.build.display.id", VERSION);
        ShadowSystemProperties.override("ro.product.model", MODEL);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("mnt/sdcard", 1_000_000, 1_000_000, 1_000_000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.lenovo.fota.fota")) {
                        throw new ExitCalled();
                    }
                }
            }
        });
        return app;
    }

    /** The app's static state starts over, as in a new process. */
    private static void newProcess() {
        for (String name : new String[] {"mProgress", "mNotifState", "m_dState", "m_aState"}) {
            ReflectionHelpers.setStaticField(fotaquyndl.class, name, 0);
        }
        ReflectionHelpers.setStaticField(fotaquyndl.class, "m_autoUpdateIntent", null);
    }

    /**
     * Starts fotadl and lets the system hand out its two binders for their actions; a fotadl started
     * before ends first, as when the screen that bound it was closed.
     */
    static fotadl bindDownloader() {
        if (downloader != null) {
            downloader.onDestroy();
        }
        fotadl service = Robolectric.buildService(fotadl.class).create().get();
        downloader = service;
        ComponentName name = new ComponentName(service, fotadl.class);
        for (String action : new String[] {"com.lenovo.fota.Ifotadl", "com.lenovo.fota.ISecondary"}) {
            Intent intent = new Intent(action);
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /** An update from {@code from} to TARGET for {@code model}, with the package's bytes. */
    static void offer(String model, String from, byte[] pkg, String descEn) throws IOException {
        Path dir = Files.createDirectories(CATALOGUE.resolve(model));
        Files.write(dir.resolve(from + ".zip"), pkg);
        Files.writeString(dir.resolve(from + ".properties"), "to=" + TARGET + "\npackage=" + from
                + ".zip\nlevel=3\nneedbackup=0\ndesc_en=" + descEn + "\ndesc_cn=cn " + descEn + "\n");
    }

    static byte[] pkg(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        return b;
    }

    /** The server's reports, one line each. */
    static String reports() throws IOException {
        Path log = CATALOGUE.resolve("reports.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /**
     * The stand-in server (port 80, which the code's URLs name) serving an empty catalogue. The process
     * is kept in the system properties, which all of Robolectric's sandboxes share, and ends with the JVM.
     */
    static void serve() throws Exception {
        delete(CATALOGUE);
        Files.createDirectories(CATALOGUE);
        if (System.getProperties().get("fota.server") != null) {
            return;
        }
        Process server = new ProcessBuilder("java", STUBS.resolve("FotaServer.java").toString(),
                CATALOGUE.toString(), "80").redirectErrorStream(true).start();
        Thread echo = new Thread(() -> {
            try {
                server.getInputStream().transferTo(System.out);
            } catch (IOException ended) {
            }
        });
        echo.setDaemon(true);
        echo.start();
        System.getProperties().put("fota.server", server);
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", 80)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("FotaServer did not start");
    }

    static void stopServer() throws InterruptedException {
        Process server = (Process) System.getProperties().remove("fota.server");
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Runs the main looper (and the clock) until {@code done} holds, for 20 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static void delete(Path p) throws IOException {
        if (Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> all = Files.walk(p)) {
                all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
