// Stand-in for the billing library's response status (the library is not served anywhere).
package com.unicorn.billing;

public enum d {
    RESPONSE_STATUS_NG(1);

    private final int code;

    d(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
