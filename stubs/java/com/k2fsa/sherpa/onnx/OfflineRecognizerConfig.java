// Stand-in for the sherpa-onnx speech engine (no served package runs it on a JVM): only what LocalAsr calls.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    private final OfflineModelConfig modelConfig = new OfflineModelConfig();
    private final FeatureConfig featConfig = new FeatureConfig();
    public OfflineModelConfig getModelConfig() { return modelConfig; }
    public FeatureConfig getFeatConfig() { return featConfig; }
}
