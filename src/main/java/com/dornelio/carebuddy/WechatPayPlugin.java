/*
 * Checks that the page supplied every order field, builds a WeChat PayReq from them and leaves the
 * call pending until WXPayEntryActivity, through WXEntryActivity.onResp, hands the result to
 * onPayResult. The readiness check, sending and the shape of the answer come from WechatPlugin,
 * and the answer carries only success and errCode.
 */
package com.dornelio.carebuddy;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends WechatPlugin {

    // 挂起的支付调用：结果经静态字段由 onPayResult 回传
    private static PluginCall pendingCall = null;

    // 服务端下单后交给页面的字段，缺一不可
    private static final String[] ORDER_FIELDS = {"partnerId", "prepayId", "nonceStr", "timeStamp", "package", "sign"};

    @PluginMethod
    public void pay(PluginCall call) {
        if (!checkReady(call)) {
            return;
        }
        for (String field : ORDER_FIELDS) {
            String value = call.getString(field);
            // Blank strings count as missing, so a sign of " " is rejected with INVALID_ARGS
            // before anything is sent or left pending.
            if (value == null || value.trim().isEmpty()) {
                call.reject("缺少支付参数：" + field, "INVALID_ARGS");
                return;
            }
        }

        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = call.getString("partnerId");
        req.prepayId = call.getString("prepayId");
        req.nonceStr = call.getString("nonceStr");
        req.timeStamp = call.getString("timeStamp");
        req.packageValue = call.getString("package");
        req.sign = call.getString("sign");

        // 前一个调用还在等回调时，先按发送失败的形状 resolve 它，免得它一直挂起
        if (pendingCall != null) {
            onPayResult(-1);
        }
        pendingCall = call;
        if (!send(req)) {
            // The field is cleared before resolving, so a late callback finds no call and is only
            // logged.
            pendingCall = null;
            resolveResult(call, -1, new JSObject());
        }
    }

    /**
     * 微信支付回调结果（经 wxapi.WXPayEntryActivity）：resolve 挂起的调用。
     */
    public static void onPayResult(int errCode) {
        PluginCall call = pendingCall;
        pendingCall = null;
        resolveResult(call, errCode, new JSObject());
    }
}
