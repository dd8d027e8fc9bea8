package com.dornelio.carebuddy.wxapi;

/**
 * 微信支付回调入口（微信按这个类名回调）：处理与 WXEntryActivity 相同，PayResp 交给 WechatPayPlugin。
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
