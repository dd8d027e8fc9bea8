/*
 * Sends a WeChat authorization request for the calling page and leaves the call pending until
 * WXEntryActivity passes WeChat's answer to onLoginResult. That method resolves the call with the
 * auth code, plus success and errCode added by WechatPlugin.resolveResult. Only one login can be
 * pending at a time.
 */
package com.dornelio.carebuddy;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends WechatPlugin {

    // 挂起的登录调用：结果经静态字段由 onLoginResult 回传
    private static PluginCall pendingCall = null;

    @PluginMethod
    public void login(PluginCall call) {
        if (!checkReady(call)) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = call.getString("state");

        // 前一个调用还在等回调时，先按发送失败的形状 resolve 它，免得它一直挂起
        if (pendingCall != null) {
            onLoginResult(-1, null);
        }
        pendingCall = call;
        if (!send(req)) {
            // The field is cleared before resolving, so a later callback cannot resolve this call
            // a second time.
            pendingCall = null;
            resolveResult(call, -1, new JSObject());
        }
    }

    /**
     * 微信授权回调结果（经 wxapi.WXEntryActivity）：resolve 挂起的调用，带上授权 code。
     */
    public static void onLoginResult(int errCode, String code) {
        PluginCall call = pendingCall;
        pendingCall = null;
        JSObject ret = new JSObject();
        ret.put("code", code);
        resolveResult(call, errCode, ret);
    }
}
