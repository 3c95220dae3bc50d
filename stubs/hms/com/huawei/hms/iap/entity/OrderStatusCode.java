// Stand-in for HUAWEI In-App Purchases (not served by any registry here): result codes.
package com.huawei.hms.iap.entity;

public class OrderStatusCode {
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_PRODUCT_NOT_FOUND = 60002;
}
