/*
 * Validates the host and label sent from JS and lower-cases the host. The host is checked against
 * a fixed four-entry list before any shortcut API is touched. isKnownHost and iconForHost must
 * list the same hosts; a host added only to the first would pin with the launcher icon. The
 * shortcut id is "cb-" plus the host, so pinning the same tool again reuses one id.
 */
package com.dornelio.carebuddy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the WebView ask the launcher to PIN one of the known tool shortcuts
 * onto the home screen.
 *
 * A pinned shortcut's intent opens MainActivity with a cbnative://<host> data
 * URI.
 *
 * Requires Android 8.0+ (Build.VERSION_CODES.O). Below that, and on launchers
 * that expose no pin support, requestPinShortcut returns {supported:false}.
 * The pinned tile uses mipmap/ic_shortcut_*.
 */
@CapacitorPlugin(name = "CarebuddyShortcut")
public class ShortcutPlugin extends Plugin {

    /**
     * Expects a host that is already trimmed and lower-cased; requestPinShortcut guarantees it is
     * non-null.
     */
    private static boolean isKnownHost(String host) {
        return host.equals("quicknote")
            || host.equals("todo")
            || host.equals("ledger")
            || host.equals("notes");
    }

    private static int iconForHost(String host) {
        switch (host) {
            case "quicknote": return R.mipmap.ic_shortcut_quicknote;
            case "todo": return R.mipmap.ic_shortcut_todo;
            case "ledger": return R.mipmap.ic_shortcut_ledger;
            case "notes": return R.mipmap.ic_shortcut_notes;
            // Unreachable from requestPinShortcut, because isKnownHost has already filtered the
            // host.
            default: return R.mipmap.ic_launcher;
        }
    }

    @PluginMethod
    public void requestPinShortcut(PluginCall call) {
        String host = call.getString("host");
        String label = call.getString("label");
        if (host == null || host.trim().isEmpty() || label == null || label.trim().isEmpty()) {
            call.reject("INVALID_ARGS", "缺少 host 或 label");
            return;
        }
        String h = host.trim().toLowerCase();
        if (!isKnownHost(h)) {
            call.reject("INVALID_HOST", "不支持的 host");
            return;
        }

        // Old platform versions resolve rather than reject, so JS can tell "unsupported" apart
        // from an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            JSObject res = new JSObject();
            res.put("supported", false);
            call.resolve(res);
            return;
        }

        try {
            ShortcutManager sm = (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE);
            if (sm == null || !sm.isRequestPinShortcutSupported()) {
                JSObject res = new JSObject();
                res.put("supported", false);
                call.resolve(res);
                return;
            }

            Intent launch = new Intent(getContext(), MainActivity.class);
            launch.setAction(Intent.ACTION_VIEW);
            launch.setData(Uri.parse("cbnative://" + h));

            ShortcutInfo info = new ShortcutInfo.Builder(getContext(), "cb-" + h)
                    .setShortLabel(label)
                    .setLongLabel(label)
                    .setIcon(Icon.createWithResource(getContext(), iconForHost(h)))
                    .setIntent(launch)
                    .build();

            // Pop the system "add to home screen" prompt; resolved optimistically.
            sm.requestPinShortcut(info, null);

            // The null second argument means no callback reports whether the user accepted, so
            // "pinned" only means the request was made.
            JSObject res = new JSObject();
            res.put("pinned", true);
            call.resolve(res);
        } catch (Exception e) {
            // Any exception from the builder or ShortcutManager is rejected with its message,
            // which may be null.
            call.reject("PIN_FAILED", e.getMessage());
        }
    }
}
