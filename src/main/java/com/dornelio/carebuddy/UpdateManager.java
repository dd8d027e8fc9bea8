/*
 * Fetches a JSON version record on a background thread and returns version, notes and downloadUrl
 * on the main thread; the caller decides what is newer. showUpdateDialog starts a streamed
 * download into one fixed file while a percentage dialog can set the shared volatile cancelled
 * flag. After success, promptInstall goes through the unknown-sources permission on Android 8.0+,
 * which finishes only when the activity forwards onActivityResult. Dialog fields are touched only
 * on the main thread.
 */
package com.dornelio.carebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 客伴自更新 - 动态全量更新。
 *
 * 请求版本API，若远端版本号 > 当前版本，弹窗提示（更新/稍后）。
 * 点"更新"在后台线程下载 APK（弹出确定进度条），完成后触发
 * ACTION_VIEW + FileProvider 通知系统安装器覆盖安装。
 */
public final class UpdateManager {

    /**
     * Any argument may be null: a failed request, a non-200 response or an absent key leaves that
     * value null.
     */
    public interface CheckCallback {
        void onResult(String version, String notes, String downloadUrl);
    }

    private static final String VERSION_API = "https://updates.example/api/app-version";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final Activity activity;
    /**
     * Worker threads post every UI update and callback through this main-looper Handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AlertDialog progressDialog;
    private ProgressBar progressPercentBar;
    private TextView progressPercentLabel;
    /**
     * volatile because the cancel button writes it on the main thread while the download thread
     * reads it in its loop.
     */
    private volatile boolean cancelled = false;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    // ------------------------------------------------------------------
    // 检查更新
    // ------------------------------------------------------------------

