// Stand-in for the billing library's purchase as its calls hand it back (the library is not served
// anywhere). The stand-in store signs nothing: the signature is the SHA-256 digest of the JSON.
package com.unicorn.billing;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class o extends Purchase {
    /** The product id. */
    public final String b;

    public o(String productId, String payload) {
        b = productId;
        try {
            originalJson = new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", payload)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(Charset.forName("UTF-8")));
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
