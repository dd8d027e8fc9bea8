/*
 * Robolectric tests that start MainActivity through TestApp against a local update server and
 * check the bridge's plugins, the update dialog and the hand-off to the installer, downloads
 * started in the page, the in-app browser and pinned shortcuts. Plugin calls are posted the way
 * the page posts them and are checked through the JSON answer the bridge sends back.
 */
package com.dornelio.carebuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Each test gets a fresh server that announces this build's own version unless the test calls
     * serveVersion before start.
     */
    @Rule
    public final TestApp.UpdateServer server = new TestApp.UpdateServer();

    @Test
    public void startCreatesBridgeWebViewAndEveryPlugin() {
        MainActivity activity = TestApp.start();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());
        // Each name is the one the page uses to reach a plugin, and a missing registration fails
        // with that name as the message.
        for (String plugin : new String[] {"WechatLogin", "WechatShare", "InAppBrowser", "WechatPay", "CarebuddyShortcut"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void updateDialogShowsOnlyForNewerVersion() throws Exception {
        TestApp.start();
        // The default version equals this build's, so isNewer is false and no dialog may appear;
        // awaitCheck waits until the answer has been handled so that the null check means
        // something.
        server.awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The test expects 1.17.10 to be newer than this build, so the notes text must become the
        // dialog message.
        server.serveVersion("{\"version\":\"1.17.10\",\"notes\":\"修复登录问题\"}");
        TestApp.start();
        AlertDialog dialog = TestApp.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("修复登录问题", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void updateNowDownloadsAndHandsApkToInstaller() throws Exception {
        byte[] apk = "fake apk bytes".getBytes(StandardCharsets.UTF_8);
        server.bodies.put("/app.apk", apk);
        server.serveVersion("{\"version\":\"2.0\",\"downloadUrl\":\"" + server.url("/app.apk") + "\"}");
        MainActivity main = TestApp.start();
        TestApp.waitFor(ShadowAlertDialog::getLatestAlertDialog);

        // updateNow grants install permission on the settings page and returns the intent started
        // afterwards; the APK must come through the app's FileProvider and its bytes must match
        // what the server sent.
        Intent install = TestApp.updateNow(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.dornelio.carebuddy.fileprovider", install.getData().getAuthority());
        // The last segment of the FileProvider URI is used as the file name under the app's
        // external files directory.
        File apkFile = new File(main.getExternalFilesDir(null), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
    }

    @Test
    public void updateNowWithoutDownloadAddressShowsToast() {
        // The announcement has no downloadUrl, so tapping the positive button must show the
        // url-missing toast instead of starting a download.
        server.serveVersion("{\"version\":\"2.0\"}");
        MainActivity main = TestApp.start();
        TestApp.waitFor(ShadowAlertDialog::getLatestAlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.update_url_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadGoesToDownloadManagerWithItsName() {
        MainActivity main = TestApp.start();
        String url = "https://files.example/attachments/42";
        // The cookie set for this URL must travel in the DownloadManager request headers, and the
        // file name must come from the Content-Disposition header rather than from the URL's last
        // segment, 42.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        shadowOf(main.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment; filename=\"合同.pdf\"", "application/pdf", 1024);

        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("合同.pdf", request.getTitle().toString());
        assertEquals("合同.pdf", request.getDestination().getLastPathSegment());
        assertTrue(request.getRequestHeaders().toString().contains("sid=abc"));
    }

    @Test
    public void inAppBrowserOpensHttpLinksInWebViewActivityAndRefusesEmptyUrl() throws Exception {
        MainActivity main = TestApp.start();
        JSONObject answer = TestApp.call(main, "InAppBrowser", "open", "{\"url\":\"https://help.example/faq\",\"title\":\"帮助\"}");
        assertTrue(answer.getJSONObject("data").getBoolean("opened"));

        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent the plugin started is replayed into a real WebViewActivity to check the title
        // extra and the loaded URL.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("帮助", page.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://help.example/faq", shadowOf(webView).getLastLoadedUrl());

        // A blank URL is refused: success is false and the error carries INVALID_URL.
        JSONObject refused = TestApp.call(main, "InAppBrowser", "open", "{\"url\":\" \"}");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getJSONObject("error").toString().contains("INVALID_URL"));
    }

    @Test
    public void pinShortcutOpensMainActivityWithToolUriAndRefusesUnknownHost() throws Exception {
        MainActivity main = TestApp.start();
        JSONObject answer = TestApp.call(main, "CarebuddyShortcut", "requestPinShortcut", "{\"host\":\"Ledger\",\"label\":\"记账\"}");
        assertTrue(answer.getJSONObject("data").getBoolean("pinned"));

        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        Intent launch = pinned.get(0).getIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The host Ledger must appear lower-cased in the cbnative URI, and an unknown host such as
        // games is refused with INVALID_HOST.
        assertEquals(Uri.parse("cbnative://ledger"), launch.getData());

        JSONObject refused = TestApp.call(main, "CarebuddyShortcut", "requestPinShortcut", "{\"host\":\"games\",\"label\":\"游戏\"}");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getJSONObject("error").toString().contains("INVALID_HOST"));
    }
}
