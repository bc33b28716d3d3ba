/*
 * Gson target for the device setup reply: the platform ID and token.
 */
package jp.co.callevia.ss_nurse.API;

import com.google.gson.annotations.SerializedName;

class AuthResult {
    @SerializedName("platform_id")
    String platformID;

    @SerializedName("token")
    String token;
}
