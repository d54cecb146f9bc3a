/*
 * Downloads an update APK to the cache directory, lets a caller check it, and installs it through
 * a PackageInstaller session while showing download progress as a notification. download streams
 * the URL into file() on a new thread and reports through Listener: progress percentages while
 * reading, then onDone with either the file or an Arabic error message. sha256 and sameSigner give
 * the caller a hash and a signer check on the downloaded file. canInstall and openUnknownSources
 * deal with the permission to install packages. install copies the file into a session and commits
 * it, and the system's answer arrives at InstallReceiver. Each step is recorded through Ulog.
 */
package com.evnemex.mind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * ينزّل تحديثات الـ APK ويثبتها عن طريق PackageInstaller.
 */
public final class Updates {
    /**
     * Low-importance channel shared by progress and progressDone.
     */
    private static final String CHANNEL_ID = "upd";
    /**
     * One fixed id, so progressDone replaces the progress notification instead of adding a second
     * one.
     */
    private static final int NOTIFICATION_ID = 7101;

    public static volatile boolean installAnswered = false;

    public interface Listener {
        /** progress من 0 لـ 100 */
        void onProgress(int percent);
        /** File != null لو نجح، والرسالة العربية لو فشل */
        void onDone(File apk, String errorMsg);
    }

    /** الملف اللي بينزل فيه قبل التثبيت — في كاش البرنامج */
    public static File file(Context ctx) {
        // A fixed name in the cache directory, so each download overwrites the previous file.
        return new File(ctx.getCacheDir(), "update.apk");
    }

