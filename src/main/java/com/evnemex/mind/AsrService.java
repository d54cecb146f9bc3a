/*
 * Runs local recognition in the :asr process and reports through files in filesDir/asrout named by
 * the request id. onStartCommand checks the extras, then a worker thread writes the .start marker.
 * It starts a daemon thread that rewrites the .hb file with the time and current step every 2 s,
 * then either builds the engine (prep) or transcribes the wav through LocalAsr. The "OK:" or
 * "ERR:" answer goes to the .txt file through a .tmp file and a rename, and the service stops
 * itself for that start id.
 */
package com.evnemex.mind;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 * يشغّل التعرّف الصوتي المحلي في عملية منفصلة :asr ويكتب النتيجة في ملف
 * يقرأه AsrClient.
 */
public class AsrService extends Service {
    /**
     * Intent keys set by AsrClient; prep requests carry no wav.
     */
    public static final String EXTRA_WAV = "wav";
    public static final String EXTRA_MODEL = "model";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_PREP = "prep";

    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "asrout");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    /**
     * One id gives three sibling files, e.g. r42.txt, r42.start and r42.hb.
     */
    public static File result(Context c, String id) { return new File(dir(c), id + ".txt"); }
    public static File started(Context c, String id) { return new File(dir(c), id + ".start"); }
    public static File hb(Context c, String id) { return new File(dir(c), id + ".hb"); }

    /** نبضة: طابع زمني + اسم خطوة التحليل الحالية — عشان نعرف فين وقفت العملية. */
    static void beat(Context c, String id, String step) {
        FileOutputStream fo = null;
        // Overwrites rather than appends, so the file holds one "time|step" record; a null step is
        // written as empty.
        try { fo = new FileOutputStream(hb(c, id), false);
        fo.write((System.currentTimeMillis() + "|" + (step == null ? "" : step)).getBytes("UTF-8")); fo.flush(); } catch (Throwable t) {} finally { try { if (fo != null) fo.close(); } catch (Throwable t) {} }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY here as below: a killed service is not recreated, and the client learns
        // of it through its timeout.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        final String wav = intent.getStringExtra(EXTRA_WAV);
        final String model = intent.getStringExtra(EXTRA_MODEL);
        final String id = intent.getStringExtra(EXTRA_ID);
        final boolean prep = intent.getBooleanExtra(EXTRA_PREP, false);
        // Model and id are always needed; wav only outside prep.
        if (model == null || id == null || (!prep && wav == null)) { stopSelf(); return START_NOT_STICKY; }
        new Thread(new Runnable() {
            public void run() {
                // One-element arrays let the anonymous threads share state; last is read by the
                // heartbeat loop and set by the steps.
                final String[] last = {"بداية"};
                final boolean[] hbOn = {true};
                // The marker lets the client tell a service that never ran from one that died.
                try { new FileWriter(started(AsrService.this, id)).close(); } catch (Throwable t) {}
                // نبضات تقدّم دائمة في الخلفية — يعرف المشغّل آخر خطوة لو العملية وقعت.
                Thread hb = new Thread(new Runnable() { public void run() { while (hbOn[0]) { beat(AsrService.this, id, last[0]); try { Thread.sleep(2000); } catch (Throwable t) { break; } } } });
                // As a daemon it does not keep the process alive; it ends at its next wake after
                // hbOn turns false.
                hb.setDaemon(true); hb.start();
                String out;
                try {
                    if (prep) {
                        // تجهيز: حمّل المكتبات وابنِ المحرك جوّه العملية دي.
                        String miss = LocalAsr.missing(AsrService.this, model);
                        if (miss != null) throw new Exception("الموديل ناقص: " + miss);
                        String loadErr = LocalAsr.loadLibs(AsrService.this);
                        if (loadErr != null) throw new Exception(loadErr);
                        // Set before building so a crash during the build shows this step in the
                        // heartbeat.
                        last[0] = "بناء المحرك"; long t0 = System.currentTimeMillis();
                        LocalAsr.instance(AsrService.this, model);
                        long ms = System.currentTimeMillis() - t0;
                        out = "OK:بناء المحرك " + ms + " مللي — موديل " + model;
                        Ulog.add(AsrService.this, "تجهيز المحرك: " + ms + " مللي، " + LocalAsr.memInfo());
                        // اكتب النتيجة فوراً ثم أنهِ الخدمة.
                        try { File r = result(AsrService.this, id); File tmp = new File(r.getAbsolutePath() + ".tmp"); FileWriter fw = new FileWriter(tmp); fw.write(out); fw.close(); tmp.renameTo(r); } catch (Throwable t) {}
                        // Returning here keeps the prep result from being written again by the
                        // shared write below.
                        hbOn[0] = false; stopSelf(startId); return;
                    }
                    Crash.step(AsrService.this, "المحرّك المحلي (عملية منفصلة): " + model);
                    File f = new File(wav);
                    Ulog.add(AsrService.this, "خدمة المحلي بدأت: موديل " + model + " — ملف " + f.length() + " بايت — " + LocalAsr.libInfo() + " — " + LocalAsr.memInfo());
                    last[0] = "بداية التحويل";
                    // Each step is beaten at once as well as by the 2 s loop, so step changes show
                    // without waiting.
                    String text = LocalAsr.transcribe(AsrService.this, model, f, new LocalAsr.Progress() {
                        public void onStep(String step, long ms, long dec) { last[0] = step; beat(AsrService.this, id, step); }
                    });
                    // A null text gives a bare "OK:", which the client turns into an empty string.
                    out = "OK:" + (text == null ? "" : text.trim());
                    Crash.ok(AsrService.this);
                } catch (Throwable t) {
                    // E.g. "ERR:IOException: msg"; the client strips "ERR:" into its lastError.
                    out = "ERR:" + t.getClass().getSimpleName() + ": " + t.getMessage();
                    Ulog.add(AsrService.this, "المحرّك المحلي فشل: " + out);
                } finally { hbOn[0] = false; }
                try {
                    File r = result(AsrService.this, id);
                    File tmp = new File(r.getAbsolutePath() + ".tmp");
                    FileWriter fw = new FileWriter(tmp);
                    fw.write(out); fw.close();
                    // The rename makes the finished file appear in one step, so the client never
                    // reads it half written.
                    tmp.renameTo(r);
                } catch (Throwable t) {}
                // Stops only once no later request has started, so an overlapping one runs on.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
