// Stand-in for the sherpa-onnx speech engine (no served package runs it on a JVM): only what LocalAsr calls.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    /** a CTC model in one file */
    public static class Nemo {
        String model = "";
        public void setModel(String v) { model = v; }
    }
    /** an encoder and a decoder */
    public static class Whisper {
        String encoder = "", decoder = "";
        public void setEncoder(String v) { encoder = v; }
        public void setDecoder(String v) { decoder = v; }
        public void setLanguage(String v) { }
        public void setTask(String v) { }
        public void setTailPaddings(int v) { }
    }

    private final Nemo nemo = new Nemo();
    private final Whisper whisper = new Whisper();
    String tokens = "", modelType = "";

    public Nemo getNemo() { return nemo; }
    public Whisper getWhisper() { return whisper; }
    public void setTokens(String v) { tokens = v; }
    public void setModelType(String v) { modelType = v; }
    public void setNumThreads(int v) { }
    public void setProvider(String v) { }
    public void setDebug(boolean v) { }
}
