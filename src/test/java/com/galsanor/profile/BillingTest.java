/*
 * Drives the billing screens reached from the Profile tab through the running activities and
 * checks each result twice, once on screen and once in the backend's user row. Activities are
 * chained by clicking a view, building the activity it started, and then handing a finished
 * child's result back to its parent, so a parent's reload after a child closes is exercised too.
 * Card saves, PayPal agreements and default changes are refused by the backend until a test calls
 * setBillingApproves(true). A payments review with totals and a locale check complete the set.
 */
package com.galsanor.profile;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static com.galsanor.host.Host.toast;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsanor.R;
import com.galsanor.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** P11–P20: billing from the Profile tab (card, PayPal, default payment, subscriptions, payments). */
public class BillingTest extends ProfileBase {

    @Test
    public void p11OpensBillingAndProfileReloadsOnReturn() throws Exception {
        // Alice starts with a Visa card ending 4242, no PayPal agreement and no subscriptions, so
        // the card's default marker shows and the add-PayPal button and the empty-subscriptions
        // text are visible.
        Profile p = openProfile();
        EditBilling b = open(p, R.id.clickBilling);
        waitFor(b, R.id.creditCardBtn, "Visa 4242");
        assertTrue(shown(b, R.id.default_creditCard));
        assertFalse(shown(b, R.id.payPalRow));
        assertTrue(shown(b, R.id.btn_addPayPal));
        assertTrue(shown(b, R.id.noSubsText));
        // The title is changed in the backend while EditBilling is open, so the new title can only
        // reach the Profile screen through the reload it does when its child returns.
        user(1).put("title", "Fleet Manager");
        click(b, R.id.profileBack);
        returns(b, p);
        waitFor(p, R.id.profileJobTitle, "Fleet Manager");
    }

    @Test
    public void p12AddsACardThatTheBillingStandInMustApprove() throws Exception {
        Host.signIn(2);
        Profile p = openProfile();
        EditBilling b = open(p, R.id.addBillingMethodBtn);
        // The screen opens behind a loading dialog; the add-card button is checked only after that
        // dialog has closed.
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(shown(b, R.id.btn_addCreditCard));
        CreditCard c = open(b, R.id.btn_addCreditCard);
        String[][] fields = {{"editCardFirstName", "Bob"}, {"editCardLastName", "Member"}, {"editZip", "62701"},
                {"editCardNumber", "4111111111111111"}, {"editExpMonth", "12"}, {"editExpYear", "2029"}};
        for (String[] f : fields) {
            // Each field is looked up by its resource name, and a width above zero shows the box
            // was laid out and can be seen before text is typed into it.
            int id = c.getResources().getIdentifier(f[0], "id", c.getPackageName());
            assertTrue("box can be seen", c.findViewById(id).getWidth() > 0);
            type(c, id, f[1]);
        }
        click(c, R.id.btn_saveCreditCard);
        // The first save has no CCV, so the screen rejects it locally with the all-fields toast.
        assertTrue(Host.idleUntil(() -> str(R.string.profileLblAllFieldsRequired).equals(toast()), 10000));
        type(c, R.id.editCcv, "123");
        click(c, R.id.btn_saveCreditCard);
        // With every field filled the save reaches the backend, which refuses it because approval
        // has not been turned on; the form stays open and the user row gains no billingInfoList.
        assertTrue(Host.idleUntil(() -> str(R.string.profileLblErrorSavingCard).equals(toast()), 10000));
        assertFalse(c.isFinishing());
        assertFalse(user(2).has("billingInfoList"));
        backend.setBillingApproves(true);
        click(c, R.id.btn_saveCreditCard);
        // A successful save closes CreditCard and then EditBilling too, so both results are passed
        // back up, one after the other, before Profile shows the new card.
        returns(c, b);
        returns(b, p);
        waitFor(p, R.id.creditCardBtn, "Visa 1111");
        assertEquals("1111", user(2).getJSONArray("billingInfoList").getJSONObject(0).getString("lastFour"));
    }

