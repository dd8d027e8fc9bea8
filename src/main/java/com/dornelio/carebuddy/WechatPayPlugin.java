package com.dornelio.carebuddy;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {

    private static final String TAG = "WechatPay";
    // 挂起的支付调用：结果经静态字段由 onPayResult 回传
    private static PluginCall pendingCall = null;
    private static IWXAPI wxApi;

    // 服务端下单后返回给页面的字段，缺一不可
    private static final String[] ORDER_FIELDS = {"partnerId", "prepayId", "nonceStr", "timeStamp", "package", "sign"};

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

    @PluginMethod
    public void pay(PluginCall call) {
        ensureApi();
        if (wxApi == null) {
            call.reject("微信 SDK 未就绪，请重启 App 再试", "NOT_REGISTERED");
            return;
        }
        if (!wxApi.isWXAppInstalled()) {
            call.reject("本机未安装微信", "NOT_INSTALLED");
            return;
        }
        for (String field : ORDER_FIELDS) {
            String value = call.getString(field);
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

        pendingCall = call;
        if (!wxApi.sendReq(req)) {
            pendingCall = null;
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errCode", -1);
            call.resolve(ret);
        }
    }

    /**
     * 微信支付回调结果（经 wxapi.WXPayEntryActivity）：resolve 挂起的调用。
     */
    public static void onPayResult(int errCode) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) {
            Log.w(TAG, "收到支付回调但没有挂起的调用，errCode=" + errCode);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("success", errCode == 0);
        ret.put("errCode", errCode);
        call.resolve(ret);
    }
}
