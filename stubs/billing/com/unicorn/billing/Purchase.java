// Stand-in for the billing library's purchase (the library is not served anywhere).
package com.unicorn.billing;

public class Purchase {
    /** The purchase as the store's JSON. */
    public String originalJson;
    public String signature;
}
