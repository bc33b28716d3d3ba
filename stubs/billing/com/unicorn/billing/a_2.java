// Stand-in for the billing library's listener of a consumption (the library is not served anywhere).
package com.unicorn.billing;

public interface a_2 {
    void a(c c);

    void a(o purchase);
}
