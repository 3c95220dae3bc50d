// Stand-in for HUAWEI Account Kit (not served by any registry here): what sign-in asks for.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams(false, false);

    final boolean idToken;
    final boolean email;

    HuaweiIdAuthParams(boolean idToken, boolean email) {
        this.idToken = idToken;
        this.email = email;
    }
}
