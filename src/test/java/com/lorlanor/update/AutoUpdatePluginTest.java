/*
 * Tests the auto_update plugin's download-and-install flow against Robolectric's DownloadManager
 * shadow. startUpdate enqueues a download and saves its id, which InstallUtils.getSavedDownloadId
 * reads back; a later startUpdate looks at that download's status to keep it, enqueue again, or
 * install it when it finished with a newer apk. DownloadsProvider answers download queries with a
 * temporary apk's path, and the shadow package manager is given archive info for that path so the
 * version check has something to read. The broadcast tests check that the completion receiver
 * installs only the saved download and that a notification click opens the downloads view.
 */
package com.lorlanor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.dralenex.example.Host;
import com.lorlanor.update.install.InstallUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdatePluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static, so DownloadsProvider, which Robolectric creates, can reach the current test's file;
     * setUp makes a new file each test.
     */
    private static File apk;

    private Host host;
    private Application app;
    private DownloadManager downloadManager;

    /** The device's download provider: the file behind each download is apk. */
    public static class DownloadsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One _data row with the apk path, whatever the query asks for.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {apk.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The helper keeps the download manager of the first application it saw.
        Field instance = Class.forName("com.lorlanor.update.download.DownloadManagerHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        // Set back to null so this test's application and download manager are picked up.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        apk = folder.newFile("update.apk");
        // Registered under the downloads authority so queries for downloaded files land in
        // DownloadsProvider.
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        host = new Host(null);
        host.start();
    }

    private long startUpdate() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("apkUrl", "https://example.com/app-2.apk");
        args.put("title", "Camera");
        args.put("description", "Version 2");
        assertEquals(true, host.call("auto_update", "startUpdate", args).value);
        // The id is read back from what the plugin saved, not from the call's answer.
        return InstallUtils.getSavedDownloadId(app);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // The shadow request lets a test set the download's status by hand.
        return Shadow.extract(shadowOf(downloadManager).getRequest(id));
    }

    /** A finished download whose apk is version 2 (newer) or 0 of this app, or of no readable version. */
    private long finishedDownload(Integer versionCode) {
        long id = startUpdate();
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With null no archive info is set, so the apk's version can't be read.
        if (versionCode != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = app.getPackageName();
            info.versionCode = versionCode;
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        }
        return id;
    }

    @Test
    public void startUpdateEnqueuesTheDownloadAndSavesItsId() {
        long id = startUpdate();
        ShadowDownloadManager.ShadowRequest request = request(id);
        assertEquals(Uri.parse("https://example.com/app-2.apk"), request.getUri());
        assertEquals("Camera", request.getTitle());
        assertEquals("Version 2", request.getDescription());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void laterStartUpdateActsOnTheSavedDownloadsStatus() {
        long id = startUpdate();
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        // A running download is kept: startUpdate saves the same id and enqueues nothing new.
        assertEquals(id, startUpdate());

        request(id).setStatus(DownloadManager.STATUS_FAILED);
        // A failed download is replaced by a new one with a different id.
        long again = startUpdate();
        assertNotEquals(id, again);

        // A removed download is also replaced by a new id.
        downloadManager.remove(again);
        assertNotEquals(again, startUpdate());
    }

    @Test
    public void successfulDownloadInstallsOnlyANewerVersion() {
        // An apk of unreadable version is not installed and its download is removed.
        long id = finishedDownload(null);
        startUpdate();
        assertNull(shadowOf(downloadManager).getRequest(id));

        // Version 0 is not newer, so the download is removed and no install activity starts.
        id = finishedDownload(0);
        startUpdate();
        assertNull(shadowOf(downloadManager).getRequest(id));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Version 2 is newer: a view intent for the apk's mime type starts the install and the
        // download is kept.
        id = finishedDownload(2);
        startUpdate();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(shadowOf(downloadManager).getRequest(id));
    }

    @Test
    public void receiverInstallsTheSavedDownloadOnly() {
        long id = finishedDownload(2);
        // id + 1 is not the saved id, so the receiver starts nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // Broadcasts are delivered on the main looper, so it is idled before checking what
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void receiverOpensDownloadsOnNotificationClick() {
        // A notification click needs no saved download; it opens the downloads view.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
