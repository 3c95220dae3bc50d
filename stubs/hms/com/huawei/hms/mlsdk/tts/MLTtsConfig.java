// Stand-in for HUAWEI ML Kit text to speech (not served by any registry here): the voice settings.
package com.huawei.hms.mlsdk.tts;

public class MLTtsConfig {
    public MLTtsConfig setLanguage(String language) {
        return this;
    }

    public MLTtsConfig setPerson(String person) {
        return this;
    }

    public MLTtsConfig setSpeed(float speed) {
        return this;
    }

    public MLTtsConfig setVolume(float volume) {
        return this;
    }
}
