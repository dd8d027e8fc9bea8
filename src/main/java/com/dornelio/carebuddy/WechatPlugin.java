/*
 * Base for the login and pay plugins: one static IWXAPI is created and registered by the first
 * load or readiness check that has an activity, and every subclass shares it. A plugin method
 * calls checkReady first, which rejects the call when the API could not be built or WeChat is not
 * installed, and then send; WeChat's callback later arrives at resolveResult.
 */
package com.dornelio.carebuddy;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录、支付插件的共同部分，做法同 WechatSharePlugin：同一个 app id 的 IWXAPI、
 * 调用前的就绪检查、发请求，以及微信回调结果的 resolve。
 */
abstract class WechatPlugin extends Plugin {

    private static final String TAG = "Wechat";
    /**
     * This is static so the instance built by whichever plugin loads first serves all subclasses;
     * send uses it without a null check, so checkReady must run first.
     */
    private static IWXAPI wxApi;

    @Override
    public void load() {
        super.load();
        ensureApi();
    }

    private void ensureApi() {
        if (wxApi == null && getActivity() != null) {
            wxApi = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    /** SDK 未就绪或没装微信时 reject 并返回 false。 */
    protected boolean checkReady(PluginCall call) {
        ensureApi();
        if (wxApi == null) {
            call.reject("微信 SDK 未就绪，请重启 App 再试", "NOT_REGISTERED");
            return false;
        }
        if (!wxApi.isWXAppInstalled()) {
            call.reject("本机未安装微信", "NOT_INSTALLED");
            return false;
        }
        return true;
    }

    /** 把请求发给微信；发送失败时返回 false（调用方按回调的结果形状 resolve，errCode -1）。 */
    protected static boolean send(BaseReq req) {
        return wxApi.sendReq(req);
    }

    /** 用微信回调结果 resolve 挂起的调用；没有挂起的调用只记日志。 */
    protected static void resolveResult(PluginCall call, int errCode, JSObject ret) {
        if (call == null) {
            Log.w(TAG, "收到微信回调但没有挂起的调用，errCode=" + errCode);
            return;
        }
        ret.put("success", errCode == 0);   // 0 为成功
        ret.put("errCode", errCode);
        call.resolve(ret);
    }
}
