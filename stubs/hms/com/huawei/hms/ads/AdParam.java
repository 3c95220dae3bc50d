// Stand-in for HUAWEI Ads Kit (not served by any registry here): an ad request.
package com.huawei.hms.ads;

public class AdParam {
    /** The error code of a request that no ad answers. */
    public static final int ErrorCode_NO_AD = 3;

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
