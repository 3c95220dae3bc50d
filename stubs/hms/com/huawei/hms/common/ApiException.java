// Stand-in for HUAWEI Mobile Services (not served by any registry here): a failed call.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
