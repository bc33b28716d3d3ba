/*
 * Gson fills these fields from the "file", "vol" and "loop" keys; a missing key leaves null, 0 or
 * false.
 */
package jp.co.callevia.ss_nurse.JSON;

import com.google.gson.annotations.SerializedName;

public class Audio {
    @SerializedName("file")
    public String file;

    @SerializedName("vol")
    public int volume;

    @SerializedName("loop")
    public boolean loop;
}
