/*
 * Exposes a Capacitor plugin that lets the web layer check whether WeChat is installed and share
 * one image to a chat or to the timeline. shareImage takes the image from a file path or a base64
 * string and caps the raw bytes at 10MB. It then builds a JPEG thumbnail of at most 32KB through
 * buildThumbData, decodeSampled, scaleLongEdge and compressJpeg, and sends the request. The SDK
 * handle and the waiting call live in static fields, so ensureApi must run before any SDK use. The
 * share result only reaches JavaScript when something outside this class calls onShareResult.
 */
package com.dornelio.carebuddy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@CapacitorPlugin(name = "WechatShare")
public class WechatSharePlugin extends Plugin {

    private static final String TAG = "WechatShare";
    // 挂起的分享调用：结果经静态字段由 onShareResult 回传
    private static PluginCall pendingCall = null;
    /**
     * Shared SDK handle, created lazily by ensureApi; it stays null while no activity is attached,
     * which shareImage reports as NOT_REGISTERED.
     */
    private static IWXAPI wxApi;

    // 微信分享图单张原始字节上限（10MB）
    private static final long MAX_IMAGE_BYTES = 10L * 1024 * 1024;
    // 闸门1：原始图大小上限（字节）。超 10MB 在解码建 Bitmap 前直接拒
    // 闸门2：缩略图 JPEG 字节上限（≤32KB，微信硬限制）
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    // 缩略图长边降级候选（px）：160 → 128 → 96 → 64
    private static final int[] THUMB_LONG_EDGES = {160, 128, 96, 64};
    // 缩略图 JPEG 质量降级候选
    private static final int[] THUMB_QUALITIES = {90, 80, 70, 60, 50, 40};

    @Override
    public void load() {
        super.load();
        ensureApi();
    }

