/*
 * Hosts the web game and acts as the GameListener that the web view reports JavaScript messages
 * to. A splash fades in and out before the game view is revealed, while the API agent's configure
 * step starts. When called, successConfigure runs initialize, and successInitialize sets up the
 * web view on the main thread. Background music is one MediaPlayer tracked by its raw resource id
 * and is paused and resumed with the activity lifecycle through audioAllowed. Purchase requests
 * and their results go through inherited billing methods, and successReportPurchase sends the
 * purchase event and then resumes a pending product or reloads the page.
 */
package jp.co.callevia.ss_nurse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.unicorn.billing.IabActivity;
import com.unicorn.billing.c;
import com.unicorn.billing.d;
import com.unicorn.billing.i;
import com.unicorn.billing.n;
import com.unicorn.billing.o;
import com.unicorn.billing.t;

import java.util.List;

import jp.co.callevia.ss_nurse.API.SSNApplicationApiAgent;
import jp.co.callevia.ss_nurse.JSON.Audio;
import jp.co.callevia.ss_nurse.JSON.EventCallbackParameter;
import jp.co.callevia.ss_nurse.JSON.Payment;
import jp.co.siliconstudio.jetnurse.R;

public class MainActivity extends IabActivity implements SSNWebGameView.GameListener {

    SSNWebGameView webView;

    // 音声関連
    MediaPlayer mediaPlayer = null;
    /**
     * Raw resource id of the last loaded track, where -1 means none. stopBgm resets it to -1, so
     * the next playBgm with the same file reloads the track instead of just resuming it.
     */
    int currentAudioResId = -1;
    /**
     * False from onPause until the delayed resume runs; while it is false, stopBgm leaves the
     * track alone.
     */
    boolean audioAllowed = true;

    // Cookieから取得したお客様毎のトークン
    private String _latestToken = "";

    /**
     * Product id of the latest purchase request. It is not reset after a success, so a retried
     * receipt can restart this product.
     */
    private String mPendingProductId = null;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを表示しない
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The theme and the no-title feature are applied before setContentView builds the window
        // content; requesting a window feature after content is set throws.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // ボリュームをここで変更するのではなく、
        // javascriptの音量をそのまま使用して音量を決める
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        webView = findViewById(R.id.webGameView);

        //  Webの読み込みを開始する。
        SSNApplicationApiAgent.getInstance(this).configure();

        // The splash fades in over 1.5 s and then out over 1.5 s; fillAfter keeps each end alpha,
        // so the splash does not jump back to full opacity between the two animations.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1500);
        fadeIn.setFillAfter(true);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {

                // アニメーション終了後、別のアニメーションを実行する
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(1500);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        RelativeLayout parentView = findViewById(R.id.baseView);
                        // After the fade-out the game container is shown and the splash is taken
                        // out of baseView entirely, not just hidden.
                        findViewById(R.id.gameView).setVisibility(View.VISIBLE);
                        findViewById(R.id.splashView).setVisibility(View.GONE);
                        parentView.removeView(findViewById(R.id.splashView));
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // do Nothing
                    }

