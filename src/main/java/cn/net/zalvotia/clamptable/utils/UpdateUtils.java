/*
 * Checks a server for a newer version name of this app, then decides whether to install an already
 * downloaded archive or to download a new one, and reports each step to an OnUpdateListener.
 * checkUpdate runs whetherUpdate on a new thread, which reads the local and server version names
 * and passes the verdict to listener.whetherUpdate. The caller hands that map back to downloadApk,
 * whose CheckVersionRunnable runs on the handler's thread, inspects the archive file and sends a
 * DIRECT_UPDATE or DOWNLOAD_UPDATE message. handleMessage forwards the message to
 * listener.showDialog, and createTipDialog builds the prompt whose positive button either opens
 * the installer or starts DownloadService. One shared instance holds the context and listener, and
 * each getUpdateUtils call replaces them.
 */
package cn.net.zalvotia.clamptable.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.sevices.DownloadService;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;

/**
 * <p/>
 * 应用APK更新
 */
public class UpdateUtils {

    private static final String TAG = UpdateUtils.class.getSimpleName();

    /**
     * Bundle key for the dialog kind written by sendMessage and read back in handleMessage.
     */
    private static final String INDEX = "INDEX";

    /**
     * Dialog kinds: DIRECT_UPDATE installs the archive already on disk, DOWNLOAD_UPDATE starts
     * DownloadService to fetch the server version.
     */
    private static final int DIRECT_UPDATE = 0;
    private static final int DOWNLOAD_UPDATE = 1;

    private static UpdateUtils instance = null;

    /**
     * Used by whetherUpdate and CheckVersionRunnable; it is whichever context the latest
     * getUpdateUtils call supplied.
     */
    private Context context;

    private OnUpdateListener listener;

