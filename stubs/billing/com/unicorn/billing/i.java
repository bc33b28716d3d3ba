// Stand-in for the billing library's listener of owned purchases (the library is not served anywhere).
package com.unicorn.billing;

import java.util.List;

public interface i {
    void a(c c);

    void a(List<o> purchases);
}
