// Stand-in for HUAWEI Account Kit (not served by any registry here): the signed-in account.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String displayName;
    private final String idToken;
    private final String email;

    public AuthHuaweiId(String displayName, String idToken, String email) {
        this.displayName = displayName;
        this.idToken = idToken;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
