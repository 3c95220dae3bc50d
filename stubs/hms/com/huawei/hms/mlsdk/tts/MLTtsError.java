// Stand-in for HUAWEI ML Kit text to speech (not served by any registry here): a failed request.
package com.huawei.hms.mlsdk.tts;

public class MLTtsError {
    private final String errorMsg;

    public MLTtsError(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
