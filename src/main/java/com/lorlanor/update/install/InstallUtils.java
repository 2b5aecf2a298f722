/*
 * Static helpers for the update APK. They store and read the current download id in preferences,
 * check whether the system download service is enabled, and resolve a downloaded file's URI to a
 * filesystem path. They also compare the APK's package name and versionCode with the running app,
 * and launch either the installer or the download service's settings page. Updater and
 * ApkInstallReceiver both call isNewerThanInstalled before startInstall. DownloadManagerHelper
 * calls saveDownloadId each time it queues a download.
 */
package com.lorlanor.update.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

//更新安装工具类
public class InstallUtils {

    //从本地文件中获取 apk 的信息，包括：版本号、包名。
    private static PackageInfo getApkPackageInfo(Context context, String path) {
        // 本地无文件则不需要检查。
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        //currently only for archive's package
        PackageManager pm = context.getPackageManager();
        // Parses the archive without installing it; the result is null when the file is not a
        // readable APK.
        return pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    }

    //从 UriPath 中获取真实的文件路径
    private static String getFilePath(Context context, Uri uri) {
        // Stays null if the query returns no cursor or reading the row fails.
        String downloadPath = null;
        //android 7.0 以上需要内容提供者来获取文件路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //content://downloads/my_downloads/227
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    // The result of moveToFirst is unchecked. An empty cursor or a missing _data
                    // column makes the read throw, and the catch leaves the path null.
                    cursor.moveToFirst();
                    //_data : /storage/emulated/0/Android/data/com.demo.update/files/Download/update.apk
                    downloadPath = cursor.getString(cursor.getColumnIndex("_data"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        } else {
            // Below API 24 the URI is taken as a file URI whose path is the file itself.
            downloadPath = uri.getPath();
        }
        return downloadPath;
    }

    //启动安装
    public static void startInstall(Context context, Uri uri) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context may not be an Activity, as with the receiver's
        // context.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read a content URI that belongs to the download provider.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }

    //判断 apk 的版本是否大于当前版本号
    public static boolean isNewerThanInstalled(Context context, Uri uri) {
        //获取本地文件。
        String fileLocalPath = getFilePath(context, uri);
        //获取本地文件中的 apk 信息。
        PackageInfo downloadedInfo = getApkPackageInfo(context, fileLocalPath);
        //如果为空，则不需要安装。
        if (downloadedInfo == null) {
            // A missing or unparsable file means there is nothing to install, and callers then
            // remove the download.
            return false;
        }

        //下面是判断 versionCode 是否有升级。
        try {
            // Example: the same package name with a downloaded versionCode of 12 against an
            // installed 11 returns true, while 11 against 11, or any other package name, returns
            // false.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Logger.getInstance().isEnabled()) {
                Logger.getInstance().log("Updater：apk file packageName=" + downloadedInfo.packageName + ", versionName=" + downloadedInfo.versionName);
                Logger.getInstance().log("Updater：current app packageName=" + pi.packageName + ", versionName=" + pi.versionName);
            }
            //相同包名，如果 versionCode 大于当前版本，则需要升级，其它情况不需要升级。
            return downloadedInfo.packageName.equals(pi.packageName) && downloadedInfo.versionCode > pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the app's own package info is not found, and then the install goes
        // ahead.
        return true;
    }

    //打开下载设置界面。
    public static void openDownloadSettings(Context context) {
        //系统下载服务的包名 : com.android.providers.downloads
        final String SYSTEM_DOWNLOAD_PREINSTALLED_PACKAGE = "com.android.providers.downloads";

        // Opens the system app-details page for the download provider, where the user can
        // re-enable it.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + SYSTEM_DOWNLOAD_PREINSTALLED_PACKAGE));
        // If no activity can show that page, nothing happens.
        if (InstallUtils.canResolveIntent(context, intent))
            context.startActivity(intent);
    }

    //获取保存在本地的 下载id
    public static long getSavedDownloadId(Context context) {
        // Returns -1 when no id has been saved yet.
        return PreferenceUtils.getInstance(context).getLong("downloadId", -1L);
    }

    //判断是否能打开
    public static boolean canResolveIntent(Context context, Intent intent) {
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null;
    }

    //判断系统的 DownloadManager 是否启用
    public static boolean isDownloadManagerEnabled(Context context) {
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException for an unknown package,
            // which the catch reports as disabled.
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            // The default and enabled states both count as enabled, and only the three disabled
            // states fail.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //保存下载 id
    public static void saveDownloadId(Context context, long downloadId) {
        // Overwrites any earlier id, so only the latest queued download is tracked.
        PreferenceUtils.getInstance(context).putLong("downloadId", downloadId);
    }
}
