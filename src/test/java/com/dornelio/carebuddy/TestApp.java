package com.dornelio.carebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.dornelio.carebuddy.wxapi.WXEntryActivity;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the hosts this machine lacks: the device's WebView package, the page that posts plugin
 * calls to the bridge, the update server (a local HTTP server on 127.0.0.1) and the WeChat app.
 */
final class TestApp {

    private TestApp() {}

    /** Starts MainActivity as Android would, after the device's WebView package is set. */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static int nextCallbackId = 0;

    /** Posts a plugin call to the bridge's "androidBridge" interface as the page's script does; returns its callbackId. */
    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        String callbackId = "cb" + (++nextCallbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the bridge's answer to a call, as the page's window.Capacitor.fromNative gets it. */
    static JSONObject answer(MainActivity activity, String callbackId) {
        WebView webView = activity.getBridge().getWebView();
        return waitFor(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            String prefix = "window.Capacitor.fromNative(";
            if (js == null || !js.startsWith(prefix)) {
                return null;
            }
            try {
                JSONObject result = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                return callbackId.equals(result.getString("callbackId")) ? result : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Runs the main looper until the condition gives a value, for at most ten seconds. */
    static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Taps "update now" on the update dialog, grants install-unknown-apps on the settings page it opens, and returns the installer's intent. */
    static Intent updateNow(MainActivity main) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        if (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings.intent.getAction())) {
            throw new AssertionError("not the install permission page: " + settings.intent);
        }
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Installs the WeChat app's package, signed as the SDK checks, with a pay entry class. */
    static void installWechat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer, handed to the app's callback activity. */
    static void answerFromWechat(Class<? extends WXEntryActivity> entry, BaseResp resp) {
        Robolectric.buildActivity(entry).setup().get().onResp(resp);
    }

    /**
     * The update server, as a rule around each test: serves each path's body from a map, and points
     * UpdateManager's version API at it. It announces this build's own version until told otherwise.
     */
    static final class UpdateServer extends ExternalResource {
        final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        private HttpServer server;

        @Override
        protected void before() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serveVersion("{\"version\":\"" + BuildConfig.VERSION_NAME + "\"}");
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                byte[] body = bodies.get(path);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            System.setProperty("carebuddy.versionApi", url("/api/app-version"));
        }

        void serveVersion(String versionJson) {
            bodies.put("/api/app-version", versionJson.getBytes(StandardCharsets.UTF_8));
        }

        /** Waits until the app has asked for the version and handled the answer. */
        void awaitCheck() throws InterruptedException {
            waitFor(() -> hits.get("/api/app-version"));
            Thread.sleep(300);
            waitFor(() -> true);
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        protected void after() {
            server.stop(0);
        }
    }
}
