package jp.co.callevia.ss_nurse.JSON;

import com.google.gson.annotations.SerializedName;

public class EventCallbackParameter {

    public static final String key1 = "user_id";
    public static final String key2 = "created";
    public static final String key3 = "platform_id";
    public static final String key4 = "product_id";

    @SerializedName("user_id")
    public String userID;

    @SerializedName("date")
    public String dateStr;

    /**
     * Without SerializedName, Gson matches the field names themselves, not key3 or key4; if those
     * keys are missing, the fields keep "".
     */
    public String platformID = "";

    public String productID = "";
}