    @Test
    public void p13RemovesTheCard() throws Exception {
        Profile p = openProfile();
        EditBilling b = open(p, R.id.creditCardBtn);
        waitFor(b, R.id.creditCardBtn, "Visa 4242");
        click(b, R.id.btn_removeCreditCard);
        // Answering Yes to the confirm dialog removes the card; the add button reappears, the card
        // row hides and the backend drops the whole billingInfoList key.
        confirm(true);
        assertTrue(Host.idleUntil(() -> shown(b, R.id.btn_addCreditCard), 10000));
        assertFalse(shown(b, R.id.creditCardRow));
        assertFalse(user(1).has("billingInfoList"));
    }

    @Test
    public void p14p15MakesPayPalThenTheCardTheDefault() throws Exception {
        // The agreement is written into the user row before Profile opens, so the first load
        // already shows PayPal alongside the card, which is still the default.
        linkPayPal(1, "alice.pay@example.com");
        Profile p = openProfile();
        EditBilling b = open(p, R.id.payPalLayout);
        waitFor(b, R.id.payPalUserName, "alice.pay@example.com");
        assertTrue(shown(b, R.id.default_creditCard));
        assertFalse(shown(b, R.id.btn_cardDefaultType));
        click(b, R.id.btn_payPalDefaultType);
        returns(b, p);
        // Choosing PayPal as the default leaves preferredBillingInfoId as an empty string;
        // choosing the card afterwards sets it to 501.
        assertEquals("", user(1).getString("preferredBillingInfoId"));
        b = open(p, R.id.clickBilling);
        // b is reassigned above, so the lambda needs this effectively final copy.
        EditBilling b2 = b;
        assertTrue(Host.idleUntil(() -> shown(b2, R.id.btn_cardDefaultType), 10000));
        assertTrue(shown(b, R.id.default_payPal));
        assertFalse(shown(b, R.id.btn_payPalDefaultType));
        click(b, R.id.btn_cardDefaultType);
        returns(b, p);
        assertEquals("501", user(1).getString("preferredBillingInfoId"));
    }

    @Test
    public void p16LinksPayPalThroughTheCheckoutPage() throws Exception {
        Host.signIn(2);
        Profile p = openProfile();
        EditBilling b = open(p, R.id.addBillingMethodBtn);
        assertTrue(Host.idleUntil(() -> shown(b, R.id.btn_addPayPal), 10000));
        // Declined by the billing stand-in: the page says so and the user goes back to the app.
        payPalWebVeiw web = checkout(b);
        // The web screen's last loaded URL is fetched directly, and the page for a declined
        // agreement must include the words "not approved".
        String page = get(shadowOf(web.<WebView>findViewById(R.id.paypalWebView)).getLastLoadedUrl());
        assertTrue(page, page.contains("not approved"));
        leave(web, "paypal/cancel");
        returns(b, p);
        // Leaving through the cancel link stores no agreement token for Bob.
        assertEquals("", user(2).getJSONObject("billingInfo").getString("billingAgreementToken"));
        // Approved.
        backend.setBillingApproves(true);
        // A new EditBilling is opened because the first one closed when PayPal handed back its
        // result inside checkout.
        EditBilling again = open(p, R.id.addBillingMethodBtn);
        assertTrue(Host.idleUntil(() -> shown(again, R.id.btn_addPayPal), 10000));
        web = checkout(again);
        get(shadowOf(web.<WebView>findViewById(R.id.paypalWebView)).getLastLoadedUrl());
        // After the approved page has been fetched, the return link records Bob's PayPal e-mail in
        // his billing info.
        leave(web, "paypal/return");
        assertEquals("bob@example.com", user(2).getJSONObject("billingInfo").getString("paypalEmail"));
        returns(again, p);
    }

    @Test
    public void p17RemovesPayPal() throws Exception {
        linkPayPal(1, "alice.pay@example.com");
        Profile p = openProfile();
        assertEquals("alice.pay@example.com", text(p, R.id.payPalBtn));
        EditBilling b = open(p, R.id.payPalBtn);
        waitFor(b, R.id.payPalUserName, "alice.pay@example.com");
        click(b, R.id.btn_removePayPal);
        confirm(true);
        returns(b, p);
        // No dialog may still be showing once the removal has finished and the screen has closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", user(1).getJSONObject("billingInfo").getString("paypalEmail"));
        assertTrue(Host.idleUntil(() -> !shown(p, R.id.payPalLayout), 10000));
    }

