/*
 * Answers whether HUAWEI Mobile Services or Google Play services can be used on the device. A null
 * context gives false without asking either library, and any result other than SUCCESS also counts
 * as unavailable.
 */
package com.talvebex.thaifastdictionary;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

/**
 * Tells which mobile services the device has: HUAWEI's (HMS) or Google's (GMS).
 */
public class HmsGmsUtil {

    public static boolean isHmsAvailable(Context context) {
        return context != null && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
                == com.huawei.hms.api.ConnectionResult.SUCCESS;
    }

    public static boolean isGmsAvailable(Context context) {
        return context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}
