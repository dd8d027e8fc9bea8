/*
 * Fills the activity with a single WebView that loads the url extra with JavaScript and DOM
 * storage turned on. The window title is the title extra when one is given; otherwise it follows
 * each page title the WebView reports. Back walks the page history before it closes the activity.
 */
package com.dornelio.carebuddy;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 内置浏览器原生页：InAppBrowserPlugin 用它打开 http(s) 链接（extras：url、title）。
 * 标题栏显示传入的 title，没有就显示网页标题；返回键先在网页历史里后退。
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is final so the anonymous chrome client can read it, and a null value is the only
        // case in which page titles replace the window title.
        final String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 页内 http(s) 链接留在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (title == null) {
                    setTitle(pageTitle);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