    @Test
    public void p18CancelsAMonthlySubscription() throws Exception {
        // org.json accepts the single-quoted, unquoted-key form, so this builds one subscription
        // for Alice.
        user(1).put("subscriptions", new JSONArray().put(new JSONObject("{name:'GalsaNor Monthly',orgId:1,planId:1}")));
        Profile p = openProfile();
        assertEquals("1 " + str(R.string.profileLblMonthlySubscriptions), text(p, R.id.subscriptionsBtn));
        EditBilling b = open(p, R.id.clickBilling);
        ViewGroup rows = b.findViewById(R.id.savedSubscriptionsRow);
        // Subscription rows are added when the load arrives, so the test waits for exactly one
        // child before clicking that row's remove button.
        assertTrue(Host.idleUntil(() -> rows.getChildCount() == 1, 10000));
        assertFalse(shown(b, R.id.noSubsText));
        rows.getChildAt(0).findViewById(R.id.removeSubscriptions).performClick();
        confirm(true);
        returns(b, p);
        assertEquals(0, user(1).getJSONArray("subscriptions").length());
        waitFor(p, R.id.subscriptionsBtn, "0 " + str(R.string.profileLblMonthlySubscriptions));
    }

    @Test
    public void p19ReviewsPaymentsWithTotals() throws Exception {
        // Alice's seeded data gives one charge of 2.38, the only charge the locale test sees, and
        // this adds a 5.00 session, so the expected totals are 2 charges, 7.38 in all and 7.38 / 2
        // = 3.69 on average.
        backend.table("chargeSessions").put(new JSONObject("{id:990,userId:1,stationId:1001,status:'COMPLETED',"
                + "startTime:'2026-12-15T10:00:00',endTime:'2026-12-15T11:00:00',cost:5,amountPaid:5}"));
        linkPayPal(1, "alice.pay@example.com"); // the payments row shows with a PayPal account
        Profile p = openProfile();
        assertTrue(shown(p, R.id.reviewPaymentsLayout));
        ViewTransactions t = open(p, R.id.reviewPaymentsBtn);
        waitFor(t, R.id.numCharges, "2");
        assertEquals(str(R.string.lblCurrency) + "7", text(t, R.id.totalDollars));
        assertEquals(".38", text(t, R.id.totalCents));
        assertEquals(str(R.string.lblCurrency) + "3", text(t, R.id.averageDollars));
        assertEquals(".69", text(t, R.id.averageCents));
        ViewGroup list = t.findViewById(R.id.transactionMenuFeedParent);
        assertEquals(2, list.getChildCount());
        // The added 5.00 charge is listed first, showing .00, and the seeded 2.38 charge comes
        // second.
        assertEquals(".00", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.cents)).getText().toString());
        assertEquals(".38", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.cents)).getText().toString());
    }

    @Test
    public void p19PaymentsShowUnderACommaDecimalLocale() {
        java.util.Locale was = java.util.Locale.getDefault();
        // Under the German locale a default-locale number format writes a comma as the decimal
        // mark, so the dot in ".38" checks that amounts do not follow the default locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            ViewTransactions t = Robolectric.buildActivity(ViewTransactions.class).setup().get();
            waitFor(t, R.id.numCharges, "1");
            assertEquals(str(R.string.lblCurrency) + "2", text(t, R.id.totalDollars));
            assertEquals(".38", text(t, R.id.totalCents));
            ViewGroup list = t.findViewById(R.id.transactionMenuFeedParent);
            assertEquals(".38", text(list.getChildAt(0), R.id.cents));
        } finally {
            // The default locale is restored even if an assertion fails, so later tests run under
            // the original locale.
            java.util.Locale.setDefault(was);
        }
    }

    @Test
    public void p20EditPaypalShowsAndRemovesTheAccount() throws Exception {
        linkPayPal(1, "alice.pay@example.com");
        EditPaypal e = Robolectric.buildActivity(EditPaypal.class).setup().get();
        waitFor(e, R.id.payPalUserName, "alice.pay@example.com");
        assertFalse(shown(e, R.id.paywithpayalButton));
        click(e, R.id.removePayPalAccountButton);
        confirm(true);
        assertTrue(Host.idleUntil(e::isFinishing, 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", user(1).getJSONObject("billingInfo").getString("billingAgreementToken"));
    }

    @Test
    public void billingOpensWithoutTheProfileBundle() throws Exception {
        // StationView's "set up payments" opens EditBilling with no extras; the card form then gets the user id.
        Host.signIn(2);
        // EditBilling is built with no intent extras, and the card form it opens must still carry
        // Bob's id, 2, taken from the signed-in user.
        EditBilling b = Robolectric.buildActivity(EditBilling.class).setup().get();
        assertTrue(Host.idleUntil(() -> shown(b, R.id.btn_addCreditCard), 10000));
        CreditCard c = open(b, R.id.btn_addCreditCard);
        assertEquals("2", c.getIntent().getStringExtra("userId"));
    }

    @Test
    public void addBillingMethodHidesOnlyWithBothCardAndPayPal() throws Exception {
        // With only a card on file the add-billing button shows; it hides only after PayPal is
        // linked and Profile reloads following a trip through EditBilling.
        Profile p = openProfile();
        assertTrue(shown(p, R.id.addBillingMethodBtn));
        linkPayPal(1, "alice.pay@example.com");
        EditBilling b = open(p, R.id.clickBilling);
        click(b, R.id.profileBack);
        returns(b, p);
        assertTrue(Host.idleUntil(() -> shown(p, R.id.payPalLayout), 10000));
        assertFalse(shown(p, R.id.addBillingMethodBtn));
        assertTrue(shown(p, R.id.creditCardLayout));
    }

    @Test
    public void signedOutCardSaveAndPayPalShowTheDbError() {
        // openSignedOut has already checked and cleared the toast shown at start-up, so this toast
        // comes from the save click alone.
        CreditCard c = openSignedOut(CreditCard.class);
        click(c, R.id.btn_saveCreditCard);
        assertEquals(str(R.string.lblDbError), toast());
        openSignedOut(PayPal.class);
    }

    @Test
    public void defaultPaymentSaveWithTheNetworkDownShowsItsError() throws Exception {
        linkPayPal(1, "alice.pay@example.com");
        EditBilling b = Robolectric.buildActivity(EditBilling.class).setup().get();
        waitFor(b, R.id.payPalUserName, "alice.pay@example.com");
        // offline points the screen's baseUrl at a port where nothing listens, so the
        // default-payment update fails at the connection.
        offline(b);
        click(b, R.id.btn_payPalDefaultType);
        // This wait is longer than the other tests' because the request has to fail at the
        // connection before the error toast appears.
        assertTrue(Host.idleUntil(() -> str(R.string.profileLblErrorUpdatingDefault).equals(toast()), 30000));
        // The condition never holds, so this just lets 200 ms of work run before checking that the
        // dialog has closed and the screen is still open.
        Host.idleUntil(() -> false, 200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(b.isFinishing());
    }

    /** Add PayPal: PayPal asks for the checkout URL and hands it to the web screen, then closes. */
    static payPalWebVeiw checkout(EditBilling b) {
        // PayPal finishes by itself after asking for the checkout URL; the web screen it starts is
        // built, and PayPal's result is passed back to EditBilling, which must then close.
        PayPal pp = open(b, R.id.btn_addPayPal);
        assertTrue(Host.idleUntil(pp::isFinishing, 10000));
        payPalWebVeiw web = Host.nextStarted(pp);
        shadowOf(b).receiveResult(pp.getIntent(), shadowOf(pp).getResultCode(), shadowOf(pp).getResultIntent());
        assertTrue(b.isFinishing());
        return web;
    }

    /** The page's link back to the app loads; the web screen closes on it. */
    static void leave(payPalWebVeiw web, String path) {
        WebView view = web.findViewById(R.id.paypalWebView);
        // The WebViewClient's onPageFinished is called with the app's REST base URL plus the path,
        // the same call a real page load would end with.
        shadowOf(view).getWebViewClient().onPageFinished(view, str(R.string.rest_url) + path);
        assertTrue(web.isFinishing());
    }

    /** Loads a page as the web view would. */
    static String get(String url) throws Exception {
        // The stream is opened with a plain URL connection and read whole as UTF-8;
        // try-with-resources closes it.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
