/*
 * Compares dot-separated version strings part by part as integers, so "1.17.10" counts as newer
 * than "1.17.9" even though it sorts earlier as text.
 */
package com.dornelio.carebuddy;

/**
 * 版本号比较：点分版本逐段按数字比较，缺的段按 0 算。
 */
public final class VersionUtil {

    private VersionUtil() {}

    /** remote 比 current 新时返回 true；相同或更旧返回 false。 */
    public static boolean isNewer(String remote, String current) {
        String[] a = remote.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? part(a[i]) : 0;
            int y = i < b.length ? part(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int part(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
