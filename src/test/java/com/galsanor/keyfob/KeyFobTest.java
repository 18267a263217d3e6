/*
 * Drives the key-fob screens as a user would, from the Profile tab or a station's location screen,
 * and checks both what the screens show and what the backend replacement's keyFobs and
 * keyFobOrders tables hold afterwards. The assertions expect two fobs listed at the start: row 0
 * with tag 04A1B2C3 (record 701, enabled) and row 1 with 04D4E5F6 (record 702, disabled). Server
 * results arrive asynchronously, so each check after a round trip goes through Host.idleUntil with
 * a 10-second bound rather than asserting at once.
 */
package com.galsanor.keyfob;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static com.galsanor.host.Host.toast;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galsanor.R;
import com.galsanor.host.Host;
import com.galsanor.profile.Profile;
import com.galsanor.profile.ProfileBase;
import com.galsanor.stations.StationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** K1–K6: key fobs from the Profile tab, and the key-fob notice on a location. */
public class KeyFobTest extends ProfileBase {

    @Test
    public void k1AddsAKeyFob() throws Exception {
        Profile p = openProfile();
        AddKeyFob a = open(p, R.id.addKeyFobToProfileBtn);
        tapField(a);
        type(a, R.id.editKeyFobNumber, "04AA77EE");
        click(a, R.id.backButton);
        confirm(true);
        returns(a, p);
        // The list reaches 3 rows only after Profile reloads on return: the two existing fobs plus
        // the new one, which lands at index 2 both on screen and in the keyFobs table.
        assertTrue(Host.idleUntil(() -> fobs(p).getChildCount() == 3, 10000));
        assertEquals("04AA77EE", rowTag(p, 2));
        JSONObject saved = backend.table("keyFobs").getJSONObject(2);
        assertEquals(1, saved.getLong("userId"));
        assertTrue(saved.getBoolean("enabled"));
    }

    @Test
    public void k1LeavesWithoutSavingOnAnEmptyTagOrNo() throws Exception {
        Profile p = openProfile();
        AddKeyFob a = open(p, R.id.addKeyFobToProfileBtn);
        tapField(a);
        // With nothing typed, pressing back finishes at once and no confirm step is answered.
        click(a, R.id.backButton);
        assertTrue(a.isFinishing());
        a = open(p, R.id.addKeyFobToProfileBtn);
        tapField(a);
        type(a, R.id.editKeyFobNumber, "04BB0000");
        click(a, R.id.backButton);
        // Declining the save still closes the screen.
        confirm(false);
        assertTrue(a.isFinishing());
        // A tag already registered is refused by the server; the screen stays.
        a = open(p, R.id.addKeyFobToProfileBtn);
        tapField(a);
        type(a, R.id.editKeyFobNumber, "04A1B2C3");
        click(a, R.id.backButton);
        confirm(true);
        // No finish follows a refused tag, so the wait is on the latest dialog closing; keyFobs
        // keeps its two rows afterwards.
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertFalse(a.isFinishing());
        assertEquals(2, backend.table("keyFobs").length());
    }

    @Test
    public void k1SaysWhenTheKeyFobCannotBeAdded() {
        // Opened through openSignedOut, the add fails: the error toast is awaited, the screen
        // stays open and no record is added.
        AddKeyFob a = openSignedOut(AddKeyFob.class);
        tapField(a);
        type(a, R.id.editKeyFobNumber, "04AA77EE");
        click(a, R.id.backButton);
        confirm(true);
        assertTrue(Host.idleUntil(() -> str(R.string.profileLblErrorAddingKeyFob).equals(toast()), 10000));
        assertFalse(a.isFinishing());
        assertEquals(2, backend.table("keyFobs").length());
    }

    @Test
    public void k2ListsMyKeyFobs() {
        Profile p = openProfile();
        // Rows follow the keyFobs order; only the second fob shows the deactivated marker.
        assertTrue(Host.idleUntil(() -> fobs(p).getChildCount() == 2, 10000));
        assertEquals("04A1B2C3", rowTag(p, 0));
        assertEquals("04D4E5F6", rowTag(p, 1));
        assertFalse(deactivatedShown(p, 0));
        assertTrue(deactivatedShown(p, 1));
    }

    @Test
    public void k3DeactivatesAndReactivatesAKeyFob() throws Exception {
        Profile p = openProfile();
        assertTrue(Host.idleUntil(() -> fobs(p).getChildCount() == 2, 10000));
        EditKeyFob e = openRow(p, 0);
        assertEquals("04A1B2C3", text(e, R.id.keyFobId));
        // Deactivating row 0 disables record 701; the reloaded list must then show row 0 as
        // deactivated too, still with two rows.
        click(e, R.id.deactivateBtn);
        returns(e, p);
        assertFalse(backend.find("keyFobs", 701).getBoolean("enabled"));
        assertTrue(Host.idleUntil(() -> fobs(p).getChildCount() == 2 && deactivatedShown(p, 0), 10000));
        // Record 702 starts disabled, so its button reads Reactivate, and the same button enables
        // it.
        e = openRow(p, 1);
        assertEquals(str(R.string.profileLblReactivate), text(e, R.id.deactivateBtn));
        click(e, R.id.deactivateBtn);
        returns(e, p);
        assertTrue(backend.find("keyFobs", 702).getBoolean("enabled"));
    }

