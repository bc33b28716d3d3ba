/*
 * Follows the app from launch to a loaded game page. It covers configure, sign-in with or without
 * a saved platform id, the cookies given to the page, maintenance, and the dialogs for a failed
 * connection or a refused sign-in. The server's answers are switched through GameServer's static
 * fields, and its requests are read back from lastForm. The platform id is saved in shared
 * preferences named after the host, where later launches find it.
 */
package jp.co.callevia.ss_nurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import gameserver.GameServer;
import jp.co.callevia.ss_nurse.API.SSNApplicationApiAgent;
import jp.co.siliconstudio.jetnurse.R;

public class StartUpTest extends Host {
    /**
     * When GameServer.domain is null, configure answers with the host asked, so the page loads
     * from this host.
     */
    private static final String GAME_URL = "https://app-server.example/";

    @Before
    public void forgetRequests() {
        GameServer.lastForm.clear();
    }

    @After
    public void serverBack() throws Exception {
        // Restores the server's static switches. start restarts the server a test stopped, and
        // does nothing if it is still running.
        GameServer.maintenance = false;
        GameServer.domain = null;
        GameServer.start();
    }

    private static SSNApplicationApiAgent app() {
        return (SSNApplicationApiAgent) RuntimeEnvironment.getApplication();
    }

    private static String platformIDSaved() {
        // The saved id lives in preferences named after the game host.
        return app().getSharedPreferences("app-server.example", Context.MODE_PRIVATE).getString("platformID", null);
    }

    private static void savePlatformID(String platformID) {
        // commit writes at once, and rerunning onCreate lets the application start again with the
        // value in place.
        app().getSharedPreferences("app-server.example", Context.MODE_PRIVATE).edit().putString("platformID", platformID).commit();
        app().onCreate();
    }

    @Test
    public void firstLaunchConfiguresSignsInAndLoadsTheGame() {
        launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SSNApplicationApiAgent);
        assertNotNull(activity.webView);
        assertNull(activity.findViewById(R.id.splashView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameView).getVisibility());
        assertEquals("2", GameServer.lastForm.get("/api/sp_configure.php").get("devicetype"));
        assertEquals("1.0", GameServer.lastForm.get("/api/sp_configure.php").get("version"));
        // A first launch signs in without a platform id, so the server issues a new one.
        assertNull(GameServer.lastForm.get("/api/sp_init.php").get("platform_id"));
        String cookies = CookieManager.getInstance().getCookie(GAME_URL);
        // The cookies pass the device type, session token and version to the page.
        assertTrue(cookies, cookies.contains("Devicetype=2") && cookies.contains("Ssntoken=" + activity.getLatestToken()) && cookies.contains("Version=1.0"));
        assertNotNull(platformIDSaved());
        assertEquals(platformIDSaved(), app().getPlatformID());
        assertEquals(GAME_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void laterLaunchUpdatesWithTheSavedPlatformID() {
        launch();
        String platformID = platformIDSaved();
        activity.finish();
        // The server's set of issued ids persists, so the reused id is still known.
        savePlatformID(platformID);

        launch();

        // The later launch signs in with the saved id instead of asking for a new one.
        assertEquals(platformID, GameServer.lastForm.get("/api/sp_init.php").get("platform_id"));
        assertEquals(GAME_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void laterLaunchUpdatesAfterConfigureGaveAnotherDomain() {
        // Configure now names localhost instead of the host asked.
        GameServer.domain = "localhost";
        launch();
        String platformID = app().getPlatformID();
        activity.finish();
        // A new process: a new Application, on the same files.
        SSNApplicationApiAgent app = new SSNApplicationApiAgent();
        // Application.attach cannot be called from outside, so reflection attaches the new
        // application to the old base context, whose files are shared.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, app().getBaseContext()));
        app.onCreate();

        launch();

        assertEquals(platformID, GameServer.lastForm.get("/api/sp_init.php").get("platform_id"));
        // The platform id from the first launch is still sent, and the page loads from the domain
        // configure gave.
        assertEquals("https://localhost/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void maintenanceLoadsTheGamePageWithoutDialog() {
        // Every reply now carries the maintenance header.
        GameServer.maintenance = true;

        launch();

        assertEquals(GAME_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // In maintenance the app skips sign-in but still loads the game page.
        assertNull(GameServer.lastForm.get("/api/sp_init.php"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void configureFailureOffersRetry() throws Exception {
        // With the server down, configure cannot connect.
        GameServer.stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信に失敗しました。", shadowOf(dialog).getTitle());
        assertEquals("再試行", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        GameServer.start();
        // The server is back before the retry, so the retry runs the whole start-up and loads the
        // page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(runUntil(() -> GAME_URL.equals(shadowOf(activity.webView).getLastLoadedUrl())));
    }

    @Test
    public void signInWithUnknownPlatformIDFails() {
        // An id the server never issued makes sign-in answer 403.
        savePlatformID("unknown-id");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();

        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("認証に失敗しました。", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("エラーコード：403"));
        // After a refused sign-in no game page is loaded.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void retryAuthSignsInAgain() {
        launch();
        String token = activity.getLatestToken();

        // The page's retryAuth message signs in again, and the server issues a fresh token each
        // time.
        page("retryAuth|{}");

        assertTrue(runUntil(() -> !token.equals(activity.getLatestToken())));
        // The new sign-in reuses the application's platform id.
        assertEquals(app().getPlatformID(), GameServer.lastForm.get("/api/sp_init.php").get("platform_id"));
    }
}
