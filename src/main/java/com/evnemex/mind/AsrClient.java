/*
 * Runs speech recognition in the separate :asr process and waits for the answer through files.
 * prep and run both check the model, make a fresh id from the current time, clear any old result
 * for that id, start AsrService with the id, then poll in waitFor until the result file appears or
 * the timeout passes. A result starting with "OK:" gives the text, and one starting with "ERR:"
 * gives null with the message in lastError. On timeout, the start marker, the heartbeat age and
 * the crash exit reason choose the error message.
 */
package com.evnemex.mind;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/** عميل يستدعي خدمة AsrService في عملية منفصلة. كل استدعاء بملف نتيجة منفصل. */
public final class AsrClient {
    /**
     * Shared by all calls: cleared at the start of prep and run, and set whenever they return
     * null, so read it right after a null return.
     */
    public static volatile String lastError = "";

    /** مسار مبسّط بدون تقدّم. */
    public static String run(Context ctx, File wav, String model, int timeoutMs) { return run(ctx, wav, model, timeoutMs, null); }

    /** تجهيز المحرك داخل خدمة :asr. */
    public static String prep(Context ctx, String model, int timeoutMs) {
        lastError = "";
        if (model == null || model.length() == 0) { lastError = "مفيش موديل متحمّل"; return null; }
        String miss = LocalAsr.missing(ctx, model);
        if (miss != null) { lastError = "الموديل ناقص: " + miss; return null; }
        // The id names the three files, e.g. at 12345 ms they are p12345.txt, p12345.start and
        // p12345.hb; run uses "r" instead.
        String id = "p" + System.currentTimeMillis();
        File result = AsrService.result(ctx, id);
        // A leftover result under this name would be taken by waitFor as this call's answer.
        try { if (result.exists()) result.delete(); } catch (Throwable t) {}
        try {
            Intent i = new Intent(ctx, AsrService.class);
            i.putExtra(AsrService.EXTRA_MODEL, model);
            i.putExtra(AsrService.EXTRA_ID, id);
            // Prep only builds the engine, so no wav path is sent.
            i.putExtra(AsrService.EXTRA_PREP, true);
            ctx.startService(i);
        } catch (Throwable e) {
            lastError = "مش قادر أبدأ خدمة المحرّك: " + e.getMessage();
            return null;
        }
        String r = waitFor(ctx, id, timeoutMs, null);
        // On failure the log entry gets the filtered logcat lines appended when there are any.
        if (r == null) Ulog.add(ctx, "تجهيز المحرك فشل: " + lastError + (logcat().length() > 0 ? "\n" + logcat() : ""));
        return r;
    }