    @Test
    public void k4RemovesAKeyFob() throws Exception {
        Profile p = openProfile();
        assertTrue(Host.idleUntil(() -> fobs(p).getChildCount() == 2, 10000));
        EditKeyFob e = openRow(p, 1);
        // Removal goes through the confirm; afterwards record 702 is gone and the list shrinks to
        // one row.
        click(e, R.id.removeFromProfileBtn);
        confirm(true);
        returns(e, p);
        assertNull(backend.find("keyFobs", 702));
        assertTrue(Host.idleUntil(() -> fobs(p).getChildCount() == 1, 10000));
    }

    @Test
    public void k5OrdersAKeyFob() throws Exception {
        Profile p = openProfile();
        OrderKeyFob o = open(p, R.id.orderKeyFobButton);
        // Quantity 0 with the address fields still empty is refused with a toast, and the screen
        // stays for the second try.
        type(o, R.id.orderKeyFobQuantity, "0");
        click(o, R.id.orderKeyFobSubmit);
        assertEquals(str(R.string.profileLblAllFieldsRequired), toast());
        type(o, R.id.orderKeyFobQuantity, "2");
        type(o, R.id.orderKeyFobAddress, "12 Elm Street");
        type(o, R.id.orderKeyFobCity, "Springfield");
        type(o, R.id.orderKeyFobState, "IL");
        type(o, R.id.orderKeyFobZipcode, "62701");
        click(o, R.id.orderKeyFobSubmit);
        // Changing user 1's phone after submitting means the final wait on profilePhone passes
        // only if Profile fetches the user again on return.
        user(1).put("phone", "2175550999");
        returns(o, p);
        assertEquals(str(R.string.orderKeyFobLblOrdered), toast());
        // The newest order is the last entry of keyFobOrders.
        JSONObject order = backend.table("keyFobOrders").getJSONObject(backend.table("keyFobOrders").length() - 1);
        assertEquals(1, order.getLong("userId"));
        assertEquals(2, order.getInt("quantity"));
        assertEquals("ORDERED", order.getString("status"));
        waitFor(p, R.id.profilePhone, "2175550999");
    }

    @Test
    public void k6ALocationShowsThatItNeedsAKeyFob() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location 101 needs no fob, so the marker is hidden and the phone line shows the n/a
        // string; location 102 needs one, and its phone line shows the key-fob label instead.
        StationView plain = location("101");
        assertFalse(shown(plain, R.id.locKeyfob));
        assertEquals(str(R.string.lblNa), text(plain, R.id.locPhone));
        StationView fob = location("102");
        assertTrue(shown(fob, R.id.locKeyfob));
        assertEquals(str(R.string.stationLblKeyFob), text(fob, R.id.locPhone));
        // The order button on a location that needs a fob starts OrderKeyFob.
        assertTrue(open(fob, R.id.orderKeyFob) instanceof OrderKeyFob);
    }

    /**
     * Builds StationView for a location id with numAvail 1 and waits until both the phone and the
     * name text are filled, which marks the location details as loaded.
     */
    static StationView location(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StationView.class).putExtra("id", id).putExtra("numAvail", 1);
        StationView s = Robolectric.buildActivity(StationView.class, i).setup().get();
        assertTrue(Host.idleUntil(() -> !text(s, R.id.locPhone).isEmpty() && !text(s, R.id.locationName).isEmpty(), 10000));
        return s;
    }

    /** The user taps into the tag field (a device gives no initial focus in touch mode). */
    static void tapField(AddKeyFob a) {
        a.findViewById(R.id.editKeyFobNumber).requestFocus();
    }

    /**
     * The container Profile fills with one child per key fob, in list order.
     */
    static ViewGroup fobs(Profile p) {
        return p.findViewById(R.id.keyFObLinLayout);
    }

    static String rowTag(Profile p, int i) {
        return ((android.widget.TextView) fobs(p).getChildAt(i).findViewById(R.id.keyFobId)).getText().toString();
    }

    /**
     * A row counts as deactivated only while its marker view is VISIBLE.
     */
    static boolean deactivatedShown(Profile p, int i) {
        return fobs(p).getChildAt(i).findViewById(R.id.keyFObdeactivated).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicking the row's horizontal part starts EditKeyFob from Profile; nextStarted builds it, or
     * yields null if nothing was started.
     */
    static EditKeyFob openRow(Profile p, int i) {
        fobs(p).getChildAt(i).findViewById(R.id.keyfobHorizontal).performClick();
        return Host.nextStarted(p);
    }
}
