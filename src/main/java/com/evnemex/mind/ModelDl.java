/*
 * Downloads each file of a named speech model into its folder through an Android foreground
 * service, and reports progress and the outcome to a shared static sink and to a notification.
 * start launches Svc, whose worker thread calls fetch. fetch sums the expected sizes from
 * LocalAsr, skips files already at their expected size, and hands each remaining file to one. one
 * tries three URL sources in order, resumes from a .part file with an HTTP Range request, checks
 * length and SHA-256, and renames the part into place. running, lastResult and sink are volatile,
 * so writes from the worker thread are visible to other threads.
 */
package com.evnemex.mind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * تنزيل ملفات الموديل بخدمة أمامية، مع استكمال من ملف جزئي وتحقق من البصمة
 */
public final class ModelDl {

    /** مستقبل التقدم ونهاية التنزيل */
    public interface Sink {
        /**
         * percent is computed over the combined size of all model files, not the current file;
         * done and total are byte counts and what is the file name being written.
         */
        void onProgress(int percent, long done, long total, String what);

        /**
         * As called from Svc, ok is true exactly when err is null.
         */
        void onDone(boolean ok, String err);
    }

    /** سطر لوق لرسائل التنزيل — بيتحقن (Ulog في الأندرويد) */
    public interface Log {
        void line(String s);
    }

    /**
     * One id serves the foreground notice and every later update, so each post replaces the
     * previous one.
     */
    public static final int NID = 7201;
    public static final String CH = "modeldl";

    public static volatile Sink sink;
    /**
     * Set true when Svc starts its worker and cleared as soon as fetch returns.
     */
    public static volatile boolean running = false;
    /**
     * Empty until the first run finishes.
     */
    public static volatile String lastResult = "";   // ok=نجاح | غير كده=نص الخطأ

    /**
     * For "ar", index 0 selects the model and any other index the tokens; for other models 0 is
     * encoder, 1 decoder, anything else tokens.
     */
    public static String mirrorUrl(String m, int i) {
        if ("ar".equals(m)) return "https://models-mirror.example/m/ar/" + (i == 0 ? "model" : "tokens") + "?v=1";
        String f = i == 0 ? "encoder" : i == 1 ? "decoder" : "tokens";
        return "https://models-mirror.example/m/" + m + "/" + f + "?v=1";
    }
    /**
     * For "ar" this returns the same URL as hfUrl, so one tries that address twice for "ar".
     */
    public static String mirror2Url(String m, int i) {
        if ("ar".equals(m))
            return LocalAsr.urlOf(m, i);
        return "https://models-backup.example/model/" + m + "/"
            + (i == 0 ? "encoder" : i == 1 ? "decoder" : "tokens") + "?v=1";
    }
    /**
     * Last source in the order one tries.
     */
    public static String hfUrl(String m, int i) { return LocalAsr.urlOf(m, i); }

    /** SHA-256 المتوقع لكل ملف — فاضي يعني من غير تحقق */
    public static String shaOf(String m, int i) {
        // Only indices 0 and 1 of "ar", "tiny" and "base" carry a digest; every other case yields
        // "", and one skips verification because it checks only 64-character strings.
        if ("ar".equals(m)) return i==0 ? "714fc79628cff1916194337117579167b32385dcaf70d4b525805f4fdf07913f"
            : i==1 ? "9b938381a19a69bb279cdcfc299419f25a049ea1de192e0d10317274a0f20074" : "";
        if ("tiny".equals(m)) return i==0 ? "d24fb083ae3b1041fc24e97971d60e280c9342201fbb67b0ab428a8b4a51a434"
            : i==1 ? "d2fece8dd42771f1df975c6c0445770d0c292bf7547c2cae04a6c0cc57540925" : "";
        if ("base".equals(m)) return i==0 ? "0b8fb1304b6109976038efff5ace81720e00386f3ff6b54ee8c75291ca0a1e11"
            : i==1 ? "9759d217388a01b3a4c7c15533201067b48ae819c4daafc8624e64b9409dc02d" : "";
        return "";
    }

    /**
     * Resolves the model folder from LocalAsr and routes log lines to Ulog with the given context.
     */
    public static String fetch(Context c, String m, Sink s) {
        // اللوق بيروح لـ Ulog
        return fetch(LocalAsr.dir(c, m), m, s, new Log() {
            public void line(String x) { Ulog.add(c, x); }
        });
    }

