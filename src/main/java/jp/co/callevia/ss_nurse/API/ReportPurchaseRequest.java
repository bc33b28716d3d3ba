/*
 * Declares the form-encoded POST that reports a purchase. It sends the device type, the session
 * token, the encoded receipt and its signature.
 */
package jp.co.callevia.ss_nurse.API;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ReportPurchaseRequest {
    @POST("/api/sp_payment_android.php")
    @FormUrlEncoded
    Call<ResponseBody> post(
        @Field("devicetype") String deviceType,
        @Field("token") String token,
        @Field("receipt") String receipt,
        @Field("signature") String signature
    );
}
