// Stand-in for HUAWEI's hmf tasks library (not served by any registry here).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
