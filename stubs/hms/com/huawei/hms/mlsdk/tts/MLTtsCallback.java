// Stand-in for HUAWEI ML Kit text to speech (not served by any registry here).
package com.huawei.hms.mlsdk.tts;

import android.os.Bundle;

public interface MLTtsCallback {
    void onError(String taskId, MLTtsError err);

    void onWarn(String taskId, MLTtsWarn warn);

    void onRangeStart(String taskId, int start, int end);

    void onEvent(String taskId, int eventId, Bundle bundle);
}
