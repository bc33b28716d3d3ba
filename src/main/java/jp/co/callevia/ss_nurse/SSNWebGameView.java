/*
 * A WebView that runs the web game and turns its JavaScript alerts into native calls. setupGame
 * installs a keyboard resize helper and a page client that reads the Ssntoken cookie after each
 * load, opens market links and offers a retry on network errors. It also installs a chrome client
 * that parses alerts of the form tag|json into GameListener calls. The view is then sized to the
 * largest 1280x720-shaped box that fits the display, centered and zoomed, with caching disabled,
 * and loads a URL fixed on the first call.
 */
package jp.co.callevia.ss_nurse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import jp.co.callevia.ss_nurse.API.SSNApplicationApiAgent;
import jp.co.callevia.ss_nurse.JSON.Audio;
import jp.co.callevia.ss_nurse.JSON.EventCallbackParameter;
import jp.co.callevia.ss_nurse.JSON.OpenURL;
import jp.co.callevia.ss_nurse.JSON.Payment;

public class SSNWebGameView extends WebView {

    /**
     * Adds the five messages the JavaScript side can send to the agent's activity interface;
     * openURL is handled inside the view instead.
     */
    public interface GameListener extends SSNApplicationApiAgent.SSNActivityInterface {

        // javascript側のメッセージを受け付ける
        void playBgm(Audio bgm);
        void trackInstallEvent(EventCallbackParameter parameter);
        void purchase(Payment payment);
        void stopBgm();
        void retryAuth();
    }

    // 一度保存したら、変化させないようにする
    private String url = null;
    /**
     * Set once a load finds the token cookie; it only gates a debug log.
     */
    private boolean pageLoaded = false;

