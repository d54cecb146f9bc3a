/*
 * Runs on-device Arabic speech recognition with sherpa-onnx: it downloads model files over HTTP
 * into app storage, checks them by expected byte size, and turns a WAV recording into text. Each
 * model is a fixed set of files, and count, fileName, sizeOf and urlOf give their names, sizes and
 * URLs; missing and ready use those to decide whether a model can be loaded. transcribe runs the
 * pipeline in order: a RAM check, a loudness gate, native library loading, a cached recognizer
 * from instance, chunked decoding and a final repetition filter. One recognizer and its model name
 * are static state guarded by LOCK. A "local disabled" flag, its reason and whether memory caused
 * it live in the "asr" shared preferences; disable sets them, and enable or liveWarning clears the
 * flag.
 */
package com.evnemex.mind;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class LocalAsr {
    public static final String TINY = "tiny";
    public static final String SMALL = "small";
    public static final String BASE = "base";
    public static final String AR = "ar";
    /**
     * Lists AR, TINY and SMALL but not BASE, although BASE still has sizes here and is tried by
     * anyReady.
     */
    public static final String[] ALL = {AR, TINY, SMALL};

    /**
     * urlOf appends the model name and a file path to this prefix; the AR model comes from the
     * separate HF_AR repository instead.
     */
    private static final String HF = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-";
    private static final String HF_AR = "https://huggingface.co/example-user/voice-fastconformer-ar-ctc-int8";
    private static final Object LOCK = new Object();
    /**
     * Read and written only inside synchronized(LOCK); an empty cachedModel means no recognizer is
     * held.
     */
    private static OfflineRecognizer cached;
    private static String cachedModel = "";
    /**
     * Stays -1 until create first builds a recognizer, then holds the build time in milliseconds;
     * volatile so other threads see the latest value without taking LOCK.
     */
    public static volatile long lastLoadMs = -1;

    /**
     * AR needs one model file plus tokens, while the Whisper variants need an encoder, a decoder
     * and tokens.
     */
    public static int count(String model) { return AR.equals(model) ? 2 : 3; }

    public static String fileName(String model, int i) {
        // Index order is fixed across fileName, sizeOf and urlOf: 0 is the main model or encoder,
        // 1 the decoder or AR tokens, 2 the Whisper tokens.
        if (AR.equals(model)) return i == 0 ? "model.onnx" : "tokens.txt";
        return i == 0 ? "encoder.onnx" : i == 1 ? "decoder.onnx" : "tokens.txt";
    }
    public static long sizeOf(String model, int i) {
        // Expected byte sizes that missing and download compare against. The AR branch returns 0
        // for index 2, which count never reaches.
        if (AR.equals(model)) return i == 0 ? 173_888_072L : i == 1 ? 12_858L : 0;
        if (SMALL.equals(model)) return i == 0 ? 112_442_483L : i == 1 ? 262_226_114L : 816_730L;
        if (BASE.equals(model)) return i == 0 ? 29_120_534L : i == 1 ? 130_672_026L : 816_730L;
        return i == 0 ? 12_937_772L : i == 1 ? 89_855_401L : 816_730L;
    }
    public static String urlOf(String model, int i) {
        if (AR.equals(model)) return HF_AR + (i == 0 ? "/resolve/main/model.int8.onnx" : "/resolve/main/tokens.txt");
        return HF + model + "/resolve/main/" + (i == 0 ? model + "-encoder.int8.onnx"
                : i == 1 ? model + "-decoder.int8.onnx" : model + "-tokens.txt");
    }

    /**
     * Single-argument form that resolves names against the TINY layout.
     */
    public static String fileName(int i) { return fileName(TINY, i); }

    /**
     * Sums the expected sizes and rounds to MiB. For tiny, 12,937,772 + 89,855,401 + 816,730 =
     * 103,609,903 bytes, about 98.8 MiB, so it returns 99.
     */
    public static int totalMb(String model) {
        long b = 0; for (int i = 0; i < count(model); i++) b += sizeOf(model, i);
        return (int) Math.round(b / 1048576.0);
    }

    /**
     * Each model gets its own folder under files/models, which delete and download work on as a
     * unit.
     */
    public static File dir(Context c, String model) {
        return new File(new File(c.getFilesDir(), "models"), model);
    }

    public static String missing(Context c, String model) {
        // SMALL returns this fixed message before any file is checked, so ready(c, SMALL) is never
        // true.
        if (SMALL.equals(model))
            return "موديل small لسه مش متاح";
        File d = dir(c, model);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count(model); i++) {
            File f = new File(d, fileName(model, i));
            long want = sizeOf(model, i);
            // An absent file counts as length 0, so it fails the 1000-byte floor and is listed.
            long len = f.exists() ? f.length() : 0;
            // A file counts as present when its size is within 2 KB of the expected size
            boolean ok = f.exists() && len >= 1000 && (want <= 0 || Math.abs(len - want) <= 2048);
            // For AR tokens (expected 12,858), an 11,000-byte file is off by 1,858 and passes, but
            // a 10,000-byte file is off by 2,858 and is listed with both sizes in Arabic digits.
            if (!ok) {
                if (sb.length() > 0) sb.append("، ");
                sb.append(fileName(model, i)).append(" (متوقع ").append(Parser.arDigits(String.valueOf(want)))
                        .append(" — الموجود ").append(Parser.arDigits(String.valueOf(len))).append(")");
            }
        }
        // Null means every file passed; otherwise the comma-joined list of failing files.
        return sb.length() == 0 ? null : sb.toString();
    }

    public static boolean ready(Context c, String model) {
        return missing(c, model) == null;
    }

    /**
     * Diagnostic line with actual/expected sizes for each file, where -1 marks an absent file,
     * followed by the missing verdict.
     */
    public static String report(Context c, String model) {
        File d = dir(c, model);
        StringBuilder sb = new StringBuilder("فحص موديل " + model + " في " + d.getAbsolutePath() + ": ");
        for (int i = 0; i < count(model); i++) {
            File f = new File(d, fileName(model, i));
            sb.append(fileName(model, i)).append("=")
                    .append(f.exists() ? f.length() : -1).append("/").append(sizeOf(model, i)).append(" ");
        }
        String m = missing(c, model);
        sb.append(m == null ? "→ جاهز" : "→ ناقص: " + m);
        return sb.toString();
    }

    /**
     * Tries AR, then TINY, then BASE and returns the first complete one; SMALL is never returned,
     * and "" means none is ready.
     */
    public static String anyReady(Context c) {
        if (ready(c, AR)) return AR;
        if (ready(c, TINY)) return TINY;
        if (ready(c, BASE)) return BASE;
        return "";
    }

    /**
     * Adds up whatever is on disk without any size check, so partial or oversized files count in
     * full.
     */
    public static long downloadedBytes(Context c, String model) {
        File d = dir(c, model);
        long t = 0;
        for (int i = 0; i < count(model); i++) {
            File f = new File(d, fileName(model, i));
            if (f.exists()) t += f.length();
        }
        return t;
    }

    /**
     * Removes only the folder's direct entries and then the folder; failures are ignored, and a
     * missing folder makes listFiles return null.
     */
    public static void delete(Context c, String model) {
        File d = dir(c, model);
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        d.delete();
    }

    /**
     * Fetches each file that is not already present in sequence and stops at the first failure
     * with an exception; files finished before that stay in place.
     */
    public static void download(Context c, String model, Progress progress) throws Exception {
        File d = dir(c, model);
        if (!d.exists() && !d.mkdirs()) throw new Exception("مش قادر أعمل فولدر الموديل");
        for (int i = 0; i < count(model); i++) {
            File out = new File(d, fileName(model, i));
            long want = sizeOf(model, i);
            // Unlike missing, this skip also requires a positive expected size, so a file with
            // expected size 0 is downloaded again on every call.
            boolean present = out.exists() && want > 0 && Math.abs(out.length() - want) <= 2048;
            if (present) continue;
            // Download into a ".part" file first and rename it once the size checks out
            File part = new File(d, fileName(model, i) + ".part");
            // Redirects are followed, and anything other than a final 200 aborts with the status
            // code in the message.
            HttpURLConnection con = (HttpURLConnection) new URL(urlOf(model, i)).openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(20000);
            con.setReadTimeout(30000);
            con.setRequestProperty("User-Agent", "mindapp/1.20");
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                throw new Exception("السيرفر رجّع " + code + " للملف " + fileName(model, i));
            }
            // getContentLengthLong returns -1 when the server sends no length, and that -1 is
            // passed to progress as the total.
            long total = con.getContentLengthLong();
            InputStream in = con.getInputStream();
            // FileOutputStream truncates any earlier .part file, so each attempt starts the file
            // from byte 0 and never resumes.
            OutputStream os = new FileOutputStream(part);
            byte[] b = new byte[65536];
            long cur = 0;
            int r;
            try {
                while ((r = in.read(b)) > 0) {
                    os.write(b, 0, r);
                    cur += r;
                    if (progress != null) progress.onStep(fileName(model, i), cur, total);
                }
            } finally {
                try { os.close(); } catch (Exception ignored) { }
                try { in.close(); } catch (Exception ignored) { }
            }
            // The same 2048-byte tolerance as missing. A 12,937,772-byte encoder arriving as
            // 12,000,000 bytes is deleted and reported with both counts.
            if (want > 0 && Math.abs(part.length() - want) > 2048) {
                long got = part.length();
                part.delete();
                throw new Exception("الملف ناقص (" + got + " من " + want + ")");
            }
            // The final name appears only after the size check, so missing never sees a
            // half-written file under it.
            if (!part.renameTo(out))
                throw new Exception("مش قادر أحفظ " + fileName(model, i));
        }
        // Checks the whole model again, including files skipped above. For SMALL this throws even
        // after a full download, because missing never reports SMALL complete.
        if (!ready(c, model)) throw new Exception("الموديل مش مكتمل بعد التنزيل");
    }

    public static boolean disabled(Context c) {
        // Any failure reads as "not disabled".
        try { return c.getSharedPreferences("asr", Context.MODE_PRIVATE).getBoolean("localDisabled", false); }
        catch (Throwable t) { return false; }
    }
    public static void disable(Context c, String why) { disable(c, why, false); }
    /**
     * Writes the flag, the reason (null becomes "") and the RAM marker, then releases the cached
     * recognizer so its memory is freed.
     */
    public static void disable(Context c, String why, boolean ram) {
        try { c.getSharedPreferences("asr", Context.MODE_PRIVATE).edit().putBoolean("localDisabled", true)
                .putString("localDisabledWhy", why == null ? "" : why)
                .putBoolean("localDisabledRam", ram).apply(); } catch (Throwable t) { }
        release();
    }
    /**
     * Tells whether the last disable came from a RAM shortage; any preferences failure reads as
     * false.
     */
    public static boolean disabledRam(Context c) {
        try { return c.getSharedPreferences("asr", Context.MODE_PRIVATE).getBoolean("localDisabledRam", false); } catch (Throwable t) { return false; }
    }
    /**
     * Clears the flag and reason but leaves localDisabledRam as it is; that marker is read only
     * while the flag is set, and every disable overwrites it.
     */
    public static void enable(Context c) {
        try { c.getSharedPreferences("asr", Context.MODE_PRIVATE).edit().putBoolean("localDisabled", false).remove("localDisabledWhy").apply(); } catch (Throwable t) { }
    }
    /**
     * For a RAM-based disable the stored reason is ignored and a live warning is computed instead.
     * That call can re-enable the engine as a side effect and then yields "".
     */
    public static String disabledWhy(Context c) {
        try {
            if (!disabled(c)) return "";
            if (disabledRam(c)) {
                String w = liveWarning(c);
                if (w == null) return "";
                return w;
            }
            return c.getSharedPreferences("asr", Context.MODE_PRIVATE).getString("localDisabledWhy", "");
        } catch (Throwable t) { return ""; }
    }
    /**
     * Defaults to TINY when no model was chosen or preferences fail.
     */
    public static String selModel(Context c) {
        try { return c.getSharedPreferences("asr", Context.MODE_PRIVATE).getString("model", TINY); } catch (Throwable t) { return TINY; }
    }
    /**
     * Returns null when no model is chosen or its files are incomplete, so memory is judged only
     * for a usable model.
     */
    public static String liveWarning(Context c) {
        try {
            String m = selModel(c);
            if (m == null || m.length() == 0) return null;
            if (missing(c, m) != null) return null;
            String w = ramCheck(c, m);
            if (w != null) {
                return w;
            }
            // Memory is sufficient again: lift a RAM-based disable
            if (disabled(c) && disabledRam(c)) enable(c);
            return null;
        } catch (Throwable t) { return null; }
    }

    // Flags empty output and output where a word or a 2-3 word group repeats more than 3 times in a row
    public static boolean gibberish(String t) {
        // Null and blank input both count as gibberish, so an empty transcript is rejected.
        if (t == null) return true;
        String[] w = t.trim().split("\\s+");
        // "".trim().split gives a single empty element, which this second test catches.
        if (w.length == 0 || (w.length == 1 && w[0].length() == 0)) return true;
        int run = 1, maxRun = 1;
        // Longest run of one repeated word: "a a a a" reaches 4 and is flagged, while "a a a"
        // stops at 3 and passes.
        for (int i = 1; i < w.length; i++) {
            if (w[i].equals(w[i - 1])) { run++; if (run > maxRun) maxRun = run; } else run = 1;
        }
        if (maxRun > 3) return true;
        for (int n = 2; n <= 3; n++) {
            int r = 1, mr = 1;
            // Groups are compared only at offsets that are multiples of n from the start. For "x y
            // x y x y x y" with n=2, the run reaches 4 and is flagged.
            for (int i = n; i + n <= w.length; i += n) {
                boolean same = true;
                for (int k = 0; k < n; k++) if (!w[i + k].equals(w[i - n + k])) { same = false; break; }
                if (same) { r++; if (r > mr) mr = r; } else r = 1;
            }
            if (mr > 3) return true;
        }
        return false;
    }

    /**
     * Reports the Java heap in MiB (used vs. max), not system RAM.
     */
    public static String memInfo() {
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long max = rt.maxMemory() / (1024 * 1024);
        return "رام التطبيق: " + used + " ميجا من " + max + " ميجا";
    }

    /**
     * Returns a warning string when the system is in low-memory state or free RAM is below the
     * model's need, otherwise null.
     */
    public static String ramCheck(Context c, String model) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            long availMb = mi.availMem / (1024 * 1024);
            // Rough needs in MiB: 900 for AR, 1200 for BASE or SMALL, 800 for any other name, TINY
            // included.
            long need = AR.equals(model) ? 900 : (BASE.equals(model) || SMALL.equals(model)) ? 1200 : 800;
            if (mi.lowMemory || availMb < need)
                return "رام النظام المتاحة " + availMb + " ميجا، والموديل " + model + " محتاج حوالي " + need + " ميجا. جرّب tiny أو المحرّك السحابي.";
        } catch (Throwable t) { }
        return null;
    }

    /**
     * One core gives 1 thread; every other count gives 2, so the recognizer never uses more than 2
     * threads.
     */
    public static int threads() {
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores <= 4) return Math.max(1, Math.min(2, cores));
        return 2;
    }

    /**
     * Joins the device's supported ABIs for log and error messages.
     */
    public static String libInfo() {
        StringBuilder abis = new StringBuilder();
        for (String a : Build.SUPPORTED_ABIS) {
            if (abis.length() > 0) abis.append(",");
            abis.append(a);
        }
        return "abi " + abis + " — مكتبات sherpa-onnx-jni/c-api/cxx-api + onnxruntime";
    }

    /**
     * Returns null on success and the error text on failure instead of throwing; transcribe turns
     * that text into an exception. Loading an already loaded library again is a no-op.
     */
    public static String loadLibs(Context c) {
        try {
            System.loadLibrary("sherpa-onnx-jni");
            Ulog.add(c, "المكتبة الأصلية اتحمّلت (" + libInfo() + ")");
            return null;
        } catch (Throwable t) {
            String msg = "تحميل المكتبة الأصلية فشل: " + t.getClass().getSimpleName() + " — " + t.getMessage() + " (" + libInfo() + ")";
            Ulog.add(c, msg);
            Crash.step(c, msg);
            return msg;
        }
    }

    /**
     * Clears the cache even if the native release throws, so the next instance call builds a fresh
     * recognizer.
     */
    public static void release() {
        synchronized (LOCK) {
            try { OfflineRecognizer r = cached; if (r != null) r.release(); } catch (Throwable t) { }
            cached = null;
            cachedModel = "";
        }
    }

    /**
     * Keeps at most one recognizer; asking for a different model frees the old one before the new
     * one is built.
     */
    public static OfflineRecognizer instance(Context c, String model) throws Exception {
        synchronized (LOCK) {
            if (cached == null || !model.equals(cachedModel)) {
                // release takes LOCK again inside this block, which works because Java monitors
                // are reentrant.
                release();
                // If create throws, the cache stays empty after release, and the next call retries
                // the build.
                cached = create(c, model);
                cachedModel = model;
            }
            return cached;
        }
    }

    /**
     * Refuses to build unless ready passes, then fills the config with absolute file paths.
     */
    public static OfflineRecognizer create(Context c, String model) throws Exception {
        if (!ready(c, model)) throw new Exception("الموديل " + model + " مش متحمّل");
        File d = dir(c, model);
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        OfflineModelConfig modelConfig = config.getModelConfig();
        // AR is a NeMo CTC model with a single file; every other name is set up as a Whisper
        // encoder/decoder pair forced to Arabic transcription.
        if (AR.equals(model)) {
            modelConfig.getNemo().setModel(new File(d, "model.onnx").getAbsolutePath());
            modelConfig.setTokens(new File(d, "tokens.txt").getAbsolutePath());
            modelConfig.setModelType("nemo_ctc");
        } else {
            modelConfig.getWhisper().setEncoder(new File(d, "encoder.onnx").getAbsolutePath());
            modelConfig.getWhisper().setDecoder(new File(d, "decoder.onnx").getAbsolutePath());
            modelConfig.getWhisper().setLanguage("ar");
            modelConfig.getWhisper().setTask("transcribe");
            modelConfig.getWhisper().setTailPaddings(1000);
            modelConfig.setTokens(new File(d, "tokens.txt").getAbsolutePath());
            modelConfig.setModelType("whisper");
        }
        modelConfig.setNumThreads(threads());
        modelConfig.setProvider("cpu");
        modelConfig.setDebug(false);
        FeatureConfig fc = config.getFeatConfig();
        // 16 kHz input with 80-dim features, matching the 16000 rate transcribe passes with each
        // chunk.
        fc.setSampleRate(16000);
        fc.setFeatureDim(80);

        StringBuilder diag = new StringBuilder();
        for (int i = 0; i < count(model); i++) {
            File f = new File(d, fileName(model, i));
            diag.append("\n  ").append(f.getAbsolutePath()).append(" = ").append(f.length()).append(" بايت");
        }
        Ulog.add(c, "المحرّك: بناء المحرك — موديل " + model + " في " + d.getAbsolutePath()
                + "، خيوط " + threads() + "، " + libInfo() + diag);
        Crash.step(c, "المحرّك المحلي: بناء المحرك " + model + " (ملفات " + downloadedBytes(c, model) + " بايت)");
        // lastLoadMs measures only the native constructor, not config setup or logging.
        long t0 = System.currentTimeMillis();
        try {
            // A null AssetManager makes sherpa-onnx load the models from absolute paths
            OfflineRecognizer rec = new OfflineRecognizer(null, config);
            lastLoadMs = System.currentTimeMillis() - t0;
            Ulog.add(c, "المحرّك: اتبنى في " + lastLoadMs + " مللي (مسارات مطلقة، من غير assets)");
            return rec;
        } catch (Throwable t) {
            String msg = "بناء المحرك فشل بعد " + (System.currentTimeMillis() - t0) + " مللي: "
                    + t.getClass().getSimpleName() + " — " + t.getMessage() + " (" + libInfo() + ")";
            Ulog.add(c, msg);
            Crash.step(c, msg);
            throw new Exception(msg);
        }
    }

    /**
     * Order matters: cheap checks (RAM, length, loudness) run before the native library and model
     * are loaded, so silent or too-short clips never build a recognizer.
     */
    public static String transcribe(Context c, String model, File wav, Progress progress) throws Exception {
        String warn = ramCheck(c, model);
        if (warn != null) {
            // A RAM shortage disables local recognition with the RAM marker, which lets
            // liveWarning re-enable it once memory recovers.
            disable(c, warn, true);
            throw new Exception(warn);
        }
        long fileLen = (wav != null && wav.exists()) ? wav.length() : 0;
        Crash.step(c, "المحرّك المحلي: قراءة " + fileLen + " بايت، 16000 هرتز، قناة واحدة، موديل " + model);
        Ulog.add(c, "قبل المحلي: ملف " + fileLen + " بايت، 16000 هرتز، mono 16-bit، موديل " + model
                + "، خيوط " + threads() + "، " + memInfo());
        float[] samples = Wav.read(wav, 16000);
        Ulog.add(c, "المحلي: " + samples.length + " عينة (" + (samples.length / 16000) + "ث) — بنبدأ التحويل");
        if (progress != null) progress.onStep("قراءة الصوت", samples.length, samples.length);
        // 1600 samples is 0.1 s at 16 kHz; anything shorter is rejected.
        if (samples.length < 1600) throw new Exception("التسجيل قصير جدًا (" + samples.length + " عينة)");
        // Speech gate: overall RMS and share of 20 ms frames above the voice threshold
        double sq = 0;
        for (int i = 0; i < samples.length; i++) sq += (double) samples[i] * samples[i];
        double rms = Math.sqrt(sq / Math.max(1, samples.length));
        int frames = 0, voiced = 0;
        // 320 samples is 20 ms at 16 kHz, and trailing samples that do not fill a frame are
        // skipped; a 3 s clip (48,000 samples) gives 150 frames.
        for (int s0 = 0; s0 + 320 <= samples.length; s0 += 320) {
            double e = 0;
            for (int k = 0; k < 320; k++) { float v = samples[s0 + k]; e += (double) v * v; }
            double fr = Math.sqrt(e / 320);
            frames++;
            if (fr > 0.012) voiced++;
        }
        double vadRatio = frames > 0 ? (double) voiced / frames : 0;
        Ulog.add(c, "بوابة الكلام: rms " + Math.round(rms * 1000) + "‰، إطارات فيها صوت " + voiced + "/" + frames
                + " (" + Math.round(vadRatio * 100) + "٪)");
        // Both tests must pass: overall RMS of at least 0.006, and at least 8% voiced frames,
        // which for 150 frames means 12 or more.
        if (rms < 0.006 || vadRatio < 0.08) throw new Exception("مسجلش كلام واضح — قرّب من المايك واتكلم");
        String loadErr = loadLibs(c);
        if (loadErr != null) throw new Exception(loadErr);
        if (progress != null) progress.onStep("تحميل الموديل", 0, samples.length);
        Crash.step(c, "المحرّك المحلي: بناء المحرك " + model);
        // Crash.step and Crash.ok bracket the recognizer build, and Crash.ok runs only if instance
        // returned.
        OfflineRecognizer rec = instance(c, model);
        Crash.ok(c);

        // Decode in 12-second chunks
        int chunk = 16000 * 12;
        StringBuilder all = new StringBuilder();
        // A 30 s clip (480,000 samples) is decoded as 192,000 + 192,000 + 96,000 samples, logged
        // as chunks at 0, 12 and 24 s.
        for (int off = 0; off < samples.length; ) {
            int len = Math.min(chunk, samples.length - off);
            float[] part = new float[len];
            System.arraycopy(samples, off, part, 0, len);
            int sec = off / 16000;
            Crash.step(c, "المحرّك المحلي: تحويل مقطع " + sec + "ث");
            Ulog.add(c, "المحرّك المحلي قبل المقطع " + sec + "ث — " + memInfo());
            if (progress != null) progress.onStep("تحويل مقطع " + sec + "ث", off, samples.length);
            // Each chunk gets its own stream, released in the finally block even when a step
            // throws.
            OfflineStream st = rec.createStream();
            // An option the recognizer rejects is ignored, and decoding goes on without it.
            try { st.setOption("max_tokens_per_second", "10"); } catch (Throwable ignore) { }
            try {
                try {
                    st.acceptWaveform(part, 16000);
                } catch (Throwable t) {
                    String msg = "acceptWaveform فشل: " + t.getClass().getSimpleName() + " — " + t.getMessage();
                    Ulog.add(c, msg);
                    throw new Exception(msg);
                }
                try {
                    rec.decode(st);
                } catch (Throwable t) {
                    String msg = "decode فشل: " + t.getClass().getSimpleName() + " — " + t.getMessage();
                    Ulog.add(c, msg);
                    throw new Exception(msg);
                }
                String text;
                try {
                    text = rec.getResult(st).getText();
                } catch (Throwable t) {
                    String msg = "getResult فشل: " + t.getClass().getSimpleName() + " — " + t.getMessage();
                    Ulog.add(c, msg);
                    throw new Exception(msg);
                }
                // Empty chunk results are dropped, so no double spaces appear between the joined
                // texts.
                if (text != null && text.trim().length() > 0) {
                    if (all.length() > 0) all.append(' ');
                    all.append(text.trim());
                }
            } finally {
                try { st.release(); } catch (Throwable ignore) { }
                Crash.ok(c);
            }
            off += len;
            if (progress != null) progress.onStep("تحويل", off, samples.length);
        }
        String result = all.toString().trim();
        // The filter runs on the joined text, so a phrase repeated across chunk boundaries can
        // still trip it.
        if (gibberish(result)) {
            Ulog.add(c, "المحلي طلع نص هلس (" + result.length() + " حرف) — بنعتبره مسجلش كلام مفهوم");
            throw new Exception("مسجلش كلام مفهوم — جرّب تتكلم أوضح");
        }
        return result;
    }

    /**
     * stage is a label (a file name or step text), and done/total are bytes or samples; total may
     * be -1 while downloading.
     */
    public interface Progress { void onStep(String stage, long done, long total); }
}
