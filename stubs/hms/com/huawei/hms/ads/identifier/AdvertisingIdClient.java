// Stand-in for HUAWEI's OAID library (not served by any registry here). HMS Core gives the device
// one open anonymous device identifier; here it is made on first request and kept in the app's
// storage.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences store = context.getSharedPreferences("hms_oaid", Context.MODE_PRIVATE);
        String id = store.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("oaid", id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
