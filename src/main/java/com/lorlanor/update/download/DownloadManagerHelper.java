/*
 * Wraps the system DownloadManager for the updater. It queues the APK download, records the
 * returned id through InstallUtils, and answers status and file-URI queries for that id. One
 * lazily created instance caches the DownloadManager from the first context it is given, and later
 * calls reuse it whatever context they pass. Updater calls enqueueDownload and queryStatus, and
 * both Updater and ApkInstallReceiver read the finished file through getDownloadedUri.
 */
package com.lorlanor.update.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lorlanor.update.install.InstallUtils;

// 下载帮助类
public class DownloadManagerHelper {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object.
     */
    private volatile static DownloadManagerHelper instance;

    private DownloadManager downloadManager;

    private DownloadManagerHelper() {
    }

    //singleton
    public static DownloadManagerHelper getInstance() {
        if (instance == null) {
            synchronized (DownloadManagerHelper.class) {
                // The second null check under the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null) {
                    instance = new DownloadManagerHelper();
                }
            }
        }
        return instance;
    }

    public Uri getDownloadedUri(Context context, long downloadId) {
        return getDownloadManager(context).getUriForDownloadedFile(downloadId);
    }

    //get downloadManager instance
    public DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            // Looked up once through the application context and reused on every later call.
            downloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    //get download id
    public long enqueueDownload(UpdateConfig config) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(config.getUrl()));
        request.setAllowedOverRoaming(config.isAllowedOverRoaming());
        request.setAllowedNetworkTypes(config.getNetworkTypes());
        if (config.isScanMedia()) request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(config.isVisibleInDownloads());
        // The file is always named update.apk in the app's external Downloads folder, so each new
        // download aims at the same name.
        request.setDestinationInExternalFilesDir(config.getContext(), Environment.DIRECTORY_DOWNLOADS, "update.apk");
        request.setTitle(config.getTitle());
        request.setDescription(config.getDescription());

        long downloadId = getDownloadManager(config.getContext()).enqueue(request);
        // The id is saved so that Updater and ApkInstallReceiver can recognize this download
        // later.
        InstallUtils.saveDownloadId(config.getContext(), downloadId);
        return downloadId;
    }

    //query status
    public int queryStatus(Context context, long downloadId) {
        //define query request Cursor
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = getDownloadManager(context).query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    // The value is one of the DownloadManager.STATUS_* constants.
                    return c.getInt(columnIndex);
                }
            } finally {
                c.close();
            }
        }
        // -1 means a null cursor or no row for the id, for example after the entry was removed;
        // Updater answers it by queuing a fresh download.
        return -1;
    }
}
