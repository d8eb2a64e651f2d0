/*
 * Runs the app's update check against a local HttpServer at Config.SERVER_URL. One context answers
 * the version query with updateStatus and updateText, and another serves a 100000-byte APK. Tests
 * change those fields before launch to steer the app. The installed package gets a fixed
 * signature, and each archive is given package info with the same signature. Package name and
 * version then decide the download and install checks. A newer server version brings a dialog:
 * "not now" moves on to the Bluetooth scan, and accepting starts DownloadService.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import cn.net.zalvotia.clamptable.sevices.DownloadService;
import cn.net.zalvotia.clamptable.utils.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The update server is this machine: SERVER_URL is set to it by the build.
 */
public class UpdateTest extends AppTest {
    /**
     * The content is all zeros, and only its bytes and length are compared.
     */
    private static final byte[] APK = new byte[100000];
    private static final Signature SIGNATURE = new Signature("0a1b2c3d");

    private HttpServer server;
    /**
     * The handler reads these fields on each request, so a test can change them before launching.
     */
    private int updateStatus = 200;
    private String updateText = "[{\"verName\":\"9.9\"}]";
    private File apk;

    @Before
    public void serve() throws Exception {
        URI url = URI.create(Config.SERVER_URL);
        // The server binds to the URL's host, which must be loopback.
        assertEquals("127.0.0.1", url.getHost());
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath() + Config.UPDATE_URL, exchange -> {
            // The body is the JSON text plus a newline, and its length is counted in bytes.
            byte[] body = (updateText + "\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(updateStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext(url.getPath() + "iPincers9.9.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        // Removes a download left by an earlier test so each test starts without one.
        apk = new File(Config.APK_UPDATE_DIRECTORY + Config.APP_NAME);
        apk.delete();
        // Gives the installed package the signature that the archives will carry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{SIGNATURE};
    }

    @After
    public void stopServing() {
        server.stop(0);
        apk.delete();
    }

    private AlertDialog dialog() throws Exception {
        return dialog("1.0", "9.9");
    }

    private AlertDialog dialog(String local, String server) throws Exception {
        // The check answers in the background, so this waits for the dialog, whose message names
        // both versions.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Current version: " + local + ", new version: " + server + ". Update now?",
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Downloads as the system runs DownloadService, the archive having this package info */
    private String download(String packageName) throws Exception {
        launch();
        // Accepting also moves on to the Bluetooth scan.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScan();
        Intent intent = started(DownloadService.class);
        assertEquals("9.9", intent.getStringExtra(Config.SERVER_VER_NAME));
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{SIGNATURE};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        // The service is not run by Robolectric, so it is built from the recorded intent and
        // started with start id 1.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        assertTrue(DownloadService.isDownloading());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ends at the install activity or at a "Download failed" notification. The result is that
        // notification's title, or null when there is none.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || (shadowOf(nm).getNotification(0) != null
                && "Download failed".equals(title(shadowOf(nm).getNotification(0)))));
        return shadowOf(nm).getNotification(0) == null ? null : title(shadowOf(nm).getNotification(0));
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void newerVersionAsksAndNotNowGoesOnToBluetooth() throws Exception {
        launch();
        AlertDialog dialog = dialog();
        // No scan runs while the dialog is open.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForScan();
        assertNull(started(DownloadService.class));
        // left and opened again in the same process, the new screen asks again
        main.finish();
        close();
        ShadowAlertDialog.reset();
        launch();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForScan();
    }

    @Test
    public void downloadOfThisAppIsKeptAndInstalled() throws Exception {
        // A download of this package raises no notification, starts ACTION_VIEW on the kept file,
        // and keeps the served bytes.
        assertNull(download(app.getPackageName()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void downloadOfAnotherPackageIsDeleted() throws Exception {
        // A download of another package fails, is deleted and starts nothing.
        assertEquals("Download failed", download("com.example.other"));
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionNamesCompareByNumber() throws Exception {
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "1.9";
        // "1.10" must count as newer than "1.9", which a plain string comparison would not give.
        updateText = "[{\"verName\":\"1.10\"}]";
        launch();
        dialog("1.9", "1.10");
        close();
        ShadowAlertDialog.reset();
        // a kept download newer than the server's version is offered for install, not deleted
        installed.versionName = "1.0";
        updateText = "[{\"verName\":\"1.9\"}]";
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{SIGNATURE};
        archive.versionName = "1.10";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.nonLocalizedLabel = app.getString(R.string.app_name);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        launch();
        dialog("1.0", "1.10");
        assertTrue(apk.exists());
    }

    @Test
    public void sameVersionOrServerErrorGoesStraightToBluetooth() throws Exception {
        updateText = "[{\"verName\":\"1.0\"}]";
        launch();
        waitForScan();
        close();
        // A server error must also skip the dialog, even with a newer version in the body.
        updateStatus = 500;
        updateText = "[{\"verName\":\"9.9\"}]";
        // Stops the first launch's scans before relaunching.
        shadowOf(adapter).getLeScanCallbacks().forEach(adapter::stopLeScan);
        launch();
        waitForScan();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
