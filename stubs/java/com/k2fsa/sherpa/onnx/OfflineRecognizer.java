// Stand-in for the sherpa-onnx speech engine (no served package runs it on a JVM): only what LocalAsr calls.
// It cannot hear: a run or test puts the words that the recording holds in HEARD.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class OfflineRecognizer {
    /** the words that the next recording holds */
    public static volatile String HEARD = "";

    public static class Result {
        private final String text;
        Result(String t) { text = t; }
        public String getText() { return text; }
    }

    private boolean released;

    /** Checks that the model files named by the config are there, as the engine does when it loads them. */
    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        OfflineModelConfig m = config.getModelConfig();
        if ("nemo_ctc".equals(m.modelType)) need(m.getNemo().model);
        else if ("whisper".equals(m.modelType)) { need(m.getWhisper().encoder); need(m.getWhisper().decoder); }
        else throw new IllegalArgumentException("unknown model type " + m.modelType);
        need(m.tokens);
    }

    private static void need(String path) {
        if (path == null || !new File(path).isFile()) throw new IllegalArgumentException("missing model file " + path);
    }

    public OfflineStream createStream() {
        if (released) throw new IllegalStateException("recognizer released");
        return new OfflineStream();
    }

    public void decode(OfflineStream s) {
        if (released || s.released) throw new IllegalStateException("released");
    }

    /** A stream that got no samples holds no words. */
    public Result getResult(OfflineStream s) { return new Result(s.samples == 0 ? "" : HEARD); }

    public void release() { released = true; }
}
