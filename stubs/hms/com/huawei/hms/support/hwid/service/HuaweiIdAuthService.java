// Stand-in for HUAWEI Account Kit (not served by any registry here): starts the sign-in screen
// and signs out.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;

public class HuaweiIdAuthService {
    public Intent getSignInIntent() {
        return new Intent(HuaweiIdAuthManager.ACTION_SIGN_IN).setPackage(HuaweiIdAuthManager.HMS_CORE_PACKAGE);
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
