/*
 * Gson reads the "url" key into url, which stays null without that key.
 */
package jp.co.callevia.ss_nurse.JSON;

import com.google.gson.annotations.SerializedName;

public class OpenURL {
    @SerializedName("url")
    public String url;
}
