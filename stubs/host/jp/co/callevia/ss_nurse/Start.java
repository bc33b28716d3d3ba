// The start, the host's part: launches the app under Robolectric against the stand-in game server,
// then takes a person's input from standard input, a line at a time: "back" presses the Back key,
// "ok" and "cancel" press the buttons of the dialog on screen, and any other line is text that the
// page gives to alert(), such as playBGM|{"file":"bgm","vol":80,"loop":true}. After each step it
// prints what the app shows or does.
package jp.co.callevia.ss_nurse;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class Start extends Host {
    private final Set<Dialog> shown = new HashSet<>();
    private String screen;
    private int toasts;
    private Boolean playing;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("== launching (the splash takes about 3 s)");
        launch();
        show();
        System.out.println("== type a page message (tag|json), back, ok or cancel");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; !activity.isFinishing() && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.equals("ok") || line.equals("cancel")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    ((AlertDialog) dialog).getButton(line.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    System.out.println("no dialog on screen");
                }
            } else if (!line.isEmpty()) {
                page(line);
            }
            run(1000);
            show();
        }
    }

    @Override
    protected void pageLoaded(String url) {
        System.out.println("page loaded: " + url);
    }

    private void show() {
        String nowScreen = (activity.findViewById(jp.co.siliconstudio.jetnurse.R.id.splashView) != null ? "splash" : "game")
                + (activity.webView.getVisibility() == View.VISIBLE ? ", page shown" : ", page hidden");
        if (!nowScreen.equals(screen)) {
            screen = nowScreen;
            System.out.println("screen: " + screen);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shown.add(dialog) && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
                        + " [" + buttons(alert) + "]" + (alert.isShowing() ? "" : " (closed)"));
            }
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity takes each recorded intent off Robolectric's queue, so every one
        // is printed once. Unlike a device, Robolectric only records the intents that the app
        // starts and never launches the activities they name, so nothing started here ever comes
        // on screen.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction() + " " + intent.getData());
        }
        boolean nowPlaying = activity.mediaPlayer != null && activity.mediaPlayer.isPlaying();
        if (playing == null || playing != nowPlaying) {
            playing = nowPlaying;
            System.out.println("music: " + (nowPlaying ? "playing" : "not playing"));
        }
        if (activity.isFinishing()) {
            System.out.println("the activity has finished");
        }
    }

    private static String buttons(AlertDialog dialog) {
        StringBuilder text = new StringBuilder();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                text.append(text.length() == 0 ? "" : ", ").append(dialog.getButton(which).getText());
            }
        }
        return text.toString();
    }
}
