/*
 * Decides what an update request should do, based on the download id saved from an earlier run. If
 * the system download service is disabled, it opens that service's settings page and stops. With
 * no saved id it queues a new download. Otherwise it asks DownloadManagerHelper for that
 * download's status. Paused, pending or running downloads are left alone, and a failed or vanished
 * one is queued again. A finished one is offered for install when its APK is a newer version of
 * this app, or removed from DownloadManager otherwise. ApkInstallReceiver handles the completion
 * of a newly queued download.
 */
package com.lorlanor.update.download;

import android.app.DownloadManager;
import android.net.Uri;

import com.lorlanor.update.install.InstallUtils;
import com.lorlanor.update.install.Logger;

public class Updater {

    //该类是单例模式
    private volatile static Updater instance;
    private Updater() {}
    public static Updater getInstance() {
        if (instance == null) {
            synchronized (Updater.class) {
                // The second check under the lock keeps two racing callers from each creating an
                // Updater.
                if (instance == null) {
                    instance = new Updater();
                }
            }
        }
        return instance;
    }

    //开始下载
    private void startDownload(UpdateConfig config) {
        // enqueueDownload also saves the new id, replacing any earlier one.
        long downloadId = DownloadManagerHelper.getInstance().enqueueDownload(config);
        Logger.getInstance().log("Updater：start download file.................. downloadId=" + downloadId);
    }

    //是否启用log日志
    public Updater setLogEnabled(boolean enable) {
        Logger.getInstance().setEnabled(enable);
        return this;
    }

    //开始更新
    public void update(UpdateConfig config)
    {
        //先检查系统下载服务是否存在。
        if (!InstallUtils.isDownloadManagerEnabled(config.getContext())) {
            Logger.getInstance().log("Updater：****************下载服务不可用,请您启用****************");
            InstallUtils.openDownloadSettings(config.getContext());
            // Nothing is queued, so update must be called again once the service has been enabled.
            return;
        }

        long downloadId = InstallUtils.getSavedDownloadId(config.getContext());
        Logger.getInstance().log("Updater：local download file id downloadId=" + downloadId);
        // -1 is the default from getSavedDownloadId when no id has been stored.
        if (downloadId == -1) {
            startDownload(config);
        } else {
            //检查现有本地文件的状态。
            DownloadManagerHelper downloaderHelper = DownloadManagerHelper.getInstance();
            //状态：进行中，下载已经暂停，下载完成，下载失败。
            int status = downloaderHelper.queryStatus(config.getContext(), downloadId);
            Logger.getInstance().log("Updater：get download status="+status);
            switch (status) {
                // Paused, pending and running downloads are only logged, so no second download is
                // queued while one is in progress.
                case DownloadManager.STATUS_PAUSED:
                    Logger.getInstance().log("Updater：download status is [STATUS_PAUSED]");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Logger.getInstance().log("Updater：download status is [STATUS_PENDING]");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Logger.getInstance().log("Updater：download status is [STATUS_RUNNING]");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Uri uri = downloaderHelper.getDownloadedUri(config.getContext(), downloadId);
                    Logger.getInstance().log("Updater：download status is [STATUS_SUCCESSFUL] & uri="+uri +", 文件地址="+ (uri == null ? null : uri.getPath()));
                    // A null URI ends this case with no install, no removal and no new download.
                    if (uri != null) {
                        if (InstallUtils.isNewerThanInstalled(config.getContext(), uri)) {
                            Logger.getInstance().log("Updater：start install UI with local apk");
                            InstallUtils.startInstall(config.getContext(), uri);
                        } else {
                            Logger.getInstance().log("Updater：****************remove download file id**************** downloadId="+downloadId);
                            // remove also deletes the file. The saved id stays, so on the next
                            // update queryStatus returns -1 and a fresh download is queued.
                            downloaderHelper.getDownloadManager(config.getContext()).remove(downloadId);
                        }
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    Logger.getInstance().log("Updater：download status is [STATUS_FAILED]");
                    //下载失败，重新下载。
                    startDownload(config);
                    break;
                // -1 is what queryStatus returns when no row matches the id.
                case -1:
                    Logger.getInstance().log("Updater：download status is [STATUS_UN_FIND]");
                    //这种情况，当前的 downloadId 已经找不到了，需要重新下载。
                    startDownload(config);
                    break;
                // Any other status value is only logged.
                default:
                    Logger.getInstance().log("Updater：download status is [OTHER]");
                    break;
            }
        }
    }
}
