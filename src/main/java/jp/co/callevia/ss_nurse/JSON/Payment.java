/*
 * Gson reads the "product_id" key into productID, which stays null when the key is absent.
 */
package jp.co.callevia.ss_nurse.JSON;

import com.google.gson.annotations.SerializedName;

public class Payment {
    @SerializedName("product_id")
    public String productID;
}
