/*
 * Tests the support screens reached from CallSupport: the dialer and tutorial links, issue
 * reports, station requests, the app-updates pager and the version label. Each test starts with
 * the fresh backend and sign-in from IssueTest, drives screens through the Host helpers, and waits
 * with Host.idleUntil for up to 10 seconds on any asynchronous request. It then checks the toast,
 * whether the screen is finishing, and the rows that table and last read from the backend.
 * Submitting tests count rows before and after, so seeded rows do not matter. Location tests set
 * the shadow LocationManager before the screen starts.
 */
package com.galsanor.support;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.text;
import static com.galsanor.host.Host.toast;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galsanor.R;
import com.galsanor.charge.PageViewActivity;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Support jobs H1–H6, started from the Support tab's CallSupport screen. */
public class SupportTest extends IssueTest {

    /**
     * Used for string resources, system services and the application shadow; JUnit builds a new
     * test instance for each test, so each one reads this after the base setup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callSupportOpensTheDialerOrExplains() {
        CallSupport support = start(CallSupport.class);
        click(support, R.id.callSupportButton);
        // Robolectric records the started intent instead of opening a dialer, so the intent can be
        // inspected directly.
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15555550100", dial.getDataString());

        // With activity checking on, a started intent must resolve to a registered activity, so
        // this second click exercises the screen's fallback path instead.
        shadowOf(app).checkActivities(true); // no dialer installed
        click(support, R.id.callSupportButton);
        assertEquals(app.getString(R.string.supportLblCallingNotSupported), toast());
    }

    @Test
    public void tutorialOpensInTheBrowser() {
        CallSupport support = start(CallSupport.class);
        click(support, R.id.viewTutorial);
        Intent page = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.chargenet.example/mobile-app-tutorial", page.getDataString());
    }

    @Test
    public void reportIssue() throws Exception {
        CallSupport support = start(CallSupport.class);
        click(support, R.id.reportIssue);
        // The report form is the screen that the click started, not one built by the test.
        ReportIssue report = Host.nextStarted(support);
        type(report, R.id.inputQRCode, "GN-1004");
        type(report, R.id.inputIssue, "Cable is broken");
        // Counting first keeps the check independent of how many reports the backend was seeded
        // with.
        int before = table("issueReports").length();
        click(report, R.id.btnSubmitIssue);
        // The submit is asynchronous; the form finishes only after the request succeeds, and
        // idleUntil returns false if that takes longer than 10 seconds.
        assertTrue(Host.idleUntil(report::isFinishing, 10000));
        assertEquals(before + 1, table("issueReports").length());
        // The count grew by exactly one, so the last row is taken to be the report just sent.
        JSONObject saved = last("issueReports");
        assertEquals("GN-1004", saved.getString("qrCode"));
        assertEquals("Cable is broken", saved.getString("description"));
        // 1 is the user that IssueTest signs in before each test.
        assertEquals(1, saved.getInt("userId"));
    }

    @Test
    public void reportIssueNeedsBothFieldsAndKeepsTheFormOnAServerError() {
        ReportIssue report = start(ReportIssue.class);
        int before = table("issueReports").length();
        type(report, R.id.inputIssue, "No power");
        click(report, R.id.btnSubmitIssue);
        // The QR code is still empty, so the client refuses the form before any request and the
        // toast can be checked without waiting.
        assertEquals(app.getString(R.string.supportLblReportIssueAllFieldsRequired), toast());

        // Blanks pass the client's length check; the server refuses them.
        type(report, R.id.inputQRCode, "GN-1004");
        // Three spaces, which pass the client check but not the server's.
        type(report, R.id.inputIssue, "   ");
        click(report, R.id.btnSubmitIssue);
        String error = app.getString(R.string.supportLblErrorSubmittingIssue);
        assertTrue(Host.idleUntil(() -> error.equals(toast()), 10000));
        assertFalse(report.isFinishing());
        // The unchanged count shows the refused report was not stored.
        assertEquals(before, table("issueReports").length());
    }

    /** Offline (the request finds no server): the error shows and the form stays. */
    @Test
    public void reportIssueOfflineKeepsTheForm() {
        ReportIssue report = start(ReportIssue.class);
        // The private field is replaced after setup, so the request goes to local port 1 and fails
        // to connect.
        ReflectionHelpers.setField(report, "baseUrl", "http://127.0.0.1:1/api/");
        type(report, R.id.inputQRCode, "GN-1004");
        type(report, R.id.inputIssue, "Cable is broken");
        click(report, R.id.btnSubmitIssue);
        String error = app.getString(R.string.supportLblErrorSubmittingIssue);
        assertTrue(Host.idleUntil(() -> error.equals(toast()), 10000));
        assertFalse(report.isFinishing());
    }

