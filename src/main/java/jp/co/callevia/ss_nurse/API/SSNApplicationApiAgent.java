/*
 * Runs the app's server exchange from the Application object. configure asks a fixed host for a
 * domain, initialize registers or refreshes the device on that domain, and reportPurchase sends a
 * billing receipt there. onCreate loads any saved platform ID and publishes the instance that
 * getInstance hands out, binding it to the calling activity. Each request builds its own Retrofit
 * client and answers asynchronously through targetActivity, with a success method, a maintenance
 * screen or an error dialog. configure must succeed first, because the other calls read the domain
 * it sets, and reportPurchase uses the token that initialize passes to the activity.
 */
package jp.co.callevia.ss_nurse.API;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.gson.Gson;
import com.unicorn.billing.Purchase;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import jp.co.callevia.ss_nurse.JSON.EventCallbackParameter;
import jp.co.siliconstudio.jetnurse.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressLint("Registered")
public class SSNApplicationApiAgent extends Application {
    /**
     * Set only in onCreate, so getInstance needs the Application to have been created first;
     * before that this is null.
     */
    static private SSNApplicationApiAgent sharedAPIAgent;
    /**
     * Null means the device has no ID yet, and initialize then sends install instead of update; it
     * is filled from preferences in onCreate or from an initialize reply.
     */
    private String platformID = null;
    /**
     * Callbacks read this field when a response arrives, not when the request starts, so replies
     * go to whichever activity called getInstance last.
     */
    private SSNActivityInterface targetActivity = null;

    /**
     * Names the preferences file that keeps the platform ID: the default domain, which onCreate
     * knows before configure runs.
     */
    static private final String PREFERENCES_NAME = "app-server.example";

    /**
     * Host for initialize and reportPurchase. configure replaces it with the server's domain, so
     * those calls only reach that host after configure succeeds.
     */
    public String domain = "app-server.example";

