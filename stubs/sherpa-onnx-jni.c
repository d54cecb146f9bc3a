/* Stand-in for the sherpa-onnx native library: empty, so that System.loadLibrary("sherpa-onnx-jni") succeeds off a device. */