    /** No active sign-in: submitting a filled-in report or request shows the database error. */
    @Test
    public void submittingWithoutASignInShowsTheDatabaseError() {
        SQLiteDatabase db = new DatabaseHelper(app).getwrtieableDB();
        // Removing the active sign-in row leaves the screens with no user to attach to the
        // submission.
        db.execSQL("DELETE from Authentication where Active=1");
        db.close();
        ReportIssue report = start(ReportIssue.class);
        type(report, R.id.inputQRCode, "GN-1004");
        type(report, R.id.inputIssue, "Cable is broken");
        // Clearing earlier toasts makes sure the toast checked next comes from this click.
        ShadowToast.reset();
        click(report, R.id.btnSubmitIssue);
        assertEquals(app.getString(R.string.lblDbError), toast());

        RequestStation request = start(RequestStation.class);
        type(request, R.id.inputLocationName, "Main Street Library");
        ShadowToast.reset();
        click(request, R.id.btnSubmitRequest);
        assertEquals(app.getString(R.string.lblDbError), toast());
    }

    @Test
    public void requestStationWithCoordinates() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.1106);
        fix.setLongitude(-88.2073);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last known GPS location gives the checkbox path a fix to send.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        CallSupport support = start(CallSupport.class);
        click(support, R.id.requestStation);
        RequestStation request = Host.nextStarted(support);
        type(request, R.id.inputLocationName, "Main Street Library");
        type(request, R.id.inputMessage, "Two stations would help");
        click(request, R.id.getCoordinatesCheckbox);
        click(request, R.id.btnSubmitRequest);
        assertTrue(Host.idleUntil(request::isFinishing, 10000));
        // The thanks toast is the thanks string, a newline, and then text that includes the
        // location name.
        assertTrue(toast().startsWith(app.getString(R.string.lblThanks) + "\n"));
        assertTrue(toast().contains("Main Street Library"));
        JSONObject saved = last("stationRequests");
        assertEquals("Main Street Library", saved.getString("locationName"));
        assertEquals("Two stations would help", saved.getString("message"));
        // Coordinates pass through a double, so a small tolerance is used.
        assertEquals(40.1106, saved.getDouble("latitude"), 1e-6);
        assertEquals(-88.2073, saved.getDouble("longitude"), 1e-6);
    }

    /** The location updates asked for with the coordinates end when the screen goes. */
    @Test
    public void requestStationStopsLocationUpdatesWhenClosed() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The controller is kept so the test can carry the screen through to destruction.
        ActivityController<RequestStation> screen = Robolectric.buildActivity(RequestStation.class).setup();
        RequestStation request = screen.get();
        type(request, R.id.inputLocationName, "Main Street Library");
        click(request, R.id.getCoordinatesCheckbox, R.id.btnSubmitRequest);
        assertTrue(Host.idleUntil(request::isFinishing, 10000));
        // Only after pause, stop and destroy must no GPS request remain on the shadow manager.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void requestStationNeedsANameAndGoesWithoutAFix() throws Exception {
        RequestStation request = start(RequestStation.class);
        int before = table("stationRequests").length();
        // With no name, nothing is sent and the row count stays the same.
        click(request, R.id.btnSubmitRequest);
        assertEquals(app.getString(R.string.supportLblLocationNameRequired), toast());
        assertEquals(before, table("stationRequests").length());

        // Coordinates asked for, but no provider has a fix: said so, and sent without them.
        type(request, R.id.inputLocationName, "Harbour car park");
        ((CheckBox) request.findViewById(R.id.getCoordinatesCheckbox)).setChecked(true);
        click(request, R.id.btnSubmitRequest);
        assertEquals(app.getString(R.string.stationsLblErrorGettingLocation), toast());
        assertTrue(Host.idleUntil(request::isFinishing, 10000));
        JSONObject saved = last("stationRequests");
        assertEquals("Harbour car park", saved.getString("locationName"));
        // The request is stored without coordinates, not with zero or placeholder values.
        assertFalse(saved.has("latitude"));
    }

    @Test
    public void appUpdatesPagesAndHideBox() {
        CallSupport support = start(CallSupport.class);
        click(support, R.id.viewUpdates);
        PageViewActivity updates = Host.nextStarted(support);
        ViewPager pager = (ViewPager) updates.findViewById(R.id.viewPager);
        // The pager's adapter is set only after the updates are loaded, so the test waits for it.
        assertTrue(Host.idleUntil(() -> pager.getAdapter() != null, 10000));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("What's new", text(updates, R.id.txtPageTitle));
        assertEquals("Charge from your phone", text(updates, R.id.appAlertTitle));
        ImageView image = (ImageView) updates.findViewById(R.id.appAlertImage);
        // The image arrives asynchronously too, after the text is shown.
        assertTrue(Host.idleUntil(() -> image.getDrawable() != null, 10000));

        click(updates, R.id.optHideUpdates);
        assertEquals("Your preferences have been updated", toast());
        // The default of false makes this fail if the preference was never written.
        assertTrue(app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).getBoolean("optHideUpdates", false));
        click(updates, R.id.btn_closePopup);
        // Closing the popup finishes the updates screen at once, with no wait needed.
        assertTrue(updates.isFinishing());
    }

    @Test
    public void versionLabel() {
        CallSupport support = start(CallSupport.class);
        // The label is the version string, a space, and then the version name.
        assertEquals(app.getString(R.string.supportLblVersion) + " 1.0", text(support, R.id.versionNumber));
    }
}