    // static function
    public static SSNApplicationApiAgent getInstance(SSNActivityInterface targetActivity) {
        // Rebinds the shared agent on every call, so a second activity that calls this also takes
        // over the callbacks of requests still in flight.
        sharedAPIAgent.setTargetActivity(targetActivity);
        return sharedAPIAgent;
    }

    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }

    /**
     * Falls back to "0.0" when the package lookup fails; the value goes to configure and into the
     * Version cookie.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "0.0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns true only for a header entry named exactly "maintenance" whose first value is "1".
     * It then shows the maintenance screen itself, and callers return without any success call or
     * error dialog.
     */
    private boolean resolveMaintenance(Map<String, List<String>> headerMap) {
        boolean isMaintenance = false;
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (key.equals("maintenance") && values.get(0).equals("1")) {
                isMaintenance = true;
                break;
            }
        }
        if (isMaintenance) {
            this.targetActivity.showMaintenance();
        }
        return isMaintenance;
    }

    private void setTargetActivity(SSNActivityInterface target) {
        this.targetActivity = target;
    }

    // public function
    public void configure() {
        // Uses a fixed base URL rather than domain, because this is the call that learns the
        // domain.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(SSNApplicationApiAgent.getOkHttpClient())
                .build();

        ConfigureRequest request = retrofit.create(ConfigureRequest.class);

        Call<ResponseBody> call = request.post("2", getVersionName(this));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String alertMessage = "";
                // Any status other than 200 skips to the error dialog with an empty detail
                // message.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    try {
                        boolean isMaintenance = resolveMaintenance(response.headers().toMultimap());
                        if (isMaintenance) {
                            return;
                        }

                        ResponseBody body = response.body();
                        assert body != null;
                        String json = body.string();
                        ConfigureResult result = new Gson().fromJson(json, ConfigureResult.class);
                        if (result.domain != null) {
                            // The domain is stored before successConfigure, so anything that
                            // callback starts already targets the new host.
                            domain = result.domain;
                            targetActivity.successConfigure();

                            return;
                        } else {
                            // A reply without a domain shows the retry dialog with no detail text.
                            alertMessage = "";
                        }
                    } catch (Exception e) {
                        // Catches parse failures too: Gson returns null for an empty body, so
                        // reading result.domain throws, and that exception's message ends up in
                        // the dialog.
                        alertMessage = "エラーコード：-1\nエラー：" + e.getMessage();
                    }
                }
                showConfigureError(alertMessage);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showConfigureError("エラーコード：-1\nエラー：" + t.getMessage());
            }
        });
    }

    public String getPlatformID() {
        return platformID;
    }

    public void initialize() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://" + domain)
                .addConverterFactory(GsonConverterFactory.create())
                .client(SSNApplicationApiAgent.getOkHttpClient())
                .build();

        AuthRequest request = retrofit.create(AuthRequest.class);

        // One callback serves both the install and the update request, so both replies are handled
        // the same way.
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String alertMessage = "";
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    try {
                        boolean isMaintenance = resolveMaintenance(response.headers().toMultimap());
                        if (isMaintenance) {
                            return;
                        }

                        ResponseBody body = response.body();
                        assert body != null;
                        String json = body.string();
                        AuthResult result = new Gson().fromJson(json, AuthResult.class);
                        // Without a platform ID the cookies, token and preference are all left
                        // unchanged, yet successInitialize is still called below.
                        if (result.platformID != null) {
                            Log.d("platformID=", result.platformID);

                            // The cookies are set under the current domain, so web content loaded
                            // from that host carries the device type, token and version.
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setCookie(domain, "Devicetype=2");
                            cookieManager.setCookie(domain, "Ssntoken=" + result.token);
                            cookieManager.setCookie(domain, "Version=" + getVersionName(SSNApplicationApiAgent.this));
                            // reportPurchase later reads the token back through getLatestToken, so
                            // a purchase sends whichever token the activity holds at that point.
                            targetActivity.setLatestToken(result.token);

                            // Saves to the same preferences file that onCreate reads, so a later
                            // launch goes straight to update with this ID.
                            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
                            editor.putString("platformID", result.platformID);
                            editor.apply();
                            platformID = result.platformID;
                        }
                        targetActivity.successInitialize();

                        return;
                    } catch (Exception e) {
                        alertMessage = "エラーコード：-1\nエラー：" + e.getMessage();
                    }
                } else {
                    // For example, a 503 response gives a message with code 503 and the HTTP
                    // reason phrase.
                    alertMessage = "エラーコード：" + response.code() + "\nエラー：" + response.message();
                }

                showInitializeError(alertMessage);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                showInitializeError("エラーコード：-1\nエラー：" + t.getMessage());
            }
        };

        // A null ID means first use, so the device is registered; otherwise the stored ID is sent
        // for a refresh.
        if (platformID == null) {
            Call<ResponseBody> call = request.install("2");
            call.enqueue(callback);
        } else {
            Call<ResponseBody> call = request.update("2", platformID);
            call.enqueue(callback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started once here, so that the events the activity tracks are sent.
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX));

        // Runs before configure; initialize saves to the same file whatever domain configure gives.
        String savedPlatformID = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString("platformID", null);
        if (savedPlatformID != null) {
            platformID = savedPlatformID;
        }

        // Published last, so getInstance only returns an agent whose saved platform ID has already
        // been loaded.
        sharedAPIAgent = this;
    }

    public void reportPurchase(Purchase purchase, final boolean isRestore) {
        // Turns the loading state on before the request. Nothing in this method turns it off,
        // which is left to the activity's callbacks.
        targetActivity.loading(true);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://" + domain)
                .addConverterFactory(GsonConverterFactory.create())
                .client(SSNApplicationApiAgent.getOkHttpClient())
                .build();

        ReportPurchaseRequest request = retrofit.create(ReportPurchaseRequest.class);

        // The purchase JSON is UTF-8 encoded and Base64 encoded with NO_WRAP, so it goes as a
        // single unbroken form value with no line breaks. The signature is sent unchanged.
        Call<ResponseBody> call = request.post(
                "2",
                targetActivity.getLatestToken(),
                Base64.encodeToString(purchase.originalJson.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP),
                purchase.signature
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String alertMessage = "";
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    try {
                        boolean isMaintenance = resolveMaintenance(response.headers().toMultimap());
                        if (isMaintenance) {
                            return;
                        }

                        ResponseBody body = response.body();
                        assert body != null;
                        String json = body.string();
                        // The server's JSON reply is handed to the activity together with the
                        // original purchase and the restore flag.
                        EventCallbackParameter eventParameter = new Gson().fromJson(json, EventCallbackParameter.class);
                        targetActivity.successReportPurchase(eventParameter, purchase, isRestore);

                        return;
                    } catch (Exception e) {
                        alertMessage = "エラーコード：-1\nエラー：" + e.getMessage();
                    }
                } else {
                    alertMessage = "エラーコード：" + response.code() + "\nエラー：" + response.message();
                }

                showReportPurchaseError(alertMessage);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showReportPurchaseError("エラーコード：-1\nエラー：" + t.getMessage());
            }
        });
    }

    /**
     * The retry button runs configure again, so the user can keep retrying until a domain arrives
     * or maintenance is shown.
     */
    public void showConfigureError(String message) {
        targetActivity.showDialog("通信に失敗しました。", "再試行", "通信環境の良い場所で再度お試しください。\n\n" + message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                configure();
            }
        });
    }

    /**
     * The OK button's listener does nothing, so initialize is not run again from this dialog.
     */
    public void showInitializeError(String message) {
        targetActivity.showDialog("認証に失敗しました。", "OK", "通信環境の良い場所で再度お試しください。\n\n" + message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * The retry button calls initialize, not reportPurchase, so the purchase is not sent again
     * from here.
     */
    public void showReportPurchaseError(String message) {
        targetActivity.showDialog("購入が正常に完了できませんでした。", "再試行", "アプリを再起動して再度お試しください。\n\n" + message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initialize();
            }
        });
    }

    /**
     * The callbacks an activity must provide. The agent calls them from its response handlers and
     * also reads the session token back through getLatestToken.
     */
    public interface SSNActivityInterface {
        void loading(boolean disable);
        void successConfigure();
        void successInitialize();
        void successReportPurchase(EventCallbackParameter eventParameter, Purchase purchase, boolean isRestore);

        void setLatestToken(String token);
        String getLatestToken();

        void showMaintenance();
        void showDialog(String title, String button, String message, DialogInterface.OnClickListener listener);
    }
}
