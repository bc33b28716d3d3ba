// Stand-in for the billing library's error result (the library is not served anywhere).
package com.unicorn.billing;

public class c {
    /** The status. */
    public final d a;
    /** The message. */
    public final String b;
    /** The store's error code. */
    public final int c;

    c(d a, String b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public int a() {
        return c;
    }
}
