/*
 * Declares the two form-encoded POST calls to the device setup endpoint. install sends only the
 * device type, and update also sends the platform ID saved earlier.
 */
package jp.co.callevia.ss_nurse.API;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthRequest {
    @POST("/api/sp_init.php")
    @FormUrlEncoded
    Call<ResponseBody> install(
            @Field("devicetype") String deviceType
    );

    @POST("/api/sp_init.php")
    @FormUrlEncoded
    Call<ResponseBody> update(
            @Field("devicetype") String deviceType,
            @Field("platform_id") String platformID
    );
}
