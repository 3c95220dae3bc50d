// Stand-in for HUAWEI Push Kit (not served by any registry here). HMS Core issues each app on a
// device its own push token; here the token is made on first request and kept in the app's
// storage, so it stays the same until the app's data is cleared.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** Blocks like the real call: not for the main thread. */
    public String getToken(String appId, String scope) throws ApiException {
        SharedPreferences store = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
        String token = store.getString(appId + scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(appId + scope, token).commit();
        }
        return token;
    }
}
