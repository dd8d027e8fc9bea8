/*
 * Runs the app once under Robolectric, driven by system properties, and prints what came up
 * instead of asserting. It serves the chosen version and a small APK from the local update server,
 * optionally installs a fake WeChat package, and starts MainActivity. It then reports, in order,
 * the registered plugins, the update dialog, an optional download request and an optional plugin
 * call with any scripted WeChat answer.
 */
package com.dornelio.carebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dornelio.carebuddy.wxapi.WXEntryActivity;
import com.dornelio.carebuddy.wxapi.WXPayEntryActivity;
import com.getcapacitor.Bridge;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here (see README): launches MainActivity under Robolectric as Android would and
 * prints what came up. System properties:
 * -Dversion=V       the version the local update server (127.0.0.1) announces; default this build's;
 * -DupdateNow=true  taps "update now" on the update dialog and prints the installer's intent;
 * -Ddownload=URL -Ddisposition=CD  a download started in the page; prints the DownloadManager request;
 * -Dwechat=true     the WeChat app is installed and answers (pay: cancelled);
 * -Dplugin=P -Dmethod=M -Doptions=JSON  one plugin call, posted as the page posts it; prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Rule
    public final TestApp.UpdateServer server = new TestApp.UpdateServer();

    @Test
    public void start() throws Exception {
        // Defaulting to this build's version means no update dialog appears unless -Dversion names
        // a newer one.
        String version = System.getProperty("version", BuildConfig.VERSION_NAME);
        server.serveVersion("{\"version\":\"" + version + "\",\"downloadUrl\":\"" + server.url("/app.apk") + "\"}");
        server.bodies.put("/app.apk", "apk".getBytes(StandardCharsets.UTF_8));
        // Boolean.getBoolean reads the system property, so only -Dwechat=true installs the
        // package, and the same flag later decides whether to answer as WeChat.
        boolean wechat = Boolean.getBoolean("wechat");
        if (wechat) {
            TestApp.installWechat();
        }

        MainActivity main = TestApp.start();
        Bridge bridge = main.getBridge();
        WebView webView = bridge.getWebView();
        System.out.println("MainActivity up; bridge: " + bridge + "; WebView: " + webView.getClass().getName()
                + " loading " + shadowOf(webView).getLastLoadedUrl());
        // The bridge's plugin map is private, so it is read through reflection to list the
        // registered names.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins registered: " + ((Map<?, ?>) plugins.get(bridge)).keySet());

        server.awaitCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("update dialog: " + (dialog == null ? "none"
                : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()));
        // The installer step runs only when a dialog appeared, because updateNow taps that
        // dialog's button.
        if (dialog != null && Boolean.getBoolean("updateNow")) {
            Intent installer = TestApp.updateNow(main);
            System.out.println("installer: " + installer + " " + installer.getData());
        }

        String download = System.getProperty("download");
        if (download != null) {
            shadowOf(webView).getDownloadListener().onDownloadStart(download, "Start",
                    System.getProperty("disposition"), System.getProperty("mimetype", "application/octet-stream"), 0);
            DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            // When no request is queued, the download never reached DownloadManager, so the latest
            // toast is printed in its place.
            if (shadowOf(manager).getRequestCount() == 0) {
                System.out.println("DownloadManager: none; toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
                System.out.println("DownloadManager: " + request.getTitle() + " -> " + request.getDestination());
            }
        }

        String plugin = System.getProperty("plugin");
        if (plugin != null) {
            String method = System.getProperty("method");
            String callbackId = TestApp.post(main, plugin, method, System.getProperty("options", "{}"));
            CountDownLatch handled = new CountDownLatch(1);
            // The latch is counted down by a task queued on the bridge after the posted call, so
            // waiting on it gives the call time to be handled before the next started activity is
            // read.
            bridge.execute(handled::countDown);
            handled.await(10, TimeUnit.SECONDS);
            Intent started = shadowOf(main).getNextStartedActivity();
            System.out.println("activity started: " + started);
            // Only a call that opened the WeChat package gets a scripted answer: login gets an
            // auth code, pay gets a user cancel, and any other method gets a share response.
            if (wechat && started != null && "com.tencent.mm".equals(started.getComponent().getPackageName())) {
                BaseResp resp = new SendMessageToWX.Resp();
                if (method.equals("login")) {
                    resp = new SendAuth.Resp();
                    ((SendAuth.Resp) resp).code = "code-from-wechat";
                } else if (method.equals("pay")) {
                    resp = new PayResp();
                    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                }
                // Pay answers go through the pay entry class and all others through
                // WXEntryActivity, matching how the app's callbacks arrive.
                TestApp.answerFromWechat(method.equals("pay") ? WXPayEntryActivity.class : WXEntryActivity.class, resp);
            }
            // answer waits up to ten seconds for the bridge's reply that carries this call's
            // callbackId.
            System.out.println("answer: " + TestApp.answer(main, callbackId));
        }
    }
}
