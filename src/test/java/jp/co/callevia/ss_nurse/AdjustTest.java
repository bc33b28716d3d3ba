/*
 * Checks, by reading the Adjust SDK's on-disk package queue, that the app tracks an install only
 * when a user id is given. queuedEvents turns each queued event package into text, and
 * PurchaseTest reuses it for purchase events.
 */
package jp.co.callevia.ss_nurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.ActivityPackage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.callevia.ss_nurse.API.SSNApplicationApiAgent;

public class AdjustTest extends Host {
    /** The events that the Adjust SDK has queued to send, as "token callback-parameters". */
    static List<String> queuedEvents() {
        List<String> events = new ArrayList<>();
        // The SDK keeps its queue in this file as a serialized List, so reading it needs no call
        // into the SDK.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AdjustIoPackageQueue");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
            for (Object queued : (List<?>) in.readObject()) {
                ActivityPackage activityPackage = (ActivityPackage) queued;
                // Only packages whose suffix starts with a single quote are kept. Callers match
                // the event token at the start of that suffix, as in "'gqw81p' ", followed by the
                // callback parameters.
                if (activityPackage.getSuffix().startsWith("'")) {
                    events.add(activityPackage.getSuffix() + " " + activityPackage.getParameters().get("callback_params"));
                }
            }
        } catch (Exception e) {
            // Not written yet.
        }
        // The catch swallows every failure. A queue not yet written, or unreadable, therefore
        // gives an empty list, and callers must poll it through runUntil.
        return events;
    }

    @Test
    public void installEventIsSentOnlyWithAUserID() {
        launch();
        String platformID = ((SSNApplicationApiAgent) RuntimeEnvironment.getApplication()).getPlatformID();

        page("trackInstallEvent|{\"user_id\":\"\",\"date\":\"2026-12-14\"}");
        page("trackInstallEvent|{\"user_id\":\"u1\",\"date\":\"2026-12-15\"}");

        assertTrue(runUntil(() -> !queuedEvents().isEmpty()));
        // Exactly one event proves that the call with an empty user_id queued nothing.
        assertEquals(1, queuedEvents().size());
        String event = queuedEvents().get(0);
        // The date the page sent must come back under the name created, next to the application's
        // platform id.
        assertTrue(event, event.startsWith("'gqw81p' ") && event.contains("\"user_id\":\"u1\"")
                && event.contains("\"created\":\"2026-12-15\"") && event.contains("\"platform_id\":\"" + platformID + "\""));
    }
}
