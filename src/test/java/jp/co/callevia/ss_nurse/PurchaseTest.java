/*
 * Covers purchases started by a purchase message from the page. It checks the store's answer, the
 * payment report to the game server, consumption, tracking and the page reload. The store's answer
 * is chosen through IabActivity.paid and a.owned, and the server side is read back from
 * GameServer.lastForm. All three are static and outlive a test, so they are reset around each one.
 * The store answers later on the main looper, so checks after it poll with runUntil.
 */
package jp.co.callevia.ss_nurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Base64;

import com.unicorn.billing.IabActivity;
import com.unicorn.billing.a;
import com.unicorn.billing.o;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import gameserver.GameServer;

public class PurchaseTest extends Host {
    /**
     * The payment path, used as the key into lastForm.
     */
    private static final String PAYMENT = "/api/sp_payment_android.php";

    @Before
    public void startGame() {
        // Cleared before launch so that a payment form from an earlier test cannot satisfy these
        // checks.
        GameServer.lastForm.clear();
        launch();
    }

    @After
    public void storeUnpaid() {
        IabActivity.paid = false;
        a.owned.clear();
    }

    private static String receiptProduct() throws Exception {
        Map<String, String> form = GameServer.lastForm.get(PAYMENT);
        // The receipt field is Base64 of the purchase JSON, and its productId names what was
        // bought. It throws if no payment was posted.
        return new JSONObject(new String(Base64.decode(form.get("receipt"), Base64.DEFAULT), "UTF-8")).getString("productId");
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null before any alert exists, so runUntil can poll it safely.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        // With paid left false, the store reports the purchase as cancelled.
        page("purchase|{\"product_id\":\"gem\"}");

        assertEquals("購入をキャンセルしました。", ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == null || !loading.isShowing());
        // A cancelled purchase posts nothing to the server.
        assertNull(GameServer.lastForm.get(PAYMENT));
    }

    @Test
    public void paidPurchaseIsReportedConsumedTrackedAndReloads() throws Exception {
        IabActivity.paid = true;
        int reloads = shadowOf(activity.webView).getReloadInvocations();

        page("purchase|{\"product_id\":\"gem\"}");

        assertTrue(runUntil(() -> "購入が正常に完了しました。".equals(dialogTitle())));
        Map<String, String> form = GameServer.lastForm.get(PAYMENT);
        assertEquals(activity.getLatestToken(), form.get("token"));
        assertEquals("gem", receiptProduct());
        assertFalse(form.get("signature").isEmpty());
        // An empty owned list shows that the purchase was consumed after the server accepted it.
        assertTrue(a.owned.isEmpty());
        assertTrue(runUntil(() -> AdjustTest.queuedEvents().size() == 1));
        assertTrue(AdjustTest.queuedEvents().get(0), AdjustTest.queuedEvents().get(0).startsWith("'gqo4ia' ")
                && AdjustTest.queuedEvents().get(0).contains("\"product_id\":\"gem\""));
        // One reload after success lets the page show the new state.
        assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void ownedPurchaseIsReportedAgainThenThePendingOneStarts() throws Exception {
        // With a purchase already owned, the store refuses the new one as already owned. The app
        // must first report and consume the owned gem, then start the ticket.
        a.owned.add(new o("gem", "earlier"));
        IabActivity.paid = true;

        page("purchase|{\"product_id\":\"ticket\"}");

        assertTrue(runUntil(() -> "購入が正常に完了しました。".equals(dialogTitle())));
        assertTrue(runUntil(() -> AdjustTest.queuedEvents().size() == 2));
        List<String> events = AdjustTest.queuedEvents();
        // The events come in order: the owned purchase first, then the new one.
        assertTrue(events.get(0).contains("\"product_id\":\"gem\""));
        assertTrue(events.get(1).contains("\"product_id\":\"ticket\""));
        // lastForm keeps only the latest form per path, so the ticket's report replaced the gem's.
        assertEquals("ticket", receiptProduct());
        assertTrue(a.owned.isEmpty());
    }

    @Test
    public void purchaseWithoutProductFails() {
        page("purchase|{}");

        assertEquals("購入が正常に完了できませんでした。", dialogTitle());
    }

    @Test
    public void refusedReportOffersSignInAgain() {
        IabActivity.paid = true;
        // A token the server never issued makes the payment call answer 403.
        activity.setLatestToken("unknown-token");

        page("purchase|{\"product_id\":\"gem\"}");

        assertTrue(runUntil(() -> "購入が正常に完了できませんでした。".equals(dialogTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("エラーコード：403"));
        // Clearing first means the checks below see only requests made after the button.
        GameServer.lastForm.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> !"unknown-token".equals(activity.getLatestToken())));
        assertNotNull(GameServer.lastForm.get("/api/sp_init.php"));
        // Signing in again does not repeat the refused payment.
        assertNull(GameServer.lastForm.get(PAYMENT));
    }
}
