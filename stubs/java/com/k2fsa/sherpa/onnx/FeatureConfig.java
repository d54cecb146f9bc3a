// Stand-in for the sherpa-onnx speech engine (no served package runs it on a JVM): only what LocalAsr calls.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    private int sampleRate = 16000, featureDim = 80;
    public void setSampleRate(int v) { sampleRate = v; }
    public void setFeatureDim(int v) { featureDim = v; }
}
