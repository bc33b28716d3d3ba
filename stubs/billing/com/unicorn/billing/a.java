// Stand-in for the billing library's store connection (the library is not served anywhere). It keeps
// the purchases that are paid and not yet consumed, and answers later on the main looper, as the
// store would.
package com.unicorn.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class a {
    /** Purchases paid and not consumed: the store refuses a new purchase while one is here. */
    public static final List<o> owned = new ArrayList<>();

    static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Queries the owned purchases. */
    public void a(final i listener) {
        final List<o> purchases = new ArrayList<>(owned);
        later(new Runnable() {
            @Override
            public void run() {
                listener.a(purchases);
            }
        });
    }

    /** Consumes a purchase. */
    public void a(final Purchase purchase, final a_2 listener) {
        final boolean consumed = owned.remove(purchase);
        later(new Runnable() {
            @Override
            public void run() {
                if (consumed) {
                    listener.a((o) purchase);
                } else {
                    listener.a(new c(d.RESPONSE_STATUS_NG, "not owned", 8));
                }
            }
        });
    }
}
