// Stand-in for the billing library's product types (the library is not served anywhere).
package com.unicorn.billing;

public enum n {
    CONSUMABLE
}
