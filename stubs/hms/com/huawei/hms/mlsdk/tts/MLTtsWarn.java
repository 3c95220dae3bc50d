// Stand-in for HUAWEI ML Kit text to speech (not served by any registry here): a warning.
package com.huawei.hms.mlsdk.tts;

public class MLTtsWarn {
}
