/*
 * Checks a remote update endpoint for a newer build of the host app, saves the user's choice about
 * that build in SharedPreferences, and downloads and opens the package when asked. The constructor
 * reads the installed version code and a device id, loads the saved choice, then starts an
 * automatic CheckUpdateTask, while checkNewVersion starts a manual one. A successful check parses
 * the JSON reply into lastVersion. Its onPostExecute then uses the saved choice to decide whether
 * to notify the listener, resume a download or stay silent. showAskUpdateDlg and
 * dealWithLastVersion turn the user's answer into a download and a saved record, and DownloadTask
 * checks the file's MD5 before launching the installer.
 */
package me.hada.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

import me.hada.netlib.Util;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService {
    /**
     * The three choices a user can make about an offered version; dealWithLastVersion stores one
     * of them and ignores any other value.
     */
    public static final int kDownloadNow = 0;
    public static final int kNextTimeNotify = 1;
    public static final int kNotAnyMore = 2;

    private static final String kHost = "https://upgrade.example/service/update/mi.php?";
    private static final String kPresName = "update";
    /**
     * This key names both the server's JSON version field and the saved preference holding the
     * version code the user last answered about.
     */
    private static final String kKeyVersionCode = "ver";
    private static final String kKeyVersionName = "version";
    private static final String kKeyDescript = "desc";
    private static final String kKeyPacketSize = "size";
    private static final String kKeyDownloadUri = "url";
    private static final String kKeyMd5 = "md5";
    private static final String kDealResult = "newVersionDealResult";

    private static final String TAG = "updateService";

    private Context context;
    private NewVersionListener listener;
    private Util.DownloadFileListener downloadListener;
    private SharedPreferences preferences;
    /**
     * Manual check task, non-null while one runs, so checkNewVersion never starts a second one at
     * the same time.
     */
    private CheckUpdateTask checkNewVersion;

    private CheckUpdateTask checkUpdateTask;
    /**
     * Non-null while a download runs, so tryDownload never starts a second one.
     */
    private DownloadTask downloadTask;

    /**
     * Saved choice and the version code it applies to; when nothing was saved, versionCode is -1
     * and dealResult keeps the default kNextTimeNotify.
     */
    private int dealResult = kNextTimeNotify;
    private int versionCode;

    /**
     * Installed app's version code, or 0 if the package lookup fails; offered versions at or below
     * it are dropped.
     */
    private int appVersionCode  = 0;
    private String m_device_id;
    private String appCode = "";
    private String appName;
    /**
     * Latest version parsed from the server; it is null until a check succeeds, after a check
     * returns a version that is not newer, and after a successful download.
     */
    private VersionInfo lastVersion;
    private File saveFile;

    /**
     * One offered build as described by the update server; isAutoCheck records whether it came
     * from the automatic check.
     */
    public class VersionInfo {
        public final int versionCode;
        public final String versionName;
        public final String description;
        public final int packetSize;
        public final String downloadUrl;
        public final String md5;
        public final boolean isAutoCheck;

        public VersionInfo(int versionCode, String versionName,
                String desc, String uri, int size, String md5,
                boolean isAutoCheck) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.description = desc;
            this.downloadUrl = uri;
            this.packetSize = size;
            this.md5 = md5;
            this.isAutoCheck = isAutoCheck;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            // Builds the dialog message with version name, change description and package size,
            // one per line.
            buffer.append("发现新版本：");
            buffer.append("\n"); buffer.append("版本号：");
            buffer.append(versionName);
            buffer.append("\n"); buffer.append("更新内容：");
            buffer.append(description);
            buffer.append("\n"); buffer.append("安装包大小：");
            // Converts bytes to megabytes: 5242880 bytes gives 5242880 / 1024 / 1024 = 5.0,
            // appended as 5.0M.
            float f = packetSize * 1.f / 1024.f / 1024.f;
            buffer.append(f);
            buffer.append("M");

            return buffer.toString();
        }
    }

    /**
     * 获取最新版本信息的回调接口
     *
     */
    public interface NewVersionListener {
        /**
         * Runs on the UI thread from CheckUpdateTask.onPostExecute; getLastVersion may return null
         * at that point.
         */
        void onGotNewVersionInfo();
    }

    /**
     * Starts the automatic check at once, so it must be constructed on the UI thread, as
     * AsyncTask.execute requires.
     */
    public UpdateService(Context context, NewVersionListener listener,
            String appCode, String appName, Util.DownloadFileListener downloadListener) {
        this.context = context;
        this.listener = listener;
        this.appCode = appCode;
        this.appName = appName;
        this.downloadListener = downloadListener;
        PackageManager m = context.getPackageManager();
        try {
            PackageInfo pi = m.getPackageInfo(context.getPackageName(), 0);
            appVersionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
        m_device_id = tm.getDeviceId();
        // When the telephony id is unavailable, a random id prefixed with unknow- is used, so it
        // differs on each construction.
        if (m_device_id == null) {
            Random r = new Random();
            m_device_id = "unknow-" + r.nextInt();
        }
        // History must load before the check starts, because onPostExecute compares the reply with
        // versionCode and dealResult.
        loadHistory();

        checkUpdateTask = new CheckUpdateTask(true);
        Log.v(TAG, "appVersion:" + appVersionCode + ",try check update");
        checkUpdateTask.execute((Void) null);
    }

    /**
     * When the server answers with a version, the listener is called even if that version is not
     * newer (lastVersion is then null); a 304 or a failure calls nothing.
     */
    public void checkNewVersion() {
        if (checkNewVersion == null) {
            checkNewVersion = new CheckUpdateTask(false);
            checkNewVersion.execute((Void) null);
        }
    }

    private void loadHistory() {
        preferences = context.getSharedPreferences(kPresName,
                Context.MODE_PRIVATE);

        // -1 means no choice was ever saved, so dealResult is left at kNextTimeNotify.
        versionCode = preferences.getInt(kKeyVersionCode, -1);
        if (-1 == versionCode) {
            return;
        }

        dealResult = preferences.getInt(kDealResult, kNextTimeNotify);
        Log.v(TAG, "loadHistory code:" + versionCode + ", deal: "
                + dealResult);
    }

    public VersionInfo getLastVersion() {
        return lastVersion;
    }

    /**
     * kDownloadNow starts or reuses the download, then falls through to be recorded like the other
     * two choices; any other value returns without saving. The choice is stored with lastVersion's
     * version code, so the next automatic check can recognise that same version.
     */
    public void dealWithLastVersion(int operater) {
        if (lastVersion == null) {
            return;
        }

        switch (operater) {
        case kDownloadNow:
            tryDownload();
        case kNextTimeNotify:
        case kNotAnyMore:
            break;
        default:
            return;
        }

        dealResult = operater;
        versionCode = lastVersion.versionCode;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(kKeyVersionCode, versionCode);
        editor.putInt(kDealResult, dealResult);
        // commit writes synchronously, so the choice is on disk before this returns.
        editor.commit();
    }

    /**
     * Appends app code, installed version code and device id to kHost; for example, code abc and
     * version 12 give id=abc&ver=12&dev= followed by the device id.
     */
    private String getCheckUpdateUrl(boolean isAutoUpdate) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(kHost);
        buffer.append("id=");
        buffer.append(appCode);
        buffer.append("&ver=");
        buffer.append(appVersionCode);
        buffer.append("&dev=");
        buffer.append(m_device_id);
        return buffer.toString();
    }

    /**
     * Creates the appUpdate directory on external storage if it is missing, then names the file
     * from appName plus the version code: app and 13 give app13.apk. lastVersion must be non-null
     * on the first call.
     */
    private File getSaveFile() {
        if (saveFile == null) {
            File dir = new File(Environment.getExternalStorageDirectory(), "appUpdate");
            if (!dir.isDirectory()) {
                dir.mkdir();
            }

            saveFile = new File(dir, appName + lastVersion.versionCode + ".apk");
        }

        return saveFile;
    }

    /**
     * Returns true only when every field is present with the right type; a missing key throws
     * JSONException, which is logged and gives false, leaving lastVersion unchanged.
     */
    private boolean parseCheckResponse(HttpResponse response, boolean isAutoCheck)
    throws ParseException, IOException {
        String str = EntityUtils.toString(response.getEntity());
        Log.v(TAG, "respons:" + str);

        try {
            JSONObject jsonRes = new JSONObject(str);

            int versionCode = jsonRes.getInt(kKeyVersionCode);
            String versionName = jsonRes.getString(kKeyVersionName);
            String desc = jsonRes.getString(kKeyDescript);
            int size = jsonRes.getInt(kKeyPacketSize);
            String url = jsonRes.getString(kKeyDownloadUri);
            String md5 = jsonRes.getString(kKeyMd5);

            lastVersion = new VersionInfo(versionCode, versionName, desc, url, size, md5, isAutoCheck);
            
            return true;
        } catch (JSONException e) {
            Log.v(TAG, "parse json fail:" + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Hashes the file in 8 KB chunks and compares the hex digest with md5, ignoring case and
     * surrounding whitespace; a null md5, a missing file or any read error gives false.
     */
    private boolean matchesMd5(File file, String md5) {
        if (md5 == null || !file.isFile()) {
            return false;
        }

        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as
                // ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            Log.v(TAG, "md5 check fail:" + e.toString());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * An existing file with the right checksum opens at once. Otherwise, if no download is
     * running, a stale or partial file is deleted and a new DownloadTask starts. While a download
     * runs, further calls do nothing.
     */
    private void tryDownload() {
        File file = getSaveFile();

        if (file.isFile() && matchesMd5(file, lastVersion.md5)) {
            openApk(file);
        } else if (downloadTask == null) {
            if (file.isFile()) {
                file.delete();
            }
            Log.v(TAG, "start download");
            downloadTask = new DownloadTask();
            downloadTask.execute((Void) null);
        }
    }

    private void continueDownload() {
        tryDownload();
    }

    private void openApk(File file) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        this.context.startActivity(intent);
    }

    /**
     * Does nothing without lastVersion; each of the three buttons passes its matching choice
     * (download now, next time, never again) to dealWithLastVersion.
     */
    public void showAskUpdateDlg() {
        VersionInfo info = getLastVersion();
        if (null == info) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(getLastVersion().toString());

        builder.setPositiveButton("现在更新",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dealWithLastVersion(UpdateService.kDownloadNow);
            }
        });

        builder.setNeutralButton("下次再说",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dealWithLastVersion(UpdateService.kNextTimeNotify);
            }
        });

        builder.setNegativeButton("不再提示",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dealWithLastVersion(UpdateService.kNotAnyMore);
            }
        });
        builder.setTitle("新版本提示");
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Downloads to getSaveFile on a background thread and keeps the file only when the status is
     * 200 and the MD5 matches.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Util.DownloadResult result = Util.downloadFile(lastVersion.downloadUrl, getSaveFile(),  null, downloadListener, null);
            if (result == null) {
                return false;
            }

            if (result.httpStatus != 200) {
                return false;
            }

            File file = getSaveFile();
            if (!matchesMd5(file, lastVersion.md5)) {
                Log.v(TAG, "download md5 mismatch");
                // The mismatched file is deleted so that tryDownload fetches it again instead of
                // opening it.
                file.delete();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the saved choice is cleared so the next check starts fresh, then the
            // installer opens. downloadTask is reset in every case, so a later tryDownload can
            // retry.
            if (result) {
                Log.v(TAG, "dwonload success");
                SharedPreferences.Editor editor =  preferences.edit();
                editor.remove(kKeyVersionCode);
                editor.remove(kDealResult);
                editor.commit();
                lastVersion = null;
                openApk(getSaveFile());
            }

            downloadTask = null;
        }
    }

    /**
     * Asks the server for the latest version off the UI thread; it returns true only for status
     * 200 with a parseable reply, and false for 304, other statuses and IO errors.
     */
    private class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {
        private boolean isAutoUpdate = false;

        public CheckUpdateTask(boolean isAutoUpdate) {
            this.isAutoUpdate = isAutoUpdate;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpPost get = new HttpPost(getCheckUpdateUrl(isAutoUpdate));
            Log.v(TAG, "check dest:" + getCheckUpdateUrl(isAutoUpdate));
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                HttpResponse response = client.execute(get);
                int status = response.getStatusLine().getStatusCode();

                if (status == 200) {
                    Log.v(TAG, "get new version");
                    return parseCheckResponse(response, isAutoUpdate);
                } else if (status == 304) {
                    Log.v(TAG, "did't find new version");
                } else {
                    Log.v(TAG, "connect server fail status:" + status);
                }
            } catch (ClientProtocolException e) {
                Log.v(TAG, "ClientProtocolException:" + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.v(TAG, "IOException:" + e.toString());
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager releases the connection whatever the
                // outcome.
                client.getConnectionManager().shutdown();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // For the version the user already answered, kNextTimeNotify or an unknown stored
                // value notifies, kDownloadNow resumes the download, and kNotAnyMore stays silent.
                // For any other version, nothing happens if it is not newer than the installed
                // app; otherwise the listener is told.
                if (isAutoUpdate) {
                    if (lastVersion.versionCode == versionCode) {
                        if (dealResult == kNextTimeNotify) {
                            listener.onGotNewVersionInfo();
                        } else if (dealResult == kDownloadNow){
                            continueDownload();
                        } else if (dealResult == kNotAnyMore) {
                        } else {
                            listener.onGotNewVersionInfo();
                        }
                    } else {
                        if (lastVersion.versionCode <= appVersionCode) {
                            lastVersion = null;
                        } else {
                            listener.onGotNewVersionInfo();
                        }
                    }
                } else {
                    // A manual check always notifies on a parsed reply, but first drops a version
                    // that is not newer, so the listener sees null.
                    if (lastVersion.versionCode <= appVersionCode) {
                        lastVersion = null;
                    }

                    listener.onGotNewVersionInfo();
                }
            } else {
                // A failed automatic check, or one that found nothing newer, still notifies the
                // listener, with lastVersion unchanged.
                if (isAutoUpdate) {
                    //没有检测到有新版本
                    listener.onGotNewVersionInfo();
                }
            }

            // Clearing checkNewVersion lets a later manual check start.
            if (isAutoUpdate) {
                checkUpdateTask = null;
            } else {
                checkNewVersion = null;
            }
        }
    }
}