    /** آخر سطور logcat المتعلقة بالمحرك والعملية :asr. */
    public static String logcat() {
        // Any failure, such as logcat not being runnable, yields an empty string.
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "brief", "-t", "500"});
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder(); String l; int n = 0;
            // Keeps only lines naming the engine, the :asr process or crash words,
            // case-insensitively, each cut to 200 characters, and stops after 25.
            while ((l = r.readLine()) != null) { String lc = l.toLowerCase(); if (lc.contains("sherpa") || lc.contains("onnx") || lc.contains(":asr") || lc.contains("fatal") || lc.contains("exit") || lc.contains("abort") || lc.contains("signal")) { sb.append(l.length()>200?l.substring(0,200):l).append('\n'); if (++n >= 25) break; } }
            r.close(); return sb.toString().trim();
        } catch (Throwable e) { return ""; }
    }

    public static String run(Context ctx, File wav, String model, int timeoutMs, Prog prog) {
        lastError = "";
        if (model == null || model.length() == 0) { lastError = "مفيش موديل متحمّل"; return null; }
        // Unlike prep, this checks memory rather than model files; a non-null message stops the
        // call before the service starts.
        String oom = LocalAsr.ramCheck(ctx, model);
        if (oom != null) { lastError = oom; return null; }
        String id = "r" + System.currentTimeMillis();
        File result = AsrService.result(ctx, id);
        if (result.exists()) result.delete();
        try {
            Intent i = new Intent(ctx, AsrService.class);
            i.putExtra(AsrService.EXTRA_WAV, wav.getAbsolutePath());
            i.putExtra(AsrService.EXTRA_MODEL, model);
            i.putExtra(AsrService.EXTRA_ID, id);
            ctx.startService(i);
        } catch (Throwable e) {
            lastError = "مش قادر أبدأ خدمة المحرّك: " + e.getMessage();
            return null;
        }
        return waitFor(ctx, id, timeoutMs, prog);
    }

    private static String waitFor(Context ctx, String id, int timeoutMs, Prog prog) {
        File result = AsrService.result(ctx, id);
        File started = AsrService.started(ctx, id);
        long end = System.currentTimeMillis() + timeoutMs;
        // Zero makes the first loop pass report progress at once.
        long lastCb = 0;
        while (System.currentTimeMillis() < end) {
            // تقرير التقدّم: الوقت المنقضي وآخر خطوة من النبضة
            if (prog != null && System.currentTimeMillis() - lastCb > 500) {
                lastCb = System.currentTimeMillis();
                String[] hb = beat(ctx, id);
                // Elapsed time is measured from the call start (end - timeoutMs); hb[1] is the
                // last step text, possibly empty.
                prog.onProgress(System.currentTimeMillis() - (end - timeoutMs), hb[1]);
            }
            // The service writes a .tmp file and renames it, and an empty file is still skipped,
            // so a partial answer is not read.
            if (result.exists() && result.length() > 0) {
                String r = read(result); try { result.delete(); started.delete(); AsrService.hb(ctx, id).delete(); } catch (Throwable t) {}
                if (r.startsWith("OK:")) return r.substring(3).trim();
                if (r.startsWith("ERR:")) { lastError = r.substring(4); return null; }
                // A result with neither prefix is returned unchanged.
                return r;
            }
            try { Thread.sleep(250); } catch (Throwable t) {}
        }
        // انتهت المهلة — نحدّد إن كانت العملية فعلاً شغالة بس بطيئة، ولا انهارت/انقتلت.
        boolean wasStarted = started.exists();
        // Marker and heartbeat files are removed here, as with a result, so they do not pile up in
        // the output folder.
        try { started.delete(); } catch (Throwable t) {}
        String[] hb = beat(ctx, id);
        // -1 means no timestamp was found, which never counts as alive.
        long hbAge = hb[0].length() > 0 ? (System.currentTimeMillis() - Long.parseLong(hb[0])) : -1;
        String lastStep = hb[1];
        try { AsrService.hb(ctx, id).delete(); } catch (Throwable t) {}
        // The service beats every 2 s, so a beat 3000 ms old means alive and one 9000 ms old does
        // not.
        boolean alive = hbAge >= 0 && hbAge < 8000;
        String killed = Crash.exitReason(ctx, ":asr");
        // Checked in order: no start marker, still beating, an exit reason, then a generic stop.
        if (!wasStarted) lastError = "عملية المحرّك مابتدتش خالص — الخدمة مارضيتش تشتغل (بدون رد من :asr)";
        else if (alive) lastError = "المحرّك لسه شغال بس بطيء: عدّى " + (timeoutMs / 1000) + " ثانية وهو في «" + lastStep + "» — مش انهيار";
        else if (killed.length() > 0) lastError = "العملية :asr وقفت — " + killed + (lastStep.length() > 0 ? " — آخر خطوة: " + lastStep : "");
        else lastError = "العملية :asr وقفت من غير رد بعد " + (timeoutMs / 1000) + " ثانية — آخر خطوة: " + (lastStep.length() > 0 ? lastStep : "مش معروفة");
        Ulog.add(ctx, "المحرّك المحلي: " + lastError);
        return null;
    }

    /** [timestampMs, stepText] */
    private static String[] beat(Context ctx, String id) {
        String[] out = {"", ""};
        try { File f = AsrService.hb(ctx, id); if (!f.exists()) return out;
            String s = read(f).trim(); int sep = s.indexOf('|');
            // "5000|decode" gives {"5000", "decode"}; text with no '|' is taken as the timestamp
            // alone.
            if (sep < 0) { out[0] = s; } else { out[0] = s.substring(0, sep).trim(); out[1] = s.substring(sep + 1).trim(); }
        } catch (Throwable t) {}
        return out;
    }

    /**
     * Lines are joined with no separator; any failure gives "", which waitFor returns to the
     * caller as an empty result.
     */
    private static String read(File f) {
        try { BufferedReader r = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder(); String l; while ((l = r.readLine()) != null) sb.append(l); r.close(); return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * ms is the time since waitFor began; step is the last heartbeat step.
     */
    public interface Prog { void onProgress(long ms, String step); }
}
