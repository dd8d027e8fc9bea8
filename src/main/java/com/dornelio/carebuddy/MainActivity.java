/*
 * Capacitor host activity that registers the native plugins, routes WebView downloads to the
 * system DownloadManager and drives the self-update check. An update check runs in onCreate and
 * again on resume once six hours have passed since the last one. Only a version newer than
 * BuildConfig.VERSION_NAME opens the dialog. onActivityResult forwards to UpdateManager so the
 * install-permission round trip through system settings can finish.
 */
package com.dornelio.carebuddy;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MainActivity extends BridgeActivity {

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long UPDATE_CHECK_THROTTLE_MS = 6L * 60L * 60L * 1000L;

    private UpdateManager updateManager;
    /**
     * Starts at zero, but the check in onCreate stamps it, so the onResume that follows creation
     * does not start a second check.
     */
    private long lastUpdateCheckAt = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bridge read below is only used after super.onCreate has run; if it is null, plugin
        // registration is skipped.
        super.onCreate(savedInstanceState);

        // 手动注册插件
        if (getBridge() != null) {
            getBridge().registerPlugin(WechatLoginPlugin.class);
            getBridge().registerPlugin(WechatSharePlugin.class);
            getBridge().registerPlugin(InAppBrowserPlugin.class);
            getBridge().registerPlugin(WechatPayPlugin.class);
            getBridge().registerPlugin(ShortcutPlugin.class);
        }

        updateManager = new UpdateManager(this);
        // updateManager must be assigned before this call, which dereferences it.
        checkForUpdateNow();
        hookDownloadListener();

        // 注册微信
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: resuming two hours after the last check does nothing; resuming after seven
        // hours starts a new check.
        if (System.currentTimeMillis() - lastUpdateCheckAt >= UPDATE_CHECK_THROTTLE_MS) {
            checkForUpdateNow();
        }
    }

    private void checkForUpdateNow() {
        // Stamped before the request starts, so a failed or slow check still counts toward the
        // throttle.
        lastUpdateCheckAt = System.currentTimeMillis();
        updateManager.checkForUpdate((version, notes, downloadUrl) -> {
            // Runs on the main thread because UpdateManager posts the callback there; a missing or
            // blank version skips the comparison, so a failed fetch shows nothing.
            if (version != null && !version.trim().isEmpty() && VersionUtil.isNewer(version, BuildConfig.VERSION_NAME)) {
                updateManager.showUpdateDialog(version, notes, downloadUrl);
            }
        });
    }

    /**
     * 把 WebView 的下载监听接到系统 DownloadManager。
     */
    private void hookDownloadListener() {
        // Without a WebView the listener is never installed and downloads are not intercepted.
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView == null) {
            return;
        }
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                try {
                    String filename = parseFilename(contentDisposition, mimetype);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    request.setTitle(filename);
                    request.setDescription("客伴附件下载");
                    // The WebView's cookies for this URL are copied so downloads that need the
                    // logged-in session are sent with the same session.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && !cookie.trim().isEmpty()) {
                        request.addRequestHeader("Cookie", cookie);
                    }
                    // Saved under the public Downloads directory using the name chosen by
                    // parseFilename.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (manager != null) {
                        manager.enqueue(request);
                    }
                } catch (Exception e) {
                    // Tell the user the download did not start, without crashing the WebView flow.
                    Toast.makeText(MainActivity.this, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Takes the first usable plain filename= parameter from Content-Disposition. Example:
     * "attachment; filename=\"report.pdf\"" gives "report.pdf". "filename*=" does not match the
     * nine-character prefix and is ignored.
     */
    private static String parseFilename(String contentDisposition, String mimetype) {
        if (contentDisposition != null) {
            String[] parts = contentDisposition.split(";");
            for (String part : parts) {
                String token = part.trim();
                if (token.regionMatches(true, 0, "filename=", 0, 9)) {
                    String filename = token.substring(9).trim();
                    if (filename.startsWith("\"") && filename.endsWith("\"") && filename.length() >= 2) {
                        filename = filename.substring(1, filename.length() - 1);
                    }
                    // Keeps only the last path segment after either separator, e.g. "a/b\\c.txt"
                    // becomes "c.txt".
                    int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
                    filename = filename.substring(sep + 1).trim();
                    // Empty, "." and ".." results are skipped, and the loop goes on to the next
                    // parameter.
                    if (!filename.isEmpty() && !filename.equals(".") && !filename.equals("..")) {
                        return filename;
                    }
                }
            }
        }

        // Fallback when no usable name was found: an APK mime type gives carebuddy.apk, anything
        // else gives "download".
        if (mimetype != null && mimetype.contains("android.package-archive")) {
            return "carebuddy.apk";
        }
        return "download";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets a callback stored by UpdateManager.requestInstallPermission fire when the settings
        // screen returns.
        if (updateManager != null) {
            updateManager.handleInstallPermissionResult(requestCode, resultCode);
        }
    }
}