                    public void onAnimationStart(Animation animation) {
                        // do nothing
                    }
                });
                findViewById(R.id.splashView).startAnimation(fadeOut);
            }
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
            public void onAnimationStart(Animation animation) {
                // do nothing
            }
        });

        findViewById(R.id.splashView).startAnimation(fadeIn);
    }

    /**
     * The back key never reaches the default handler: it opens a confirm dialog and always returns
     * true. Other keys fall through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        final boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.finish_dialog_title);
                dialog.setMessage(R.string.finish_dialog_message);
                dialog.setPositiveButton(R.string.finish_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();

                                // The page clients are detached before finish so no further page
                                // callbacks reach this activity.
                                if (webView != null) {
                                    webView.stopLoading();
                                    webView.setWebChromeClient(null);
                                    webView.setWebViewClient(null);
                                }
                                finish();
                            }
                        });
                dialog.setNegativeButton(R.string.finish_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = dialog.create();
                alert.setOwnerActivity(this);
                alert.show();
            }
            // 動作終了
            result = true;
        } else {
            // デフォルトの動作
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // 解析用記述
        Adjust.onPause();

        // ゲームの処理は止まるので、BGMも一時停止する
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Cleared so that stopBgm calls arriving while paused are ignored and the paused track is
        // kept.
        audioAllowed = false;
    }

    @Override
    public void onResume() {
        // If a player exists but is idle, playback restarts after 200 ms, and audioAllowed turns
        // true only inside that runnable; otherwise audio is allowed at once.
        super.onResume();

        // 解析用記述
        Adjust.onResume();

        // ポーズ状態だったmediaは少し遅らせて再生再開
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked when the delay ends; a currentAudioResId of -1 means stopBgm
                    // stopped the track, so it is not restarted.
                    if (mediaPlayer != null && !mediaPlayer.isPlaying() && -1 < currentAudioResId) {
                        mediaPlayer.start();
                    }
                    audioAllowed = true;
                }
            }, 200);
        } else {
            audioAllowed = true;
        }
    }

    /**
     * 音声を始める / loopさせる
     * @param bgm
     */
    @Override
    public final void playBgm(Audio bgm) {
        float volume = 0;
        // Looks up the raw resource by the lower-cased file name; the id is compared with the
        // current one, so the same file does not reload the player.
        int resId = getResources().getIdentifier(bgm.file.toLowerCase(), "raw", getPackageName());
        if (resId != currentAudioResId) {
            // The old player's looping flag is saved before it is stopped, for the fallback in the
            // catch.
            boolean isLoop = mediaPlayer != null && mediaPlayer.isLooping();
            if (null != mediaPlayer) {
                mediaPlayer.stop();
            }
            try {
                // The volume is divided by 100, so for example 60 becomes 0.6f on both channels.
                volume = (float) bgm.volume / 100;

                if (mediaPlayer != null) {
                    // 一旦開放
                    mediaPlayer.release();

                    mediaPlayer = null;
                }

                // メモ MediaPlayerはインスタンス化するとprepare状態になるのでStart可能
                mediaPlayer = MediaPlayer.create(this, resId);

                // 途中で設定変えると効かないようなので、あらかじめ設定
                mediaPlayer.setLooping(bgm.loop);
                mediaPlayer.setVolume(volume, volume);
                // Recorded only after every step above succeeds. Any failure while creating or
                // configuring the new player lands in the catch, which reloads the previous track
                // with its old looping flag.
                currentAudioResId = resId;
            } catch (Exception e) {
                // currentAudioResId still holds the previous id here; when it is -1 there is no
                // track to restore.
                if (currentAudioResId >= 0) {
                    mediaPlayer = MediaPlayer.create(this, currentAudioResId);
                    // 前回再生状態だったらとりあえずループ指定は保持するための処理
                    mediaPlayer.setLooping(isLoop);
                }
            }
        }

        // 上の処理は初回再生時もある
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // This also covers a repeat request for the current file: the existing player restarts
            // only if it is idle, so a playing track is not interrupted.
            mediaPlayer.start();
        }
    }

    /**
     * インストールイベントを送る
     * @param parameter
     */
    @Override
    public final void trackInstallEvent(EventCallbackParameter parameter) {

        // プラットフォームIDを設定
        parameter.platformID = SSNApplicationApiAgent.getInstance(this).getPlatformID();
        // The agent's platform id replaces whatever the JavaScript message carried; the event
        // token is used as given.
        String eventToken = "gqw81p";
        trackAdjustEvent(eventToken, parameter);
    }

    /**
     * アドラジャンイベントを送る
     * @param eventToken
     * @param parameter
     */
    private static void trackAdjustEvent(String eventToken, EventCallbackParameter parameter) {
        // おかしな値はだめ
        if (0 < parameter.userID.length()) {
            // Nothing is sent when userID is empty, and userID must be non-null or length()
            // throws. userID and dateStr are always attached, while the platform and product ids
            // are attached only when non-empty.
            AdjustEvent event = new AdjustEvent(eventToken);
            event.addCallbackParameter(EventCallbackParameter.KEY_USER_ID, parameter.userID);
            event.addCallbackParameter(EventCallbackParameter.KEY_CREATED, parameter.dateStr);
            if (parameter.platformID != null && 0 < parameter.platformID.length()) {
                event.addCallbackParameter(EventCallbackParameter.KEY_PLATFORM_ID, parameter.platformID);
            }
            if (parameter.productID != null && 0 < parameter.productID.length()) {
                event.addCallbackParameter(EventCallbackParameter.KEY_PRODUCT_ID, parameter.productID);
            }
            Adjust.trackEvent(event);
        }
    }

    /**
     * 購入！: JSONの詳細は、Payment クラス参照のこと
     * @param payment
     */
    @Override
    public final void purchase(Payment payment) {
        // Stored before the request so successReportPurchase can restart this product after a
        // retried receipt completes.
        mPendingProductId = payment.productID;
        a(mPendingProductId, n.CONSUMABLE, SSNApplicationApiAgent.getInstance(this).getPlatformID());
    }

    /**
     * BGM再生停止
     */
    @Override
    public final void stopBgm() {
        // Acts only while audio is allowed. Resetting the id to -1 makes the next playBgm reload
        // even the same file and stops the delayed resume in onResume from restarting it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (audioAllowed) {
                currentAudioResId = -1;
                mediaPlayer.stop();
            }
        }
    }

    /**
     * 未消化の消耗型アイテムの場合、この処理へ飛ぶ
     * @param c
     */
    @Override
    protected final void a(final c c) {
        // The retry path runs only when the status code equals RESPONSE_STATUS_NG and the detail
        // code equals ITEM_ALREADY_OWNED. Every other case just shows the error code and message
        // through the agent.
        if (c.a.getCode() == d.RESPONSE_STATUS_NG.getCode() && c.c == t.ITEM_ALREADY_OWNED.getCode()) {
            loading(true);
            Toast.makeText(this, "未完了の取引があります。確認中・・・", Toast.LENGTH_LONG).show();
            // The list variant of the callback reports only the first entry, with isRetry true, so
            // successReportPurchase then requests mPendingProductId again. An empty list throws at
            // get(0).
            a.a(new i() {
                @Override
                public final void a(c c) {
                    SSNApplicationApiAgent.getInstance(MainActivity.this).showReportPurchaseError(
                            "エラーコード：" + c.a() + "\nエラー：" + c.b);
                }
                @Override
                public final void a(List<o> purchases) {
                    Toast.makeText(MainActivity.this, "未完了の取引を完了中・・・", Toast.LENGTH_LONG).show();
                    o item = purchases.get(0);
                    // リトライとしてレシートを送信する
                    SSNApplicationApiAgent.getInstance(MainActivity.this).reportPurchase(item, true);
                }
            });
        } else {
            SSNApplicationApiAgent.getInstance(this).showReportPurchaseError(
                    "エラーコード：" + c.a() + "\nエラー：" + c.b);
        }
    }

    @Override
    protected final void a() {
        // Shows the cancellation toast and hides the loading dialog.
        Toast.makeText(this, "購入をキャンセルしました。", Toast.LENGTH_LONG).show();
        loading(false);
    }

    @Override
    protected final void b(c c) {
        SSNApplicationApiAgent.getInstance(this).showReportPurchaseError(
                "エラーコード：" + c.a() + "\nエラー：" + c.b);
    }

    /**
     * Reports the receipt as a first attempt, with isRetry false, so a success ends in the
     * completion dialog and a page reload.
     */
    @Override
    protected final void a(o purchase) {
        // 購入完了
        SSNApplicationApiAgent.getInstance(this).reportPurchase(purchase, false);
    }

    /**
     * 認証リトライ: try retry when failed auth
     */
    @Override
    public final void retryAuth() {
        // 認証処理リトライ
        SSNApplicationApiAgent.getInstance(this).initialize();
    }

    /*-------------------------------------------------
        実装部分。実行部分は SSNWebGameViewとSSNApplicationApiAgentが実施
    ------------------------------------------------*/

    /**
     * トークンを返す。
     * @return
     */
    @Override
    public String getLatestToken() {
        return _latestToken;
    }

    /**
     * トークンを保存
     * @param token
     */
    @Override
    public void setLatestToken(String token) {
        // Called from the web view's page-finished handler with the Ssntoken cookie value; until
        // then readers get the empty string.
        _latestToken = token;
    }

    /**
     * 初期化終了
     *
     */
    @Override
    public void successConfigure() {
        //  Webの読み込みを開始する。
        SSNApplicationApiAgent.getInstance(this).initialize();
    }

    /**
     * 初期化終了
     *
     */
    @Override
    public void successInitialize() {
        // メインスレッドで実行する
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Posted to the main looper because setupGame works on views. It runs on every
            // successful initialize, retries included, and each run reloads the stored URL.
            @Override public void run() {
                // 通信が正常にできるようになったので、WebView初期化
                // 初回実行時もリトライの場合もここを通ってくる。
                webView.setupGame(MainActivity.this);
            }
        });
    }

    @Override
    public void showMaintenance() {
        // Loads the game page the same way as after initialization, but on the calling thread
        // without posting, so the caller has to be on the main thread.
        webView.setupGame(this);
    }



    /**
     * レシート登録終了
     * @param param
     */
    @Override
    public void successReportPurchase(final EventCallbackParameter param, com.unicorn.billing.Purchase purchase, final boolean isRetry) {

        // The a field receives the receipt and a callback. On success the callback fills productID
        // from the result's b field and tracks the purchase event. It then restarts the pending
        // product on a retry, or shows the completion dialog and reloads the page.
        this.a.a(purchase, new com.unicorn.billing.a_2() {

            @Override
            public final void a(c c) {
                SSNApplicationApiAgent.getInstance(MainActivity.this).showReportPurchaseError(
                        "エラーコード：" + c.a() + "\nエラー：" + c.b);
            }
            @Override
            public final void a(o consumed) {

                param.productID = consumed.b;

                // 通信に成功
                String eventToken = "gqo4ia";
                trackAdjustEvent(eventToken, param);

                // A retry shows no dialog and does no reload; it only requests the stored product
                // again when one is pending.
                if (isRetry) {
                    // リトライの時続けて現在進行中の購入を再開する
                    if (null != mPendingProductId) {
                        MainActivity.this.a(mPendingProductId, n.CONSUMABLE,
                                SSNApplicationApiAgent.getInstance(MainActivity.this).getPlatformID());
                    }
                } else {
                    // 正常時はここに
                    showDialog("購入が正常に完了しました。", "OK",
                            "彩結石を付与しました。", null);
                    // WebViewをリロードする
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            // The reload is posted to the main looper with the loading dismissal,
                            // so both run on the UI thread in that order.
                            webView.reload();
                            loading(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * ダイアログ表示
     * - Parameters:
     *   - title: タイトル
     *   - message: メッセージ
     *   - buttonTitle: ボタンタイトル
     */
    @Override
    public void showDialog(String title, String buttonTitle, String message, DialogInterface.OnClickListener buttonClicked) {

        // Loadingをきっていないとだめ
        loading(false);
         // loading(false) above only posts its work, so the progress dialog is dismissed after
         // this dialog appears and does not stay on top.
         AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // A null listener is replaced by an empty one; either way the button closes the dialog.
        if (buttonClicked == null) {
            buttonClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // allways do nothing
                }
            };
        }
        dialog.setTitle(title);
        // Not cancelable, so only the button closes the dialog.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(buttonTitle, buttonClicked);

        dialog.create();
        dialog.show();
    }

    /**
     * ロード中処理
     *
     */
    private ProgressDialog progressDialog = null;
    @Override
    public void loading(final boolean isLoading) {

        // Always posts to the main looper, so this can be called from any thread, and calls take
        // effect in the order made. A single ProgressDialog is created on first use and reused by
        // every later call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading...");
                }

                if (isLoading) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
