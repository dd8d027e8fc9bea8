package com.dornelio.carebuddy;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends Plugin {

    private static final String TAG = "WechatLogin";
    // 挂起的登录调用：结果经静态字段由 onLoginResult 回传
    private static PluginCall pendingCall = null;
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

    @PluginMethod
    public void login(PluginCall call) {
        ensureApi();
        if (wxApi == null) {
            call.reject("微信 SDK 未就绪，请重启 App 再试", "NOT_REGISTERED");
            return;
        }
        if (!wxApi.isWXAppInstalled()) {
            call.reject("本机未安装微信", "NOT_INSTALLED");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = call.getString("state");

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
     * 微信授权回调结果（经 wxapi.WXEntryActivity）：resolve 挂起的调用。
     */
    public static void onLoginResult(int errCode, String code) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) {
            Log.w(TAG, "收到登录回调但没有挂起的调用，errCode=" + errCode);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("success", errCode == 0);
        ret.put("errCode", errCode);
        ret.put("code", code);
        call.resolve(ret);
    }
}
