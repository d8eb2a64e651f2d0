/*
 * Downloads an updated APK in the background, shows its progress in a notification, then checks
 * the file and opens the system installer. onStartCommand reads the server version name from the
 * Intent, posts the first notification and starts the download. The download callbacks then drive
 * setNotificationContent, which rewrites the single notification under a fixed id. On success the
 * file must carry this app's package name and the same signatures as the installed app, or it is
 * deleted and reported as failed. The static mHandler is set while a download runs and cleared in
 * onDestroy, so isDownloading works without a service instance.
 */
package cn.net.zalvotia.clamptable.sevices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class DownloadService extends Service {

  /**
   * Message kinds passed to setNotificationContent; each selects which switch branch updates the
   * builder.
   */
  private static final int DOWNLOAD_FAILED = -1;
  private static final int IS_DOWNLOADING = 0;
  private static final int DOWNLOAD_SUCCESS = 1;

  /**
   * Static, so isDownloading can read it without an instance; a non-null value means a download
   * was started and the service has not been destroyed since.
   */
  private static HttpHandler<?> mHandler = null;
  private NotificationCompat.Builder mBuilder;
  private NotificationManager notificationManager;
  private PendingIntent pendingIntent;
  private int notification_id = 0;
  private Notification notification;
  /**
   * True until the first progress update sets the ticker, and reset when a download ends, so the
   * ticker is set once per download rather than on every progress tick.
   */
  private boolean isFirst = true;
  private String serverVerName = null;

  /** Return the communication channel to the service. */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    L.i(DownloadService.class, "onStartCommand");
    serverVerName = intent.getStringExtra(Config.SERVER_VER_NAME);
    L.i(DownloadService.class, "serverVerName = " + serverVerName);
    //初始化通知栏
    createNotification();
    downloadApk(serverVerName);
    // START_NOT_STICKY: if the process is killed, the system does not restart the service, so an
    // interrupted download does not resume on its own.
    return START_NOT_STICKY;
  }

  private void downloadApk(String serverVerName) {
    FinalHttp fHttp = new FinalHttp();
    File file = new File(Config.APK_UPDATE_DIRECTORY);
    // Creates the whole update directory chain so the download has somewhere to write; the result
    // of mkdirs is not checked.
    if (!file.exists()) {
      file.mkdirs();
    }
    // The URL is SERVER_URL followed by the base name, the version and the extension; for version
    // 1.2 the file part is iPincers1.2.apk. The path on the device is fixed, so every version is
    // saved under the same file name.
    final String updateUrl = new StringBuffer().append(Config.SERVER_URL)
        .append(Config.APP_UPDATE_NAME).append(serverVerName).append(Config.APP_FILE_TYPE).toString();
    L.i(DownloadService.class, "fHttp updateUrl = " + updateUrl);
    mHandler = fHttp.download(updateUrl, Config.APK_UPDATE_DIRECTORY + Config.APP_NAME, true,
        new AjaxCallBack<File>() {
          @Override public void onLoading(long count, long current) {
            super.onLoading(count, current);
            // Computed in double so the ratio is not cut to zero by integer division; for count
            // 2000000 and current 500000 it gives 0.25 * 100 = 25.
            int progress = (int) (((double) current / (double) count) * 100);
            L.i(DownloadService.class,
                "count = " + count + " current = " + current + " \u767e\u5206\u6bd4\uff1a" + progress + "%");
            setNotificationContent(IS_DOWNLOADING, R.string.is_downloading, progress);
          }

          @Override public void onSuccess(File t) {
            super.onSuccess(t);
            L.i(DownloadService.class, t == null ? "null" : t.getAbsoluteFile().toString());
            String apkPath = Config.APK_UPDATE_DIRECTORY + Config.APP_NAME;
            // The file is offered for install only after the package and signature check passes;
            // otherwise it is removed, so the fixed path does not keep a rejected archive.
            if (hasInstalledAppSignature(apkPath)) {
              setNotificationContent(DOWNLOAD_SUCCESS, R.string.download_success, 100);
            } else {
              deleteDownloadedApk(apkPath);
              setNotificationContent(DOWNLOAD_FAILED, R.string.download_failed, 0);
            }
          }

          @Override public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            String apkPath = Config.APK_UPDATE_DIRECTORY + Config.APP_NAME;
            // The partial file is removed so the fixed path does not hold an incomplete archive
            // after a failure.
            deleteDownloadedApk(apkPath);
            setNotificationContent(DOWNLOAD_FAILED, R.string.download_failed, 0);
          }
        });
  }

  /**
   * 检查下载的APK是否与当前应用包名相同且签名一致
   * @param path 文件路径
   * @return 包名与签名一致返回true
   */
  private boolean hasInstalledAppSignature(String path) {
    try {
      PackageManager pm = getPackageManager();
      // getPackageArchiveInfo reads the package name and signatures from the file without
      // installing it; a null result, no signatures, or a different package name all mean
      // rejection.
      PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
      if (archive == null || archive.signatures == null || archive.signatures.length == 0
          || !getPackageName().equals(archive.packageName)) {
        return false;
      }
      PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      if (installed.signatures == null || installed.signatures.length == 0) {
        return false;
      }
      // Comparing as sets makes the check ignore the order of the signatures while still requiring
      // exactly the same set on both sides.
      return new HashSet<Signature>(Arrays.asList(archive.signatures))
          .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * 删除下载失败的APK文件
   * @param path 文件路径
   */
  private void deleteDownloadedApk(String path) {
    try {
      File apkFile = new File(path);
      if (apkFile.exists()) {
        boolean result = apkFile.delete();
        L.i(DownloadService.class, "\u5220\u9664\u6210\u529f\uff1a" + result);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the running download and clears the static handle, so isDownloading reports false
    // afterwards.
    mHandler.stop();
    mHandler = null;
  }

  private void createNotification() {
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mBuilder = new NotificationCompat.Builder(this);
    // Ongoing keeps the notification from being swiped away while downloading; tapping it opens
    // MainActivity.
    mBuilder
        .setContentIntent(getDefaultIntent())
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setOngoing(true)
    ;
    mBuilder.setSmallIcon(R.mipmap.icon);
    notification = mBuilder.build();
    // progress -1 marks the first post, so the ticker uses the plain downloading string rather
    // than a formatted percentage.
    setNotificationContent(IS_DOWNLOADING, R.string.downloading, -1);
  }

  /**
   * Updates the shared builder for one of the three message kinds, then sets the progress bar,
   * rebuilds the notification and posts it under the same id so it replaces the previous one. For
   * IS_DOWNLOADING the string is formatted with the progress value, for example 25.
   */
  private void setNotificationContent(int typeMsg, int sourceId, int progress) {
    switch (typeMsg) {
      case IS_DOWNLOADING:
        mBuilder.setContentTitle(String.format(getResources().getString(sourceId), progress)); //设置通知标题
        if (isFirst) {
          if (progress == -1) {
            mBuilder.setTicker(getResources().getString(sourceId));
          } else {
            mBuilder.setTicker(String.format(getResources().getString(sourceId), progress)); //设置通知栏提示信息
          }
          isFirst = false;
        }
        break;
      // Success switches the tap action to the install intent and makes the notification
      // dismissible; the method still goes on after stopSelf to post the notification and call
      // update.
      case DOWNLOAD_SUCCESS:
        mBuilder.setContentTitle(getString(sourceId));//下载成功
        mBuilder.setContentIntent(getUpdateIntent());//点击通知启动安装界面
        mBuilder.setOngoing(false);
        mBuilder.setTicker(String.format(getResources().getString(sourceId), progress)); //设置通知栏提示信息
        isFirst = true;
        stopSelf();
        break;
      case DOWNLOAD_FAILED:
        mBuilder.setContentTitle(getString(sourceId));//下载失败
        mBuilder.setOngoing(false);
        mBuilder.setTicker(String.format(getResources().getString(sourceId), progress));
        isFirst = true;
        stopSelf();
        break;
      default:
        break;
    }
    mBuilder.setProgress(100, progress, false);//设置进度条
    notification = mBuilder.build();
    // Auto-cancel is added to the flags set by build(), so the notification clears when tapped and
    // stays ongoing until the download ends.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notificationManager.notify(
        notification_id, notification);//发送通知，相同的notification_id会覆盖之前的通知
    // The installer is launched only after the final notification has been posted; update then
    // cancels that notification by the same id.
    if (typeMsg == DOWNLOAD_SUCCESS) {
      update();
    }
  }

  /**
   * 通知栏点击默认页面
   * @return 挂起的Intent
   */
  private PendingIntent getDefaultIntent() {
    // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
    return pendingIntent;
  }

  /**
   * 通知栏点击安装APK
   * @return 挂起的Intent
   */
  private PendingIntent getUpdateIntent() {
    // ACTION_VIEW with the APK MIME type on the fixed download path asks the system installer to
    // open the file when the notification is tapped.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(
            new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME)),
        "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
    return pendingIntent;
  }

  /**
   * 安装APK
   */
  private void update() {
    L.i(DownloadService.class, "DownloadService.update");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(
        Uri.fromFile(new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME)),
        "application/vnd.android.package-archive");
    // NEW_TASK is required because startActivity is called from a service, which has no task of
    // its own.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    notificationManager.cancel(notification_id); // cancel the notification
    startActivity(intent);
    stopSelf();
  }

  /**
   * True from the moment downloadApk stores the handler until onDestroy clears it.
   */
  public static boolean isDownloading() {
    return mHandler != null;
  }
}