    /**
     * Returns null on success or a readable error, and stops at the first file that fails, leaving
     * later files untouched.
     */
    public static String fetch(File d, String m, Sink s, Log lg) {
        if (!d.exists() && !d.mkdirs())
            return "مش قادر أعمل فولدر الموديل: " + d.getAbsolutePath();
        // Negative or unknown sizes count as zero; if all are unknown, tot is 0 and no progress is
        // reported.
        long tot = 0;
        for (int i = 0; i < LocalAsr.count(m); i++) tot += Math.max(0, LocalAsr.sizeOf(m, i));
        long done = 0;
        for (int i = 0; i < LocalAsr.count(m); i++) {
            File f = new File(d, LocalAsr.fileName(m, i));
            // When exp is 0 or negative, a file is never treated as complete and is fetched again
            // on every call.
            long exp = LocalAsr.sizeOf(m, i);
            // الملف الموجود بالحجم المتوقع بيتعتبر خلصان
            boolean already = f.exists() && exp > 0 && f.length() == exp;
            if (!already) {
                String e = one(m, i, f, exp, shaOf(m, i), done, tot, s, lg);
                if (e != null) return e;
            }
            // done advances by the expected size, not by bytes written. With sizes of 40 MB and 10
            // MB, the second file's progress starts at 80%.
            done += Math.max(0, exp);
        }
        // فحص نهائي إن كل الملفات موجودة فعلاً
        for (int i = 0; i < LocalAsr.count(m); i++) {
            File f = new File(d, LocalAsr.fileName(m, i));
            // A file under 1000 bytes counts as missing, so an empty or tiny file fails the whole
            // fetch.
            if (!f.exists() || f.length() < 1000)
                return "الموديل مش مكتمل بعد التنزيل — المسار: " + f.getAbsolutePath();
        }
        return null;
    }

