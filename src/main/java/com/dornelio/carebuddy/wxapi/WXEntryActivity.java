/*
 * Receives the intent WeChat sends back, lets the SDK parse it and routes the response by its
 * type: an auth response goes to WechatLoginPlugin with its code, a share response to
 * WechatSharePlugin and a pay response to WechatPayPlugin. The activity finishes after every
 * response or request, and also when the SDK cannot handle the intent.
 */
package com.dornelio.carebuddy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dornelio.carebuddy.WechatLoginPlugin;
import com.dornelio.carebuddy.WechatPayPlugin;
import com.dornelio.carebuddy.WechatSharePlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口：把微信带回的结果交给对应插件（登录、分享；支付经子类 WXPayEntryActivity），然后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so a later getIntent returns the newest callback rather than the
        // intent that first created the activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type is dropped, and the activity still finishes.
        if (resp instanceof SendAuth.Resp) {
            WechatLoginPlugin.onLoginResult(resp.errCode, ((SendAuth.Resp) resp).code);
        } else if (resp instanceof SendMessageToWX.Resp) {
            WechatSharePlugin.onShareResult(resp.errCode);
        } else if (resp instanceof PayResp) {
            WechatPayPlugin.onPayResult(resp.errCode);
        }
        finish();
    }
}
