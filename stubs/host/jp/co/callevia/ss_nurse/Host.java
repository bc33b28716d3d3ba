// The host's part, a stand-in for the device: it runs the app under Robolectric as a device would.
// It installs the app from its manifest with INTERNET granted, as at install; gives the media player
// the placeholder track's length, as a decoder would; starts the stand-in game server; runs the main
// looper in step with the clock; and hands the page's messages and page loads to the WebView's
// clients, since Robolectric's WebView runs no page.
package jp.co.callevia.ss_nurse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.JsResult;

import com.adjust.sdk.Adjust;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import jp.co.siliconstudio.jetnurse.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class Host {
    /** The length of the placeholder track in res/raw, the only track that it decodes. */
    static final int TRACK_MILLIS = 1000;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private String finishedUrl;
    private int finishedReloads;

    @Before
    public void install() throws Exception {
        GameServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> dataSource.equals(DataSource.toDataSource(
                "android.resource://" + R.class.getPackage().getName() + "/" + R.raw.bgm)) ? new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0) : null);
        ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "grantPermissions",
                ClassParameter.from(String[].class, new String[] {Manifest.permission.INTERNET}));
        // Each run is a new process, but the Adjust SDK's singleton outlives it in this JVM.
        Adjust.getDefaultInstance().teardown(false);
        RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity, then runs until the splash is gone and the game page is loaded. */
    protected void launch() {
        finishedUrl = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        runUntil(() -> activity.findViewById(R.id.splashView) == null && finishedUrl != null);
    }

    /** Runs the device until done holds, for 20 seconds at the most; says whether it held. */
    protected boolean runUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (done.getAsBoolean()) {
                return true;
            }
            run(20);
        }
        return done.getAsBoolean();
    }

    /** Runs the device for the given time of its clock, telling the page's client when a load ends. */
    protected void run(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finishLoad();
        }
    }

    private void finishLoad() {
        if (activity == null || shadowOf(activity.webView).getWebViewClient() == null) {
            return;
        }
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        int reloads = shadowOf(activity.webView).getReloadInvocations();
        if (url != null && (!url.equals(finishedUrl) || reloads != finishedReloads)) {
            finishedUrl = url;
            finishedReloads = reloads;
            shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
            pageLoaded(url);
        }
    }

    /** Told after each page load that the WebView's client was told of. */
    protected void pageLoaded(String url) {
    }

    /** The page gives text to alert(). */
    protected void page(String message) {
        // Unlike a device's WebView, where confirming or cancelling a JsResult lets the page's
        // blocked alert() call return, the JsResult built here has an empty receiver, so whatever
        // the chrome client does with it has no effect on any page.
        shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView, finishedUrl, message, new JsResult(result -> { }));
        run(200);
    }
}
