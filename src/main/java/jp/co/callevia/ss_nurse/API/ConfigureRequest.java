/*
 * Declares the form-encoded POST that sends the device type and app version name. The reply is
 * read to learn the server domain.
 */
package jp.co.callevia.ss_nurse.API;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ConfigureRequest {
    @POST("/api/sp_configure.php")
    @FormUrlEncoded
    Call<ResponseBody> post(
            @Field("devicetype") String deviceType,
            @Field("version") String version
    );
}
