// Stand-in for HUAWEI Ads Kit (not served by any registry here): the banner sizes the app asks for.
package com.huawei.hms.ads;

public class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_360_57 = new BannerAdSize();
    public static final BannerAdSize BANNER_SIZE_300_250 = new BannerAdSize();
}
