// Stand-in for HUAWEI In-App Purchases (not served by any registry here).
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
    public int getReturnCode() {
        return OrderStatusCode.ORDER_STATE_SUCCESS;
    }
}
