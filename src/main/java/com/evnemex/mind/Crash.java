package com.evnemex.mind;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * آخر خطوة البرنامج كان بيعملها، محفوظة في ملف على طول (مع sync) عشان تفضل لو العملية وقعت
 * جوّه الكود الأصلي؛ وسبب آخر خروج للعملية زي ما أندرويد سجّله.
 */
public final class Crash {
    private Crash() {}

    private static File file(Context c) { return new File(c.getFilesDir(), "crash_step.txt"); }

    /** يسجّل الخطوة اللي جاية قبل ما تبدأ. */
    public static void step(Context c, String text) {
        try (FileOutputStream out = new FileOutputStream(file(c), false)) {
            out.write((text == null ? "" : text).getBytes("UTF-8"));
            out.flush();
            out.getFD().sync();
        } catch (Throwable ignored) {}
    }

    /** الخطوة عدّت بسلام: امسحها. */
    public static void ok(Context c) {
        try { file(c).delete(); } catch (Throwable ignored) {}
    }

    /** آخر خطوة متسجلة، أو "" لو مفيش. */
    private static String lastStep(Context c) {
        File f = file(c);
        if (!f.exists()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = in.read(b);
            return n <= 0 ? "" : new String(b, 0, n, "UTF-8").trim();
        } catch (Throwable t) { return ""; }
    }

    /** وصف آخر خروج للعملية اللي اسمها بينتهي بـ proc (زي ":asr")، أو "" لو أندرويد ما سجّلش حاجة. */
    public static String exitReason(Context c, String proc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> l = am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 0);
            // The list comes newest first.
            for (ApplicationExitInfo e : l) {
                String name = e.getProcessName();
                if (name == null || !name.endsWith(proc)) continue;
                String d = e.getDescription();
                String s = reasonText(e.getReason()) + (d == null || d.isEmpty() ? "" : " (" + d + ")");
                String st = lastStep(c);
                return st.isEmpty() ? s : s + " — الخطوة المتسجلة: " + st;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    private static String reasonText(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "خرجت لوحدها";
            case ApplicationExitInfo.REASON_SIGNALED: return "اتقفلت بإشارة";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "الرام خلصت";
            case ApplicationExitInfo.REASON_CRASH: return "انهيار";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "انهيار في الكود الأصلي";
            case ApplicationExitInfo.REASON_ANR: return "مش بترد";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "استهلاك زيادة";
            default: return "سبب " + r;
        }
    }
}
