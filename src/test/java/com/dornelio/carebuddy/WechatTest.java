/*
 * Robolectric tests of the WeChat share, login and pay plugins, with a fake WeChat package
 * installed before MainActivity starts. Each test posts a call the way the page would, decodes the
 * request from the intent that opened WeChat, hands a scripted response to the matching entry
 * activity and then checks the bridge's answer. The share test also checks that a second share
 * resolves the one still pending.
 */
package com.dornelio.carebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;

import com.dornelio.carebuddy.wxapi.WXEntryActivity;
import com.dornelio.carebuddy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The tests play the WeChat app: its package on the device, and its answers handed to the app's entry activities. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatTest {

    @Rule
    public final TestApp.UpdateServer server = new TestApp.UpdateServer();

    private MainActivity main;

    @Before
    public void installWechatAndStart() throws Exception {
        // WeChat must be installed before the plugins are called, or checkReady rejects each call
        // with NOT_INSTALLED.
        TestApp.installWechat();
        main = TestApp.start();
    }

    /** The request the app sent to WeChat, as WeChat reads it from the intent that started it. */
    private static Bundle sentToWechat() {
        // Takes the next activity started from the application and fails unless it targets the
        // WeChat package; its extras are the request bundle the SDK wrote.
        Intent intent = TestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    private static byte[] photo() {
        // The bitmap is 1200 by 900 with random colours on every third pixel, and the Random is
        // seeded with 1 so every run yields the same PNG bytes.
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 900; y += 3) {
            for (int x = 0; x < 1200; x += 3) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void shareImageFromFileAndBase64ReachesWechatAndResolvesOnItsAnswer() throws Exception {
        byte[] photo = photo();
        File file = new File(main.getCacheDir(), "poster.png");
        Files.write(file.toPath(), photo);
        String[] options = {
            "{\"filePath\":\"file://" + file.getPath() + "\",\"scene\":\"timeline\"}",
            "{\"base64\":\"" + Base64.encodeToString(photo, Base64.NO_WRAP) + "\"}",
        };
        int[] scenes = {SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneSession};
        for (int i = 0; i < options.length; i++) {
            String callbackId = TestApp.post(main, "WechatShare", "shareImage", options[i]);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.fromBundle(sentToWechat());
            assertEquals(scenes[i], req.scene);
            // The thumbnail sent must be present and at most 32 KiB, which is 32768 bytes.
            assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);

            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            // An ERR_OK share answer routed through WXEntryActivity must resolve the pending call
            // with success true.
            TestApp.answerFromWechat(WXEntryActivity.class, resp);
            assertTrue(TestApp.answer(main, callbackId).getJSONObject("data").getBoolean("success"));
        }

        // A second share before WeChat answers the first resolves the first as not shared.
        String first = TestApp.post(main, "WechatShare", "shareImage", options[1]);
        sentToWechat();
        // The second share's own answer is never awaited; only the answer given to the first call
        // when it was replaced is checked.
        TestApp.post(main, "WechatShare", "shareImage", options[1]);
        sentToWechat();
        assertFalse(TestApp.answer(main, first).getJSONObject("data").getBoolean("success"));
    }

    private String shareError(String options) throws Exception {
        JSONObject answer = TestApp.call(main, "WechatShare", "shareImage", options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void shareImageGates() throws Exception {
        // With neither filePath nor base64, the call fails as a file read failure.
        assertEquals("FILE_READ_FAILED", shareError("{}"));

        File huge = new File(main.getCacheDir(), "huge.png");
        try (RandomAccessFile raf = new RandomAccessFile(huge, "rw")) {
            // The file is one byte over 10 MiB, 10 × 1024 × 1024 + 1 = 10485761 bytes, which must
            // yield IMAGE_TOO_LARGE.
            raf.setLength(10L * 1024 * 1024 + 1);
        }
        assertEquals("IMAGE_TOO_LARGE", shareError("{\"filePath\":\"" + huge.getPath() + "\"}"));

        String notAnImage = Base64.encodeToString("not an image".getBytes(), Base64.NO_WRAP);
        // Valid base64 that does not decode to an image fails at the thumbnail step.
        assertEquals("THUMB_FAILED", shareError("{\"base64\":\"" + notAnImage + "\"}"));

        // Once WeChat is removed, the same input fails with NOT_INSTALLED instead, so the
        // installed check runs before the image is decoded.
        shadowOf(main.getPackageManager()).removePackage("com.tencent.mm");
        assertEquals("NOT_INSTALLED", shareError("{\"base64\":\"" + notAnImage + "\"}"));
    }

    @Test
    public void loginResolvesWithTheAuthCode() throws Exception {
        String callbackId = TestApp.post(main, "WechatLogin", "login", "{\"state\":\"s42\"}");
        SendAuth.Req req = new SendAuth.Req(sentToWechat());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s42", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        TestApp.answerFromWechat(WXEntryActivity.class, resp);
        JSONObject data = TestApp.answer(main, callbackId).getJSONObject("data");
        assertTrue(data.getBoolean("success"));
        // The auth code from WeChat's response is copied into the answer's data next to success.
        assertEquals("auth-code-1", data.getString("code"));
    }

    @Test
    public void payRefusesMissingFieldAndResolvesCancelledPaymentAsUnpaid() throws Exception {
        // Every order field except sign is given, so pay is rejected with INVALID_ARGS before
        // anything is sent.
        String order = "\"partnerId\":\"p1\",\"prepayId\":\"wx1\",\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"package\":\"Sign=WXPay\"";
        JSONObject refused = TestApp.call(main, "WechatPay", "pay", "{" + order + "}");
        assertEquals("INVALID_ARGS", refused.getJSONObject("error").getString("code"));

        String callbackId = TestApp.post(main, "WechatPay", "pay", "{" + order + ",\"sign\":\"s1\"}");
        PayReq req = new PayReq();
        req.fromBundle(sentToWechat());
        assertEquals("wx1", req.prepayId);
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Pay answers arrive through WXPayEntryActivity, which handles them with WXEntryActivity's
        // code.
        TestApp.answerFromWechat(WXPayEntryActivity.class, resp);
        JSONObject data = TestApp.answer(main, callbackId).getJSONObject("data");
        assertFalse(data.getBoolean("success"));
        // A cancelled payment resolves rather than rejects: success is false and the raw errCode
        // is passed through.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, data.getInt("errCode"));
    }
}
