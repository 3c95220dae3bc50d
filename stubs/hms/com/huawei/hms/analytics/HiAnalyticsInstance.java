// Stand-in for HUAWEI Analytics Kit (not served by any registry here): records each event in
// memory and sends nothing.
package com.huawei.hms.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class HiAnalyticsInstance {
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public void setAutoCollectionEnabled(boolean enabled) {
    }

    public void setCurrentActivity(Activity activity, String screenName, String screenClassOverride) {
    }

    public void onEvent(String eventId, Bundle params) {
        events.add(new Pair<>(eventId, params));
    }

    /** The events recorded so far, oldest first. */
    public List<Pair<String, Bundle>> getRecordedEvents() {
        return events;
    }
}
