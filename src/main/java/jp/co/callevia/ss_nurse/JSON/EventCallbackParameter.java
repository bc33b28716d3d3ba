package jp.co.callevia.ss_nurse.JSON;

import com.google.gson.annotations.SerializedName;

public class EventCallbackParameter {

    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_CREATED = "created";
    public static final String KEY_PLATFORM_ID = "platform_id";
    public static final String KEY_PRODUCT_ID = "product_id";

    @SerializedName("user_id")
    public String userID;

    @SerializedName("date")
    public String dateStr;

    /**
     * Without SerializedName, Gson matches the field names themselves, not KEY_PLATFORM_ID or
     * KEY_PRODUCT_ID; if those keys are missing, the fields keep "".
     */
    public String platformID = "";

    public String productID = "";
}