    public void checkForUpdate(final CheckCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version = null;
                String notes = null;
                String downloadUrl = null;
                HttpURLConnection conn = null;
                try {
                    // The system property carebuddy.versionApi, when set, replaces the built-in
                    // endpoint.
                    URL url = new URL(System.getProperty("carebuddy.versionApi", VERSION_API));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setInstanceFollowRedirects(true);
                    int code = conn.getResponseCode();
                    // Any other status leaves all three values null, but the callback still fires.
                    if (code == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try (InputStream is = conn.getInputStream()) {
                            byte[] buf = new byte[4096];
                            int len;
                            // The loop ends at end of stream, when read returns -1.
                            while ((len = is.read(buf)) > 0) {
                                baos.write(buf, 0, len);
                            }
                        }
                        JSONObject obj = new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));
                        version = obj.optString("version", null);
                        notes = obj.optString("notes", null);
                        downloadUrl = obj.optString("downloadUrl", null);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Because exceptions above are swallowed, the callback always receives a result,
                // possibly all nulls, as long as it is non-null.
                if (callback != null) {
                    final String finalVersion = version;
                    final String finalNotes = notes;
                    final String finalUrl = downloadUrl;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(finalVersion, finalNotes, finalUrl);
                        }
                    });
                }
            }
        }).start();
    }

    // ------------------------------------------------------------------
    // 弹窗
    // ------------------------------------------------------------------

    public void showUpdateDialog(String version, String notes, final String downloadUrl) {
        // A finishing or destroyed activity cannot host a dialog, so the call returns silently.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        StringBuilder msg = new StringBuilder();
        if (notes != null && !notes.trim().isEmpty()) {
            msg.append(notes.trim());
        }
        // update_title is formatted with the version; trimmed notes are used when present,
        // otherwise update_default_notes.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_title, version))
                .setMessage(msg.length() > 0 ? msg.toString() : activity.getString(R.string.update_default_notes))
                .setPositiveButton(R.string.update_now, null)
                .setNegativeButton(R.string.update_later, null)
                .create();
        // The positive listener is attached after show instead of in the builder. A builder
        // listener would auto-dismiss the dialog; this way a missing URL shows a toast and the
        // dialog stays open.
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(android.content.DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
                            Toast.makeText(activity, R.string.update_url_missing, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        startDownload(downloadUrl.trim());
                    }
                });
            }
        });
        dialog.show();
    }

    // ------------------------------------------------------------------
    // 下载 + 安装
    // ------------------------------------------------------------------

    private void startDownload(final String downloadUrl) {
        // Reset so a cancel from an earlier download does not stop this one at once.
        cancelled = false;
        // The same file name is reused, so each download overwrites the previous APK.
        final File targetFile = prepareTargetFile();
        if (targetFile == null) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before the thread starts so progress posts find the bar. If the activity is
        // finishing, the fields stay null and updates become no-ops.
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setInstanceFollowRedirects(true);
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // This is -1 when the server sends no length, and then no percentage
                        // updates are posted.
                        long total = conn.getContentLength();
                        try (InputStream is = conn.getInputStream();
                             FileOutputStream fos = new FileOutputStream(targetFile)) {
                            byte[] buffer = new byte[8192];
                            long written = 0;
                            int len;
                            // Cancel is checked before every read, so it takes effect within one
                            // buffer.
                            while (!cancelled && (len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                                written += len;
                                if (total > 0) {
                                    // Long arithmetic keeps written × 100 from overflowing.
                                    // Example: 3,000,000 of 12,000,000 bytes gives 25.
                                    final int percent = (int) (written * 100 / total);
                                    main.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateProgress(percent);
                                        }
                                    });
                                }
                            }
                        }
                        // A stream stopped by cancel is not counted as a success even though the
                        // file was written.
                        success = !cancelled;
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                final boolean finalSuccess = success;
                // The outcome is handled on the main thread because it dismisses the dialog and
                // shows toasts.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // A user cancel deletes the partial file without showing an error toast.
                        if (cancelled) {
                            targetFile.delete();
                            return;
                        }
                        // Covers a non-200 response, a network error and a write error; the
                        // partial file is deleted before the toast.
                        if (!finalSuccess) {
                            targetFile.delete();
                            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        promptInstall(targetFile);
                    }
                });
            }
        }).start();
    }

    private File prepareTargetFile() {
        // Prefers the app-specific external files directory and falls back to internal cache; null
        // only when both are unavailable.
        File cacheDir = activity.getExternalFilesDir(null);
        if (cacheDir == null) {
            cacheDir = activity.getCacheDir();
        }
        if (cacheDir == null) return null;
        if (!cacheDir.exists()) {
            // The mkdirs result is not checked; a failure shows up when FileOutputStream opens,
            // and is reported as a failed download.
            cacheDir.mkdirs();
        }
        return new File(cacheDir, "carebuddy-update.apk");
    }

    // ------------------------------------------------------------------
    // 进度弹窗
    // ------------------------------------------------------------------

    private void showProgressDialog() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A horizontal determinate bar with a 0–100 range, matching the percent computed by the
        // worker.
        ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        TextView label = new TextView(activity);
        label.setText(activity.getString(R.string.update_downloading, 0));
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, e.g. density 2.75 gives 44 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, 0);
        container.addView(label);
        container.addView(pb);

        progressDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_progress_title)
                .setView(container)
                .setNegativeButton(R.string.update_cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which) {
                        // Only raises the flag; the worker sees it at its next loop check, and its
                        // main-thread post deletes the file.
                        cancelled = true;
                    }
                })
                .setCancelable(false)
                .create();
        progressDialog.show();
        // Assigned after show; progress posts that arrive earlier see null and are skipped.
        progressPercentBar = pb;
        progressPercentLabel = label;
    }

    private void updateProgress(int percent) {
        if (progressPercentBar != null) {
            progressPercentBar.setProgress(percent);
        }
        if (progressPercentLabel != null) {
            progressPercentLabel.setText(activity.getString(R.string.update_downloading, percent));
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clearing the references makes any late progress post a no-op.
        progressDialog = null;
        progressPercentBar = null;
        progressPercentLabel = null;
    }

    // ------------------------------------------------------------------
    // 安装器
    // ------------------------------------------------------------------

    /** 安装权限设置页返回后，检查是否可以安装 */
    public void handleInstallPermissionResult(int requestCode, int resultCode) {
        // The pending callback is cleared before it is invoked, so a repeated result cannot fire
        // it twice.
        if (requestCode == INSTALL_PERMISSION_REQ && pendingPermissionCallback != null) {
            final InstallPermissionCallback cb = pendingPermissionCallback;
            pendingPermissionCallback = null;
            // The callback gets true if the result code is RESULT_OK or, on Android 8.0+, the
            // package manager now reports that installs are allowed.
            cb.onResult(resultCode == Activity.RESULT_OK || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls()));
        }
    }

    public interface InstallPermissionCallback {
        void onResult(boolean granted);
    }

    private void promptInstall(final File apkFile) {
        // Below Android 8.0, and when permission is already granted, installation goes straight to
        // the system installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                requestInstallPermission(new InstallPermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            installApk(apkFile);
                        } else {
                            Toast.makeText(activity, R.string.update_install_permission_denied, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return;
            }
        }
        installApk(apkFile);
    }

    /**
     * The request code that handleInstallPermissionResult matches against when the settings screen
     * returns.
     */
    private static final int INSTALL_PERMISSION_REQ = 4001;
    private InstallPermissionCallback pendingPermissionCallback;

    /** 打开"安装未知应用"系统设置页 */
    public void requestInstallPermission(final InstallPermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            callback.onResult(true);
            return;
        }
        // Stored before launching so handleInstallPermissionResult can find it; if no settings
        // screen exists, it is cleared and the callback is told false.
        pendingPermissionCallback = callback;
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, INSTALL_PERMISSION_REQ);
        } catch (android.content.ActivityNotFoundException e) {
            pendingPermissionCallback = null;
            callback.onResult(false);
        }
    }

    private void installApk(File apkFile) {
        try {
            // getUriForFile throws if no provider with this authority covers the file's directory;
            // the catch below then shows update_install_failed.
            Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_SHORT).show();
        }
    }

}
