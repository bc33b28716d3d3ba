// Stand-in for the billing library's store error codes (the library is not served anywhere).
package com.unicorn.billing;

public enum t {
    ITEM_ALREADY_OWNED(7);

    private final int code;

    t(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
