/*
 * Gson target for the configure reply; it reads only the domain.
 */
package jp.co.callevia.ss_nurse.API;

import com.google.gson.annotations.SerializedName;

class ConfigureResult {
    @SerializedName("domain")
    String domain;
}