    /**
     * 与えられたリスナーを割り当てる
     * @param listener
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void setupGame(final GameListener listener) {

        // The view's context must be an Activity, or this cast throws.
        Activity activity = (Activity) getContext();
        KeyboardLayoutHelper.OnKeyboardListener keyboardListener = new KeyboardLayoutHelper.OnKeyboardListener() {
            @Override
            public void onKeyboardChanged() {
                // When the keyboard is judged shown, the page scrolls to y 180.
                SSNWebGameView.this.scrollTo(0, 180);
            }
        };
        // Each setupGame call builds another helper, which stays reachable through the layout
        // listener it registers.
        new KeyboardLayoutHelper(activity, keyboardListener);

        // WebViewClient
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Loading is hidden and the view made visible after every page load, whether or
                // not a token is found.
                listener.loading(false);
                view.setVisibility(VISIBLE);
                String cookieStr = CookieManager.getInstance().getCookie(url);
                if (cookieStr != null && 0 < cookieStr.length()) {
                    // Cookies arrive as name=value pairs joined by ';', so every name after the
                    // first keeps a leading space.
                    String[] cookies = cookieStr.split(";");
                    for (String cookie : cookies) {
                        Log.d("", cookie);
                        // Split at the first '=' only, so a value with '=' (base64 padding) stays
                        // whole; a cookie without '=' has no value.
                        List<String> values = Arrays.asList(cookie.split("=", 2));
                        String key = values.get(0);
                        String val = 1 < values.size() ? values.get(1) : null;
                        Log.d("key", key);
                        Log.d("val", val);
                        // lastIndexOf works as a contains test, so the leading space does not
                        // matter: "a=1; Ssntoken=abc==" gives key " Ssntoken" and value "abc==".
                        // The first match with a value is stored and the loop stops.
                        if (-1 < key.lastIndexOf("Ssntoken") && null != val) {
                            listener.setLatestToken(val);
                            view.setVisibility(VISIBLE);
                            if (!pageLoaded) {
                                Log.d("firstLoaded", "true!");
                            }
                            pageLoaded = true;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // リダイレクト判定
                if (url.indexOf("market://details") == 0) {

                    view.stopLoading();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // HTTP通信失敗時進入
                if (errorCode < 0) {
                    // Only negative codes, the WebViewClient ERROR_ constants, show this dialog;
                    // its button reloads the current page.
                    listener.showDialog("通信に失敗しました。",
                            "再試行",
                            "通信環境の良い場所で再度お試しください。" +
                                    "\n\n" + "エラーコード：" + errorCode + "\nエラー：" +description,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // リトライ
                                    reload();
                                }
                            }
                    );
                }
            }
            // Any certificate error cancels the load; there is no proceed path.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 証明書エラー時は読み込みを中止する
                handler.cancel();
            }
        });

        // ChromeClient　JSのAlertを受け付ける
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // The alert is dismissed at once, so the page never waits on a native dialog; the
                // message is handled afterwards.
                result.cancel();

                // Dispatches only when a '|' appears after the first character. For example,
                // "playBGM|{...}" gives the tag playBGM and the JSON parameter, and a second '|'
                // cuts the parameter short.
                if (0 < message.indexOf("|")) {
                    List<String> values = Arrays.asList(message.split("\\|"));
                    String messageTag = values.get(0);
                    String messageParameter = values.get(1);
                    Gson gson = new Gson();
                    switch (messageTag){
                        case "trackInstallEvent":
                            EventCallbackParameter parameter = gson.fromJson(messageParameter, EventCallbackParameter.class);
                            listener.trackInstallEvent(parameter);
                            break;
                        case "playBGM":
                            Audio audio = gson.fromJson(messageParameter, Audio.class);
                            listener.playBgm(audio);
                            break;
                        case "stopBGM":
                            listener.stopBgm();
                            break;
                        case "purchase":
                            Payment payment = gson.fromJson(messageParameter, Payment.class);
                            listener.purchase(payment);
                            break;
                        case "retryAuth":
                            listener.retryAuth();
                            break;
                        case "openURL":
                        {
                            // The URL comes from the JSON and opens outside the WebView through
                            // ACTION_VIEW after the current load is stopped.
                            OpenURL openURL = gson.fromJson(messageParameter,
                                    OpenURL.class);
                            view.stopLoading();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(openURL.url));
                            getContext().startActivity(intent);
                        }
                        break;
                        default:
                            // Unknown tags show the whole raw message as a toast.
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            break;
                    }
                    // Returning true marks the alert as handled, so the WebView shows no default
                    // dialog.
                    return true;
                }
                // あくまで予備で標準のコンパチのため実装
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and up, page media may start without a user tap.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Javascriptを使用できるようにする
        getSettings().setJavaScriptEnabled(true);

        // ズーム機能は不要
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);

        Display contentsDisplay = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        contentsDisplay.getSize(size);
        float appWidth = size.x; // app用画面横幅
        float appHeight = size.y;        // app用画面縦幅

        // Fits the 1280x720 stage inside the screen. Example: a 1920x1200 screen gives widthScale
        // 1.5 and heightScale 1.667, so the view is 1920x1080, centered, at scale 150.
        final float STAGE_WIDTH = 1280.0f, STAGE_HEIGHT = 720.0f;
        float widthScale = appWidth / STAGE_WIDTH;
        float heightScale = appHeight / STAGE_HEIGHT;

        float resultW;
        float resultH;
        // The smaller scale wins so both sides fit. For example, 2400x1080 gives 1.875 and 1.5, so
        // the else branch yields 1920x1080 with space left and right.
        if (widthScale < heightScale) {
            resultW = appWidth;
            resultH = widthScale * STAGE_HEIGHT;
        } else {
            resultW = heightScale * STAGE_WIDTH;
            resultH = appHeight;
        }

        // リサイズしてセンターに持ってくる
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) resultW, (int) resultH);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(params);
        // 画面に合わせた倍率で表示する
        setInitialScale((int) ((resultW / STAGE_WIDTH) * 100.0f));

        // The cache is cleared and turned off, so every load fetches from the server.
        clearCache(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The domain is read from the agent only on the first call; later calls load the same URL
        // even if the domain changes.
        if (url == null) {
            url = "https://" + SSNApplicationApiAgent.getInstance(listener).domain + "/";
        }
        loadUrl(url);
    }


    public SSNWebGameView(Context context) {
        super(context);
    }
    public SSNWebGameView(Context context, AttributeSet attr) {
        super(context, attr);
        // A view inflated from XML starts hidden, and onPageFinished makes it visible.
        setVisibility(INVISIBLE);
    }
}
