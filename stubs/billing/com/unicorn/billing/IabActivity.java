// Stand-in for the billing library's activity (the library is not served anywhere). Its store
// answers unpaid: a purchase is cancelled, unless a test's own call sets paid.
package com.unicorn.billing;

import android.app.Activity;

public abstract class IabActivity extends Activity {
    /** Whether the store's screen ends in payment; only a test's own call sets it. */
    public static boolean paid = false;

    protected a a = new a();

    protected void a(final String productId, n type, final String payload) {
        a.later(new Runnable() {
            @Override
            public void run() {
                if (productId == null) {
                    b(new c(d.RESPONSE_STATUS_NG, "no product id", 4));
                } else if (!a.owned.isEmpty()) {
                    a(new c(d.RESPONSE_STATUS_NG, "item already owned", t.ITEM_ALREADY_OWNED.getCode()));
                } else if (!paid) {
                    a();
                } else {
                    o purchase = new o(productId, payload);
                    a.owned.add(purchase);
                    a(purchase);
                }
            }
        });
    }

    /** The purchase failed. */
    protected abstract void a(c c);

    /** The purchase was cancelled. */
    protected abstract void a();

    /** The purchase could not start. */
    protected abstract void b(c c);

    /** The purchase was paid. */
    protected abstract void a(o purchase);
}
