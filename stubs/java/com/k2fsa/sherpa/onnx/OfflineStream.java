// Stand-in for the sherpa-onnx speech engine (no served package runs it on a JVM): only what LocalAsr calls.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    long samples;
    boolean released;

    public void acceptWaveform(float[] s, int rate) {
        if (released) throw new IllegalStateException("stream released");
        samples += s.length;
    }
    public void setOption(String key, String value) { }
    public void release() { released = true; }
}
