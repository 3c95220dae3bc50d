// Stand-in for HUAWEI's hmf tasks library (not served by any registry here).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
