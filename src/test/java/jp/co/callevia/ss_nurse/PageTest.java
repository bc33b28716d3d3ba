/*
 * Drives the activity's WebView handling from outside and checks the result. It covers the cookie
 * token and loading dialog, background music across pause and resume, links, unknown page
 * messages, load and SSL errors, the back-key dialog, and layout on a sized screen. Calls that
 * WebView itself would make are made directly on the client read from the Robolectric shadow. The
 * run and runUntil calls let posted main-looper work finish before each assertion.
 */
package jp.co.callevia.ss_nurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.siliconstudio.jetnurse.R;

public class PageTest extends Host {
    /**
     * The URL the game page loads from after launch (StartUpTest asserts it). Cookies are written
     * and read under it, and the client treats it as in-game.
     */
    private static final String GAME_URL = "https://app-server.example/";

    private WebViewClient client() {
        // Gives null once the activity has cleared its clients on finishing, as
        // backAsksBeforeLeaving checks.
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void pageFinishedTakesTheTokenFromTheCookieAndEndsLoading() {
        launch();
        String token = activity.getLatestToken();
        // Blanking the token, hiding the view and showing the loading dialog sets up the state
        // that onPageFinished must undo.
        activity.setLatestToken("");
        activity.webView.setVisibility(View.INVISIBLE);
        activity.loading(true);
        // Lets the posted dialog show before it is captured.
        run(100);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Launch set the cookie "Ssntoken=" plus the token, so the token must come back from the
        // cookie, not from the blanked field.
        client().onPageFinished(activity.webView, GAME_URL);
        run(100);

        assertEquals(token, activity.getLatestToken());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(loading.isShowing());
    }

    @Test
    public void pageFinishedKeepsAPaddedTokenWholePastAnEmptyCookie() {
        launch();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(GAME_URL, "Empty=");
        // The token ends in "=" padding and follows a cookie with an empty value. The exact match
        // requires each cookie to be split at its first "=" only, and the empty one not to end the
        // search.
        CookieManager.getInstance().setCookie(GAME_URL, "Ssntoken=dG9rZW4=");

        client().onPageFinished(activity.webView, GAME_URL);

        assertEquals("dG9rZW4=", activity.getLatestToken());
    }

    @Test
    public void backgroundMusicPlaysLoopsAndStops() {
        launch();
        page("playBGM|{\"file\":\"BGM\",\"vol\":80,\"loop\":true}");
        MediaPlayer player = activity.mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The page's vol of 80 is read as 80/100, so both channels are 0.8.
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);

        page("playBGM|{\"file\":\"bgm\",\"vol\":80,\"loop\":true}");
        // The same name in another case keeps the very same MediaPlayer object, so a repeat
        // request does not build a new player.
        assertSame(player, activity.mediaPlayer);

        page("stopBGM|{}");
        assertFalse(player.isPlaying());
    }

    @Test
    public void backgroundMusicPausesAndResumesLater() {
        launch();
        page("playBGM|{\"file\":\"bgm\",\"vol\":50,\"loop\":true}");

        controller.pause();
        // Pausing the activity stops the music.
        assertFalse(activity.mediaPlayer.isPlaying());
        controller.resume();
        // Resuming does not restart it at once. The restart is posted and shows only after the
        // looper has run for 200 ms.
        assertFalse(activity.mediaPlayer.isPlaying());
        run(200);
        assertTrue(activity.mediaPlayer.isPlaying());

        page("stopBGM|{}");
        // After stopBGM, a pause and resume must not bring the music back.
        controller.pause().resume();
        run(200);
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void unknownTrackPlaysNothing() {
        launch();
        page("playBGM|{\"file\":\"missing\",\"vol\":80,\"loop\":false}");
        // An unknown file may leave no player at all, so a null player passes too.
        assertTrue(activity.mediaPlayer == null || !activity.mediaPlayer.isPlaying());
    }

    @Test
    public void linksOpenOutsideTheGame() {
        launch();
        page("openURL|{\"url\":\"https://example.com/news\"}");
        // getNextStartedActivity removes the intent it returns, so each later check sees only
        // intents started after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());

        // A page start at a URL outside the game is handed to the system as ACTION_VIEW.
        client().onPageStarted(activity.webView, "market://details?id=game", null);
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=game", intent.getDataString());

        client().onPageStarted(activity.webView, GAME_URL, null);
        // A start at the game URL stays inside the WebView and starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void otherPageTextShowsAToast() {
        launch();
        page("unknownTag|{\"a\":1}");
        // A message whose tag has no handler is shown whole, tag included.
        assertEquals("unknownTag|{\"a\":1}", ShadowToast.getTextOfLatestToast());
        page("no tag");
        // Text without a "|" separator is shown whole too.
        assertEquals("no tag", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorsOfferReloadAndSslErrorsCancel() {
        launch();
        // Error code 0 raises no dialog.
        client().onReceivedError(activity.webView, 0, "not an error", GAME_URL);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", GAME_URL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信に失敗しました。", shadowOf(dialog).getTitle());
        // ERROR_HOST_LOOKUP is -2, and the message carries that code and the description passed
        // in.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("エラーコード：-2\nエラー：lookup failed"));
        int reloads = shadowOf(activity.webView).getReloadInvocations();
        // The positive button reloads the page once, after the looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());

        // An array lets the anonymous handler set a value the test can read afterwards.
        boolean[] cancelled = {false};
        client().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void backAsksBeforeLeaving() {
        launch();
        // A full press, down then up, raises the leave dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.finish_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.finish_dialog_message), shadowOf(dialog).getMessage());

        // The negative button keeps the activity running with its WebView client in place.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertFalse(activity.isFinishing());
        assertNotNull(client());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.finish_dialog_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(activity.isFinishing());
        // Finishing also clears both the WebViewClient and the WebChromeClient.
        assertNull(client());
        assertNull(shadowOf(activity.webView).getWebChromeClient());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void softwareKeyboardShrinksTheContentAndScrollsThePage() {
        launch();
        View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);

        // The display height is lowered to simulate a software keyboard. requestLayout and run let
        // a layout pass see the new height.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(500);
        content.requestLayout();
        run(100);
        // At a height of 500 the content keeps its full 600 px and the page does not scroll.
        assertEquals(600, content.getHeight());
        assertEquals(0, activity.webView.getScrollY());

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(400);
        content.requestLayout();
        run(100);
        assertEquals(400, content.getHeight());
        // At a height of 400 the content shrinks to the visible 400 px and the page scrolls down
        // by 180 px.
        assertEquals(180, activity.webView.getScrollY());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void theStageFitsTheScreenCentred() {
        launch();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.webView.getLayoutParams();
        assertEquals(800, params.width);
        // 800 x 450 is the full width at a 16:9 ratio. The full 600 px height would need about
        // 1067 px of width, more than the screen, so the width limits the size.
        assertEquals(450, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
    }
}