    /** بينزّل ملف واحد: المرايات بالترتيب، محاولتين لكل مرآة، واستكمال من ملف .part */
    private static String one(String m, int i, File f, long exp, String sha,
                              long d0, long tot, Sink s, Log lg) {
        // The partial file sits beside the target and survives across attempts and calls, so a
        // later run resumes from its length.
        File part = new File(f.getAbsolutePath() + ".part");
        // last keeps the most recent failure text for the final return.
        String last = ""; String[] urls = {mirrorUrl(m, i), mirror2Url(m, i), hfUrl(m, i)};
        final String name = LocalAsr.fileName(m, i);
        for (String u : urls) {
            // Each source gets two attempts, and got is re-read from the part file on each one, so
            // a retry resumes where the previous attempt stopped.
            for (int att = 1; att <= 2; att++) {
                long got = part.exists() ? part.length() : 0;
                HttpURLConnection cn = null;
                try {
                    cn = (HttpURLConnection) new URL(u).openConnection();
                    cn.setConnectTimeout(20000); cn.setReadTimeout(45000);
                    cn.setInstanceFollowRedirects(true);
                    cn.setRequestProperty("User-Agent", "MasareefiApp/1.22");
                    // The server may ignore Range and answer 200, which is handled below by
                    // restarting the part.
                    if (got > 0) cn.setRequestProperty("Range", "bytes=" + got + "-");
                    int code = cn.getResponseCode();
                    // 416 means the requested start lies past the end of the file; if the part
                    // already equals the expected size, it is verified and promoted instead of
                    // fetched again.
                    if (code == 416) {
                        // 416: الملف الجزئي ممكن يكون كامل بالفعل
                        if (exp > 0 && got == exp) {
                            if (sha.length() == 64 && !sha.equalsIgnoreCase(sha256(part))) {
                                part.delete();
                                last = "البصمة مش مطابقة بعد الاستكمال — بننزّل من الأول: " + part.getAbsolutePath();
                                lg.line("تنزيل " + m + "/" + name + ": " + last);
                                // Retries this source from zero without delay, using up one of its
                                // two attempts.
                                continue;
                            }
                            // The target is removed first so that renameTo is not blocked by an
                            // existing file.
                            f.delete();
                            if (part.renameTo(f)) {
                                lg.line("تنزيل " + m + "/" + name + " كان مكتمل بالفعل — المسار: " + f.getAbsolutePath()); return null;
                            }
                        }
                        // Reached when the size is unknown or differs, or when the rename failed;
                        // the part is dropped so the next attempt starts from zero without
                        // sleeping.
                        part.delete();
                        last = "المخدم رفض الاستكمال (416)";
                    } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                        // 200 بعد طلب Range معناه إن السيرفر بيبعت الملف من الأول
                        if (code == HttpURLConnection.HTTP_OK && got > 0) { part.delete(); got = 0; }
                        InputStream in = cn.getInputStream();
                        // Appends when resuming and truncates otherwise; got was reset to 0 above
                        // when a 200 answered a ranged request.
                        FileOutputStream out = new FileOutputStream(part, got > 0);
                        byte[] b = new byte[65536]; int r;
                        try {
                            while ((r = in.read(b)) > 0) {
                                out.write(b, 0, r); got += r;
                                // التقدم على إجمالي كل ملفات الموديل
                                if (s != null && tot > 0) {
                                    long cur = d0 + got;
                                    // Example: d0 = 40000000, got = 5000000 and tot = 50000000
                                    // give 90; the product is computed in long before dividing.
                                    s.onProgress((int) (100 * cur / tot), cur, tot, name);
                                }
                            }
                        } finally {
                            try { out.close(); } catch (Exception z) {}
                            try { in.close(); } catch (Exception z) {}
                        }
                        // With an unknown size, any length is accepted; a part of the wrong length
                        // is kept, and the next attempt resumes from it after 1 s, then 2 s.
                        if (exp > 0 && got != exp) {
                            last = "الملف ناقص: وصل " + fmtBytes(got) + " من " + fmtBytes(exp)
                                + " — المسار: " + part.getAbsolutePath();
                            lg.line("تنزيل " + m + "/" + name + " محاولة " + att + " (" + host(u) + "): " + last); sleep(1000L * att); continue;
                        }
                        // تحقق البصمة: لو فيه sha لازم تطابق وإلا ملف فاسد
                        if (sha.length() == 64) { String hx = sha256(part);
                            // A mismatch deletes the part and retries the same source without
                            // delay.
                            if (!sha.equalsIgnoreCase(hx)) { part.delete();
                                last = "البصمة مش مطابقة لـ" + name + " (sha256 " + hx.substring(0,12) + "…)"
                                    + " — المسار: " + f.getAbsolutePath();
                                lg.line("تنزيل " + m + "/" + name + ": " + last);
                                continue; }
                        }
                        // Same delete-then-rename sequence as the 416 path; if the second rename
                        // fails, the whole download ends without trying other sources.
                        if (!part.renameTo(f)) {
                            f.delete();
                            if (!part.renameTo(f)) return "مش قادر أحفظ " + name + " في " + f.getAbsolutePath();
                        }
                        lg.line("تنزيل " + m + "/" + name + " خلص: المتوقع " + fmtBytes(exp) + "، الفعلي " + fmtBytes(f.length()) + "، من " + host(u) + " — " + f.getAbsolutePath());
                        return null;
                    } else {
                        last = "HTTP " + code + " على " + name + " — وصل " + fmtBytes(got) + " من " + fmtBytes(exp) + " — المسار: " + part.getAbsolutePath();
                        lg.line("تنزيل " + m + "/" + name + " محاولة " + att + " (" + host(u) + "): " + last);
                        // 404 and 403 skip the remaining attempt on this source; other codes wait
                        // 1.5 s times the attempt number and retry.
                        if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_FORBIDDEN) break; // المرآة دي مفيهاش الملف، نروح للي بعدها
                        sleep(1500L * att); continue;
                    }
                } catch (Exception e) {
                    // Network and I/O errors, including a stream dropped mid-copy, are recorded
                    // and retried; bytes already written stay in the part file for resumption.
                    last = e.getClass().getSimpleName() + ": " + e.getMessage() + " — وصل " + fmtBytes(got) + " من " + fmtBytes(exp) + " — المسار: " + part.getAbsolutePath();
                    lg.line("تنزيل " + m + "/" + name + " محاولة " + att + " (" + host(u) + ") فشلت: " + last);
                    sleep(1500L * att);
                } finally { if (cn != null) try { cn.disconnect(); } catch (Exception z) {} }
            }
        }
        return last.length() > 0 ? last : "فشل تنزيل " + name + " — المسار: " + part.getAbsolutePath();
    }

    /**
     * Used only for log text, and falls back to the whole string when the URL cannot be parsed.
     */
    private static String host(String u) {
        try { return new URL(u).getHost(); } catch (Exception e) { return u; }
    }
    /**
     * Formats a byte count for messages, with digits converted by Parser.arDigits.
     */
    private static String fmtBytes(long b) { return Parser.arDigits(String.valueOf(b)) + " بايت"; }
    /**
     * Interruption is swallowed, so a retry delay can end early without stopping the loop.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (Exception e) {} }

    /** SHA-256 للملف بالهيكس، أو فاضي لو حصل خطأ */
    public static String sha256(File f) {
        try {
            // Streams in 64 KB blocks, so large models are never held in memory whole; any
            // failure, such as a missing file, yields "".
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] b = new byte[65536]; int r;
                while ((r = in.read(b)) > 0) md.update(b, 0, r);
            }
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give 64 characters; callers compare ignoring case.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** بيشغّل خدمة التنزيل الأمامية للموديل المطلوب */
    public static void start(Context c, String m) {
        Intent it = new Intent(c, Svc.class); it.putExtra("model", m);
        // A failure here is only logged, so running stays false and no sink callback fires.
        try { c.startForegroundService(it); }
        catch (Exception e) { Ulog.add(c, "مش قادر أبدأ خدمة التنزيل: " + e.getMessage()); }
    }
    private static void channel(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once; later calls find it and do nothing.
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "تنزيل الموديل", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Exception e) {}
    }
    private static Notification note(Context c, String title, String text, int pct, boolean ongoing) {
        Notification.Builder b = new Notification.Builder(c, CH)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title).setContentText(text)
            .setOngoing(ongoing).setOnlyAlertOnce(true);
        // Only ongoing notices show a bar out of 100; the final notice has none.
        if (ongoing) b.setProgress(100, pct, false);
        return b.build();
    }
    private static void notif(Context c, String title, String text, int pct, boolean ongoing) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as the foreground notification, so each update, and the final
            // notice once it is detached, replaces it in place.
            nm.notify(NID, note(c, title, text, pct, ongoing));
        } catch (Exception e) {}
    }

    public static class Svc extends Service {
        @Override public IBinder onBind(Intent i) { return null; }
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            final String model = intent != null ? intent.getStringExtra("model") : null;
            // A missing intent or model extra stops the service before it enters the foreground.
            if (model == null) { stopSelf(); return START_NOT_STICKY; }
            channel(this);
            // The service enters the foreground before the worker starts, right after
            // startForegroundService.
            startForeground(NID, note(this, "بننزّل موديل " + model,
                "بيتحمّل في الخلفية — تقدر تقفل الشاشة", 0, true));
            running = true;
            // fetch blocks on the network and sleeps between retries, so it runs off the main
            // thread.
            new Thread(() -> {
                // بيحدّث الإشعار ويوصّل التقدم للـ sink العام
                Sink progress = new Sink() {
                    @Override public void onProgress(int pct, long d, long t, String what) {
                        // Called on every buffer read; setOnlyAlertOnce keeps these repeated
                        // updates silent.
                        notif(Svc.this, "بننزّل موديل " + model, pct + "٪ — " + what, pct, true);
                        Sink u = ModelDl.sink; if (u != null) u.onProgress(pct, d, t, what);
                    }
                    // fetch never calls onDone; the outer sink is told below, once the outcome is
                    // known.
                    @Override public void onDone(boolean ok, String err) {}
                };
                String err = fetch(Svc.this, model, progress);
                running = false;
                lastResult = err == null ? "ok" : err;
                // Detached, the notification outlives the service and stays as the final notice.
                stopForeground(STOP_FOREGROUND_DETACH);
                notif(Svc.this, err == null ? "الموديل جاهز" : "التنزيل ما كمّلش",
                    err == null ? "موديل " + model + " اتنزّل كامل" : shortOf(err),
                    err == null ? 100 : 0, false);
                // The static field is read into a local once, so the null check and the call use
                // the same object.
                Sink u = ModelDl.sink; if (u != null) u.onDone(err == null, err);
                // Stopping happens after the detached final notice is posted, so that notice
                // remains.
                stopSelf();
            }).start();
            return START_NOT_STICKY;
        }
        /**
         * Cuts long errors to 90 characters plus an ellipsis for the notification text.
         */
        private String shortOf(String e) { return e.length() > 90 ? e.substring(0, 90) + "…" : e; }
    }
}
