// Stand-in for HUAWEI ML Kit text to speech (not served by any registry here): there is no
// speech engine on this device, so each request plays nothing and reports at once that playback
// stopped, as the real engine does when it finishes.
package com.huawei.hms.mlsdk.tts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MLTtsEngine {
    /** The event that tells that playback stopped. */
    public static final int EVENT_PLAY_STOP = 4;

    private MLTtsCallback callback;
    private int taskCount = 0;

    public MLTtsEngine(MLTtsConfig config) {
    }

    public void setTtsCallback(MLTtsCallback callback) {
        this.callback = callback;
    }

    /** Returns the task id of the request. */
    public String speak(String text, int mode) {
        final String taskId = "tts-" + (++taskCount);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("interrupted", false);
                    callback.onEvent(taskId, EVENT_PLAY_STOP, bundle);
                }
            }
        });
        return taskId;
    }

    public void shutdown() {
        callback = null;
    }
}
