/*
 * Opens a URL sent from the web layer. After trimming, an http or https link goes to
 * WebViewActivity inside the app, with an optional title. Any other scheme is handed to whichever
 * system app answers ACTION_VIEW. The resolved object tells JS which path ran: opened true for the
 * in-app page, or opened false with external true for a system handoff.
 */
package com.dornelio.carebuddy;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 用原生页（WebViewActivity）打开 http(s) 链接的 Capacitor 插件；
 * 其它 scheme 交给系统处理。
 */
@CapacitorPlugin(name = "InAppBrowser")
public class InAppBrowserPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // A null, empty or whitespace-only url is rejected before any intent is built.
        if (url == null || url.trim().isEmpty()) {
            call.reject("INVALID_URL", "缺少 url");
            return;
        }
        url = url.trim();
        if (!isHttpUrl(url)) {
            // mailto: / tel: / 自定义 scheme 之类，交给系统处理
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets startActivity run from the plugin's context even when that context
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);

                JSObject result = new JSObject();
                result.put("opened", false);
                result.put("external", true);
                call.resolve(result);
            } catch (Exception e) {
                // Any failure to launch, such as no installed app handling the scheme, is reported
                // as NO_HANDLER.
                call.reject("NO_HANDLER", "没有能打开这个链接的应用");
            }
            return;
        }

        try {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", url);
            String title = call.getString("title");
            if (title != null) {
                intent.putExtra("title", title);
            }
            getContext().startActivity(intent);

            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("OPEN_FAILED", "打开内置浏览器失败");
        }
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        call.resolve(result);
    }

    private static boolean isHttpUrl(String url) {
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