    private void ensureApi() {
        // Because the field is static, creation and registration happen once per process, and a
        // later call retries if load ran without an activity.
        if (wxApi == null && getActivity() != null) {
            wxApi = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // 任一步抛错一律当“不可用”处理，resolve 返回 false。
        boolean available = false;
        try {
            ensureApi();
            // A null handle, a missing app and any thrown error all end in false, and the call is
            // resolved rather than rejected in every case.
            available = wxApi != null && wxApi.isWXAppInstalled();
        } catch (Throwable t) {
            Log.w(TAG, "isAvailable 探测失败，按不可用处理", t);
        }
        JSObject ret = new JSObject();
        ret.put("available", available);
        call.resolve(ret);
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        ensureApi();
        if (wxApi == null) {
            call.reject("微信 SDK 未就绪，请重启 App 再试", "NOT_REGISTERED");
            return;
        }
        if (!wxApi.isWXAppInstalled()) {
            call.reject("本机未安装微信", "NOT_INSTALLED");
            return;
        }

        String scene = call.getString("scene", "session");
        String description = call.getString("description", "");

        // 图片来源两选一：filePath（file:// / 绝对路径）优先，否则退 base64。
        // filePath 走 resolveFile（无则 FILE_READ_FAILED）；base64 走 decodeBase64Image（无则 FILE_READ_FAILED）。
        byte[] imageData;
        String filePath = call.getString("filePath");
        // A blank filePath counts as absent, so the base64 fields are used instead.
        if (filePath != null && !filePath.trim().isEmpty()) {
            File file = resolveFile(filePath);
            if (file == null) {
                call.reject("海报文件不存在或不是文件：" + filePath, "FILE_READ_FAILED");
                return;
            }
            // 闸门1：原始文件 > 10MB 直接拒绝，不读入
            if (file.length() > MAX_IMAGE_BYTES) {
                call.reject("海报超过微信 10MB 上限，无法分享", "IMAGE_TOO_LARGE");
                return;
            }
            // The length check above only covers files; base64 input is measured only after
            // decoding, in the check below.
            imageData = readImageBytes(file);
        } else {
            imageData = decodeBase64Image(call);
        }
        if (imageData == null || imageData.length == 0) {
            call.reject("海报数据为空或读取失败，无法分享", "FILE_READ_FAILED");
            return;
        }
        // 读入/解码后再校验一次 >10MB 也拒
        if (imageData.length > MAX_IMAGE_BYTES) {
            call.reject("海报超过微信 10MB 上限，无法分享", "IMAGE_TOO_LARGE");
            return;
        }

        // 闸门2：由原始图生成 ≤32KB 缩略图
        byte[] thumbData = buildThumbData(imageData);
        if (thumbData == null) {
            call.reject("缩略图压缩后仍超过 32KB（微信硬限制）", "THUMB_FAILED");
            return;
        }

        // WXImageObject：只塞原图 imageData
        WXImageObject imgObj = new WXImageObject();
        imgObj.imageData = imageData;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.thumbData = thumbData;    // ≤32KB 显式传缩略图字节
        msg.description = description != null ? description : "";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // Only "timeline", in any letter case, picks the timeline; any other value, including the
        // default "session", shares to a chat.
        req.scene = "timeline".equalsIgnoreCase(scene)
                ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;

        // Set before sendReq because the result arrives later through onShareResult. If sendReq
        // returns false, the call is resolved rather than rejected, with success false and errCode
        // -1, matching the callback's result shape. A share still waiting for its callback is
        // resolved the same way first, so its caller is not left hanging.
        if (pendingCall != null) {
            onShareResult(-1);
        }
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
     * 微信分享回调结果：resolve 挂起的调用。
     */
    public static void onShareResult(int errCode) {
        // The field is taken and cleared before resolving, so a second callback for the same share
        // finds nothing and only logs. Example: errCode 0 gives success true, while errCode -2
        // gives success false with errCode -2.
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) {
            Log.w(TAG, "收到分享回调但没有挂起的调用，errCode=" + errCode);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("success", errCode == 0);   // 0 为成功
        ret.put("errCode", errCode);
        call.resolve(ret);
    }

    /**
     * base64 路径：接受 `base64` 或 `imageData` 字段。
     * 仅供 base64 分支调用。
     */
    private static byte[] decodeBase64Image(PluginCall call) {
        // A non-blank base64 field wins, and imageData is read only otherwise; malformed input
        // makes Base64.decode throw IllegalArgumentException, which becomes null here.
        String src = call.getString("base64");
        if (src == null || src.trim().isEmpty()) {
            src = call.getString("imageData");
        }
        if (src == null || src.trim().isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(src.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "base64 解码失败", e);
            return null;
        }
    }

    /**
     * filePath 路径：把入参解析成文件（容忍 `file://` 前缀）。
     * 返回 null 表示不存在或不是文件。
     */
    private static File resolveFile(String filePath) {
        String path = filePath == null ? "" : filePath.trim();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        if (path.isEmpty()) {
            return null;
        }
        File f = new File(path);
        return (f.exists() && f.isFile()) ? f : null;
    }

    /** 把磁盘文件读成字节（读不到或为空返回 null）。 */
    private static byte[] readImageBytes(File file) {
        // A zero length, as for an empty file, yields null; the file path in shareImage has
        // already capped the length at 10MB, so the int cast below fits.
        long fileLen = file.length();
        if (fileLen <= 0) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] data = new byte[(int) fileLen];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked for, so it loops; a -1 before the buffer
            // fills leaves offset short and the method returns null instead of truncated data.
            while (offset < data.length && (read = fis.read(data, offset, data.length - offset)) >= 0) {
                offset += read;
            }
            if (offset != data.length) {
                return null;
            }
            return data;
        } catch (IOException e) {
            Log.w(TAG, "读取海报文件失败", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    // --- Thumb 生成 ---
    // 用 inJustDecodeBounds 先探原图尺寸，逐级 inSampleSize 把长边就近采样到 ≤ 目标（2 的幂，快），
    // 采样后位图再用 scaleLongEdge 双线性精确缩到目标长边；逐级降「目标长边」+「JPEG 质量」
    // 直到 ≤32KB。
    /**
     * 生成 ≤32KB 缩略图字节。逐级降采样长边 + 降 JPEG 质量，任一档 ≤32KB 即返回；
     * 全档仍超返回 null（调用方据此 reject THUMB_FAILED）。
     */
    private static byte[] buildThumbData(byte[] src) {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        // A bounds-only decode allocates no pixels; bytes that are not a decodable image leave
        // width or height non-positive and the method returns null.
        BitmapFactory.decodeByteArray(src, 0, src.length, probe);
        int origW = probe.outWidth;
        int origH = probe.outHeight;
        if (origW <= 0 || origH <= 0) return null;

        // It tries each edge from largest down and, within an edge, each quality from 90 down,
        // returning the first JPEG within 32KB, so the largest, highest-quality fit wins after at
        // most 24 compressions.
        for (int targetEdge : THUMB_LONG_EDGES) {
            Bitmap sampled = decodeSampled(src, origW, origH, targetEdge);
            // A failed decode skips only this edge size, not the whole thumbnail.
            if (sampled == null) continue;
            // 采样后精确缩到目标长边
            Bitmap thumb = scaleLongEdge(sampled, targetEdge);
            // scaleLongEdge returns its input when no scaling is needed, so the sampled bitmap is
            // recycled only when a new one was made.
            if (thumb != sampled) sampled.recycle();
            try {
                for (int q : THUMB_QUALITIES) {
                    byte[] b = compressJpeg(thumb, q);
                    if (b != null && b.length <= THUMB_MAX_BYTES) return b;
                }
            } finally {
                // The finally block frees the thumbnail both on a successful return and when
                // falling through to the next, smaller edge.
                thumb.recycle();
            }
        }
        return null;
    }

    /** 逐级 inSampleSize（2 的幂）采样解码，使长边 ≥ targetEdge 但不小太多；返回采样后位图。 */
    private static Bitmap decodeSampled(byte[] src, int w, int h, int targetEdge) {
        int sample = 1;
        int longEdge = Math.max(w, h);
        // sample 翻倍到再翻一倍就会小于 targetEdge 时停
        while (longEdge / (sample * 2) >= targetEdge && sample < 32) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // RGB_565 uses two bytes per pixel instead of four, and the JPEG output carries no alpha
        // anyway.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;             // 省内存，缩略图足够
        return BitmapFactory.decodeByteArray(src, 0, src.length, opts);
    }

    /** 把位图缩放到长边 = targetEdge（双线性），保持比例。长边已 ≤ targetEdge 则原样返回。 */
    private static Bitmap scaleLongEdge(Bitmap bmp, int targetEdge) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (w <= 0 || h <= 0) return bmp;
        int longEdge = Math.max(w, h);
        if (longEdge <= targetEdge) return bmp;
        // Continuing the example, 135x240 with target 160 gives ratio 0.667, so the width rounds
        // to 90 and the height to 160; Math.max keeps very thin images at least 1px wide.
        float ratio = (float) targetEdge / longEdge;
        int nw = Math.max(1, Math.round(w * ratio));
        int nh = Math.max(1, Math.round(h * ratio));
        return Bitmap.createScaledBitmap(bmp, nw, nh, true);        // filter=true 双线性更稳
    }

    private static byte[] compressJpeg(Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // When compress reports failure, the method returns null, and buildThumbData treats
            // that like an oversize result and tries the next quality.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos)) return null;
            return bos.toByteArray();
        } finally {
            try { bos.close(); } catch (IOException ignore) {}
        }
    }
}
