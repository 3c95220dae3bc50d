// Stand-in for HUAWEI Ads Kit (not served by any registry here): the callbacks of an ad view.
package com.huawei.hms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailed(int errorCode) {
    }
}