    /**
     * Built with no Looper argument, so it is bound to the Looper of the thread that created the
     * instance, that is, the first caller of getUpdateUtils. Posted CheckVersionRunnable work and
     * the messages from sendMessage both run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The three values are the ones packed by sendMessage, so showDialog receives the
            // dialog kind and the two version names as they were sent.
            Bundle data = msg.getData();
            int index = data.getInt(INDEX);
            String localVerName = data.getString(Config.LOCAL_VER_NAME);
            String serverVerName = data.getString(Config.SERVER_VER_NAME);
            listener.showDialog(index, localVerName, serverVerName);
        }
    };

    /**
     * Runs on the worker thread started by checkUpdate, so listener.whetherUpdate is called off
     * the handler's thread.
     */
    private Runnable checkUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            L.i(TAG, "checkUpdateRunnable");
            listener.whetherUpdate(whetherUpdate());
        }
    };

    /**
     * Blocks creation without a context and listener; getUpdateUtils uses the two-argument
     * constructor.
     */
    private UpdateUtils() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    private UpdateUtils(Context context, OnUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * One instance serves the process; each call hands it the calling screen as its context and
     * listener, so a screen opened again gets the results.
     */
    public static synchronized UpdateUtils getUpdateUtils(Context context, OnUpdateListener listener) {
        if (instance == null) {
            instance = new UpdateUtils(context, listener);
        } else {
            instance.context = context;
            instance.listener = listener;
        }

        return instance;
    }

    public void checkUpdate() {
        // 下载服务正在运行则不检查更新
        if (!DownloadService.isDownloading()) {
            // The network request happens off the calling thread. Each call starts a fresh thread,
            // so repeated calls can run checks that overlap.
            new Thread(checkUpdateRunnable).start();
        }
    }

    /**
     * Returns either both version names or an empty map. It is empty when the device is offline,
     * when the local name is empty, or when the server name is null or empty, for example after a
     * timeout. Whichever thread calls it makes the network request.
     */
    private Map<String, String> checkVersion(Context context) {
        Map<String, String> map = new HashMap<>();
        String localVerName = AppUtils.getVersionName(context);
        L.e(TAG, "checkVersion localVerName = " + localVerName);
        // 网络未连接不需要进行版本检测
        if (NetUtils.isConnected(context)) {
            String jsonUrl = Config.SERVER_URL + Config.UPDATE_URL;
            String serverVerName = getServerVerName(jsonUrl);
            L.e(TAG, "checkVersion jsonUrl = " + jsonUrl);
            L.e(TAG, "checkVersion serverVerName = " + serverVerName);
            if (!TextUtils.isEmpty(localVerName) && !TextUtils.isEmpty(serverVerName)) {
                map.put(Config.SERVER_VER_NAME, serverVerName);
                map.put(Config.LOCAL_VER_NAME, localVerName);
            }
        }

        return map;
    }

    /**
     * Reads only the first line of the response, which must be a JSON array whose first element
     * has a "verName" string. Connect and read timeouts are 1500 ms each. Any failure returns
     * null: a timeout, bad JSON, a missing key or an empty array.
     */
    private String getServerVerName(String jsonUrl) {
        try {
            URL aURL = new URL(jsonUrl);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String verJson = reader.readLine();
            reader.close();
            L.e(TAG, "verJson = " + verJson);
            JSONArray jsonArray = new JSONArray(verJson);
            if (jsonArray.length() > 0) {
                return jsonArray.getJSONObject(0).getString("verName");
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            L.e(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, e.toString());
        }

        return null;
    }

    /**
     * The result always holds exactly one entry. The key is true only when the server version is
     * after the local one; otherwise it is false, and the map may be empty.
     */
    private Map<Boolean, Map<String, String>> whetherUpdate() {

        Map<Boolean, Map<String, String>> updateInfoMap = new HashMap<>();

        // Uses the context field, not a parameter, so it reflects the latest getUpdateUtils
        // caller.
        Map<String, String> map = checkVersion(context);
        if (!map.isEmpty()) {
            String localVerName = map.get(Config.LOCAL_VER_NAME);
            String serverVerName = map.get(Config.SERVER_VER_NAME);
            // Versions compare part by part as numbers, e.g. "1.10" after "1.9" reports an update.
            if (compareVersion(serverVerName, localVerName) > 0) {
                L.i(TAG, "localVerName = " + localVerName);
                L.i(TAG, "serverVerName = " + serverVerName);
                updateInfoMap.put(true, map);
                return updateInfoMap;
            }
        }

        updateInfoMap.put(false, map);

        return updateInfoMap;
    }

    /**
     * Compares version names part by part between the dots, as numbers where both parts are
     * digits and as text otherwise, so "1.10" is after "1.9". A missing part counts as "0".
     */
    private static int compareVersion(String a, String b) {
        // The split uses a regex, so the dot is escaped. A null argument throws
        // NullPointerException; whetherUpdate passes only names that checkVersion found non-empty.
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            String x = i < as.length ? as[i] : "0", y = i < bs.length ? bs[i] : "0";
            // BigInteger keeps long numeric parts from overflowing. With "1.2.beta" and
            // "1.2.alpha", the first two parts are equal and "beta" versus "alpha" is compared as
            // text, giving a positive result. Callers test only the sign, not the size.
            int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * The map is expected to be the one from whetherUpdate, keyed by LOCAL_VER_NAME and
     * SERVER_VER_NAME. The check runs later on the handler's thread, and an empty map makes it do
     * nothing.
     */
    public void downloadApk(Map<String, String> map) {
        CheckVersionRunnable checkVersionRunnable = new CheckVersionRunnable();
        checkVersionRunnable.setMap(map);
        handler.post(checkVersionRunnable);
    }

    /**
     * Packs the values into a Bundle that handleMessage unpacks. It is called only from
     * CheckVersionRunnable, so showDialog is reached on the handler's thread.
     */
    private void sendMessage(int index, String localVerName, String serverVerName) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt(INDEX, index);
        data.putString(Config.LOCAL_VER_NAME, localVerName);
        data.putString(Config.SERVER_VER_NAME, serverVerName);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Builds the dialog from the context argument rather than the field, and makes it
     * non-cancelable so the user must press a button. Both buttons end with
     * listener.onDialogDismiss. An index that is neither constant produces a dialog with only the
     * "not now" button.
     */
    public AlertDialog createTipDialog(int index, String localVerName, String serverVerName, Context context) {

        StringBuffer sb = new StringBuffer();
        sb.append(context.getResources().getString(R.string.current_version));
        sb.append(localVerName);
        sb.append(context.getResources().getString(R.string.new_version));
        sb.append(serverVerName);
        sb.append(context.getResources().getString(R.string.whether_update));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_title)
                .setMessage(sb.toString())
                .setCancelable(false)
                .setNegativeButton(R.string.update_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        handler.removeCallbacks(checkUpdateRunnable);
                        listener.onDialogDismiss();
                    }
                });

        switch (index) {
            case DIRECT_UPDATE:
                builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the package installer on the archive already on disk; no download
                        // happens in this branch.
                        doUpdate(context);
                        dialog.dismiss();
                        handler.removeCallbacks(checkUpdateRunnable);
                        listener.onDialogDismiss();
                    }
                });
                break;
            case DOWNLOAD_UPDATE:
                builder.setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DownloadService receives the server version name to fetch; the local
                        // name is not passed.
                        Intent mIntent = new Intent(context, DownloadService.class);
                        mIntent.putExtra(Config.SERVER_VER_NAME, serverVerName);
                        context.startService(mIntent);
                        dialog.dismiss();
                        handler.removeCallbacks(checkUpdateRunnable);
                        listener.onDialogDismiss();
                    }
                });
                break;
        }

        return builder.create();
    }

    /**
     * Chooses the dialog kind from the archive on disk. Take local 1.0 and server 1.2. With no
     * file the result is DOWNLOAD_UPDATE. An archive of 1.3 whose label matches gives
     * DIRECT_UPDATE with 1.3, but with another label no message is sent. An archive of 1.1 is
     * deleted, then DOWNLOAD_UPDATE follows. An archive of 1.2 gives DIRECT_UPDATE without a label
     * check.
     */
    private class CheckVersionRunnable implements Runnable {

        /**
         * Starts empty so run does nothing if setMap is never called; setMap keeps the caller's
         * map object rather than a copy.
         */
        private Map<String, String> map = new HashMap<>();

        public void setMap(Map<String, String> map) {
            this.map = map;
        }

        @Override
        public void run() {
            if (!map.isEmpty()) {
                String localVerName = map.get(Config.LOCAL_VER_NAME);
                String serverVerName = map.get(Config.SERVER_VER_NAME);
                // The archive location checked here is built from the same two Config values that
                // doUpdate installs from.
                String path = Config.APK_UPDATE_DIRECTORY + Config.APP_NAME;
                //判断apk是否存在
                if (apkIsExists(path)) {
                    L.i(TAG, "apk存在");
                    Map<String, String> downloadedApkInfoMap = getDownloadedApkInfo(path, context);
                    String downloadedApkName = downloadedApkInfoMap.get(Config.APP_NAME);
                    String downloadedApkVerName = downloadedApkInfoMap.get(Config.DOWNLOAD_VER_NAME);
                    // Empty values mean getDownloadedApkInfo rejected the file as unreadable or
                    // wrongly signed, or the archive has no version name.
                    if (TextUtils.isEmpty(downloadedApkName) || TextUtils.isEmpty(downloadedApkVerName)) {
                        L.i(TAG, "apk未下载完成删除重新下载升级");
                        // A DOWNLOAD_UPDATE message is sent only if the delete succeeds; otherwise
                        // the user sees nothing.
                        if (deleteDownloadedApk(path)) {
                            sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
                        }
                    } else {
                        //下载的apk与当前应用同名且版本高于服务器版本则立即升级
                        if (downloadedApkName.equals(AppUtils.getAppName(context)) && (compareVersion(downloadedApkVerName, serverVerName) > 0)) {
                            L.i(TAG, "立即升级");
                            sendMessage(DIRECT_UPDATE, localVerName, downloadedApkVerName);
                        } else if (compareVersion(downloadedApkVerName, serverVerName) < 0) {
                            L.i(TAG, "删除apk并下载升级");
                            if (deleteDownloadedApk(path)) {
                                sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
                            }
                        } else if (compareVersion(downloadedApkVerName, serverVerName) == 0) {
                            //下载版本与服务器版本相同：高于本地版本则直接安装，否则删除apk
                            if (compareVersion(downloadedApkVerName, localVerName) > 0) {
                                L.i(TAG, "直接升级");
                                sendMessage(DIRECT_UPDATE, localVerName, downloadedApkVerName);
                            } else {
                                L.i(TAG, "删除apk");
                                // No message follows here, because the archive is not newer than
                                // the installed app and the server has nothing newer.
                                deleteDownloadedApk(path);
                            }
                        }

                    }
                } else {
                    L.i(TAG, "apk不存在");
                    sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
                }
            }
        }
    }

    /**
     * A path that can't be checked is treated the same as a missing file.
     */
    private boolean apkIsExists(String path) {
        try {
            File apkFile = new File(path);
            return apkFile.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Key Config.APP_NAME holds the archive's label and DOWNLOAD_VER_NAME its version name. Both
     * are absent when the archive is unreadable or fails hasInstalledAppSignature.
     */
    private Map<String, String> getDownloadedApkInfo(String path, Context context) {

        Map<String, String> appInfoMap = new HashMap<>();

        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);

        if (info != null && hasInstalledAppSignature(pm, info, context)) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing publicSourceDir at the archive lets getApplicationLabel load the label from
            // the archive's own resources.
            appInfo.publicSourceDir = path;
            String appName = pm.getApplicationLabel(appInfo).toString();
            String packageName = info.packageName;
            String verName = info.versionName;
            appInfoMap.put(Config.APP_NAME, appName);
            appInfoMap.put(Config.DOWNLOAD_VER_NAME, verName);
            L.i(TAG, "appName = " + appName);
            L.i(TAG, "packageName = " + packageName);
            L.i(TAG, "verName = " + verName);
        }

        return appInfoMap;

    }

    /**
     * Accepts only an archive with this app's package name whose signature set equals the
     * installed one. Order and duplicates are ignored because both arrays become sets. An archive
     * with no signatures, or an installed package that can't be found, gives false.
     */
    private boolean hasInstalledAppSignature(PackageManager pm, PackageInfo archiveInfo, Context context) {
        try {
            String packageName = context.getPackageName();
            if (!packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installed.signatures;
            if (archiveSignatures == null || installedSignatures == null || archiveSignatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archiveSignatures)).equals(new HashSet<>(Arrays.asList(installedSignatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true only when the file existed and File.delete succeeded. A missing file returns
     * false, which makes CheckVersionRunnable send no message.
     */
    private boolean deleteDownloadedApk(String path) {

        try {
            File apkFile = new File(path);
            if (apkFile.exists()) {
                boolean delete = apkFile.delete();
                L.i(TAG, "删除成功：" + delete);
                return delete;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void doUpdate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME)), "application/vnd.android.package-archive");
        // Needed because the context passed in may not be an Activity, and starting an activity
        // from such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Calls arrive on different threads. whetherUpdate comes on checkUpdate's worker thread,
     * showDialog comes on the handler's thread, and onDialogDismiss comes from the dialog's button
     * handlers.
     */
    public interface OnUpdateListener {
        /**
         * 是否有新版本，并返回版本信息
         *
         * @param hasUpdate 是否有新版本和版本信息的字典
         */
        void whetherUpdate(Map<Boolean, Map<String, String>> hasUpdate);

        /**
         * 展示更新提示对话框
         *
         * @param index         升级/下载
         * @param localVerName  本地版本信息
         * @param serverVerName 服务器版本信息
         */
        void showDialog(int index, String localVerName, String serverVerName);

        /**
         * 取消升级或下载升级时响应
         */
        void onDialogDismiss();
    }
}