    /** بينزل الـ APK من رابط مباشر على thread مستقل */
    public static void download(final Context ctx, final String urlStr, final Listener listener) {
        // A new thread is started on each call. Listener callbacks therefore run on this
        // background thread, not the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                File out = file(ctx);
                // Closed in finally as well, so a failed read leaves no stream or connection open.
                HttpURLConnection conn = null; InputStream in = null; FileOutputStream fos = null;
                try {
                    Ulog.add(ctx, "بننزّل " + urlStr);
                    conn = (HttpURLConnection) new URL(urlStr).openConnection();
                    // 15 s to connect, and 30 s for each read to deliver data.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // HttpURLConnection follows redirects only within the same protocol; a
                    // redirect between http and https returns the 3xx code, which the check below
                    // reports as an error.
                    conn.setInstanceFollowRedirects(true);
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Ulog.add(ctx, "السيرفر رد " + code);
                        listener.onDone(null, "السيرفر رد " + code);
                        return;
                    }
                    // getContentLength returns -1 when the server sends no length. In that case no
                    // progress is reported and the completeness check is skipped.
                    long total = conn.getContentLength();
                    in = conn.getInputStream();
                    fos = new FileOutputStream(out);
                    byte[] buf = new byte[16384];
                    long done = 0;
                    int n;
                    int lastPct = -1;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // The product is computed in long because done times 100 would
                            // overflow an int past about 21 MB. Reporting only when the percentage
                            // changes caps the calls at about 101.
                            int pct = (int) (done * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                listener.onProgress(pct);
                            }
                        }
                    }
                    // The file is closed before the length check and onDone, so the listener sees
                    // a complete file. The second close in finally has no effect.
                    fos.flush();
                    fos.close();
                    in.close();
                    conn.disconnect();
                    Ulog.add(ctx, "خلص التنزيل: " + done + " بايت");
                    // A short body, for example 900000 bytes received out of a declared 1000000,
                    // is reported as an incomplete download rather than handed on.
                    if (total > 0 && done != total) {
                        Ulog.add(ctx, "التنزيل ناقص");
                        listener.onDone(null, "التنزيل ناقص");
                        return;
                    }
                    listener.onDone(out, null);
                } catch (Exception e) {
                    Ulog.add(ctx, "خطأ تنزيل: " + e);
                    listener.onDone(null, "مش قادر أنزّل: " + e.getMessage());
                } finally {
                    try { if (fos != null) fos.close(); } catch (Exception ignored) {}
                    try { if (in != null) in.close(); } catch (Exception ignored) {}
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /** يحسب الهاش بتاع الملف عشان نتأكد إنه سليم */
    public static String sha256(File f) {
        try {
            // Returns 64 lowercase hex characters. On any failure it returns an empty string,
            // which matches no real hash.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(f);
            byte[] buf = new byte[16384];
            int n;
            while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
            fis.close();
            StringBuilder sb = new StringBuilder();
            // %02x formats each byte as two hex digits, so a byte of -1 becomes "ff".
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** تحقق من الشهادة: نقارن شهادة البرنامج الحالي بشهادة الـ APK اللي نزلناه */
    public static boolean sameSigner(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // Signing certificates are requested on API 28 and above, and the older signatures
            // field is used below it.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(), flags);
            // Reads the package info of the uninstalled file; null means the file could not be
            // parsed, which counts as a different signer.
            PackageInfo neu = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (neu == null) return false;
            Signature[] curSigs = sigsOf(cur);
            Signature[] neuSigs = sigsOf(neu);
            if (curSigs == null || neuSigs == null || curSigs.length == 0 || neuSigs.length == 0) return false;
            // Only the first certificate of each side is compared, using MessageDigest.isEqual on
            // their encoded bytes.
            return MessageDigest.isEqual(curSigs[0].toByteArray(), neuSigs[0].toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    private static Signature[] sigsOf(PackageInfo pi) {
        if (pi == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pi.signingInfo == null) return null;
            // With several signers the APK's content signers are used; with one signer its
            // certificate history is used. The caller then compares index 0 of whichever array is
            // returned.
            return pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
        }
        return pi.signatures;
    }

    /** هل البرنامج يقدر يطلب تثبيت من مصادر غير معروفة (Android 8+)؟ */
    public static boolean canInstall(Context ctx) {
        try {
            // This check exists from API 26. An exception is treated as already allowed.
            return ctx.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            return true;
        }
    }

    /** يفتح شاشة النظام "السماح بالتثبيت من هذا البرنامج"، ولو فشل يفتح إعدادات الأمان */
    public static void openUnknownSources(Context ctx) {
        try {
            // Opens the per-app "install unknown apps" screen. If that fails, general security
            // settings are opened instead; NEW_TASK is needed when ctx is not an activity.
            Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            it.setData(Uri.parse("package:" + ctx.getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception e) {
            try {
                Intent it = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);
            } catch (Exception ignored) {}
        }
    }

    /** يفتح الرابط في المتصفح عشان ينزّل منه يدوياً */
    public static void openBrowser(Context ctx, String url) {
        try {
            Ulog.add(ctx, "بفتح لينك التحميل في المتصفح");
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception e) {
            Ulog.add(ctx, "مش قادر أفتح المتصفح: " + e.getMessage());
        }
    }

    private static void channel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is only created when it is missing.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "تحديث التطبيق", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}
    }

    private static Notification.Builder builder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_ID);
    }

    /** إشعار بنسبة التنزيل */
    public static void progress(Context ctx, int pct) {
        try {
            channel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = builder(ctx);
            // Ongoing keeps the notification from being swiped away during the download, and
            // setOnlyAlertOnce stops each percentage update from alerting again.
            b.setSmallIcon(android.R.drawable.stat_sys_download)
             .setContentTitle("بننزّل النسخة الجديدة")
             .setContentText(Parser.arDigits(String.valueOf(pct)) + "٪")
             .setProgress(100, pct, false)
             .setOngoing(true)
             .setOnlyAlertOnce(true);
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (Exception ignored) {}
    }

    public static void progressDone(Context ctx, String text) {
        try {
            channel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = builder(ctx);
            // Uses the same id as progress, so it replaces the progress bar; auto-cancel removes
            // it when tapped.
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setContentTitle(text)
             .setAutoCancel(true);
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (Exception ignored) {}
    }

    /** يثبت الملف ده عن طريق session ويرجع الـ session id؛ رد النظام بيوصل لـ InstallReceiver */
    public static int install(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // MODE_FULL_INSTALL means the session carries the whole APK.
        int sessionId = pi.createSession(params);
        Ulog.add(ctx, "session " + sessionId + " اتعمل");
        PackageInstaller.Session session = pi.openSession(sessionId);
        // A length of -1 means the size is unknown. The whole file goes in as the single base.apk
        // entry. A failed write closes both streams and abandons the session before it is thrown.
        try (OutputStream out = session.openWrite("base.apk", 0, -1); FileInputStream fis = new FileInputStream(apk)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = fis.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            // fsync is best effort; the commit goes ahead even if it fails.
            try { session.fsync(out); } catch (Exception ignored) {}
        } catch (Exception e) { session.abandon(); throw e; }
        Ulog.add(ctx, "كتبنا الـAPK في الـsession");
        Intent callback = new Intent(ctx, InstallReceiver.class);
        @SuppressWarnings("UnspecifiedImmutableFlag")
        PendingIntent pending = PendingIntent.getBroadcast(ctx, 9001, callback,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        // commit returns at once; the result is delivered later to InstallReceiver through this
        // intent.
        session.commit(pending.getIntentSender());
        Ulog.add(ctx, "commit اتبعت — مستني رد النظام");
        // Closing after commit only releases this handle. The returned id identifies the session
        // in the callback.
        try { session.close(); } catch (Exception ignored) {}
        return sessionId;
    }
}
