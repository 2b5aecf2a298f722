/*
 * Broadcast receiver for DownloadManager events. When a download completes and its id matches the
 * id saved by DownloadManagerHelper, it repeats Updater's finished-download logic. It opens the
 * installer if the APK is a newer version of this app, and otherwise removes the download. A click
 * on the download notification opens the system list of downloads.
 */
package com.lorlanor.update.lib.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorlanor.update.download.DownloadManagerHelper;
import com.lorlanor.update.install.InstallUtils;
import com.lorlanor.update.install.Logger;

/**
 * Apk下载安装广播
 */
public class ApkInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            //获取当前广播的下载id。
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //获取本地缓存的下载id。
            long localId = InstallUtils.getSavedDownloadId(context);
            // Only the saved update download leads to install or removal; any other completed id
            // is just logged.
            if (downloadApkId == localId) {

                DownloadManagerHelper downloaderHelper = DownloadManagerHelper.getInstance();
                Uri uri = downloaderHelper.getDownloadedUri(context, downloadApkId);
                Logger.getInstance().log("Updater：Receiver download complete downloadApkId="+downloadApkId + ", uri="+uri);
                // As in Updater, a null URI leaves the download untouched.
                if (uri != null) {
                    if (InstallUtils.isNewerThanInstalled(context, uri)) {
                        //需要更新，弹安装框。
                        Logger.getInstance().log("Updater：Receiver download complete start install UI with local apk");
                        InstallUtils.startInstall(context, uri);
                    } else {
                        //不需要更新，清理掉该文件。
                        Logger.getInstance().log("Updater：Receiver download complete ****************remove download file id********************* downloadApkId="+downloadApkId );
                        // remove deletes the file; the saved id then finds no row, so the next
                        // update queues a fresh download.
                        downloaderHelper.getDownloadManager(context).remove(downloadApkId);
                    }
                }
            } else {
                Logger.getInstance().log("Updater：Receiver download complete. ******************ApkId!=localId****************");
            }
        }
        else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            Intent viewDownloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is required because a receiver's context is not an Activity.
            viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }
    }
}
