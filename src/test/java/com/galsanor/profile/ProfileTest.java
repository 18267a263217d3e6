/*
 * Exercises the Profile tab and each of its edit screens as a signed-in member uses them, checking
 * the text shown on screen and the fields stored in the backend's user, contact and session data.
 * Edit screens are opened by clicking a Profile row and close on their back button, which saves.
 * The finished screen's result is handed back so Profile reloads, and waitFor then checks the
 * reloaded text. Other cases cover validation toasts that keep a screen open, screens opened with
 * no active login, and a session table emptied so saves are refused. Helpers at the end feed
 * gallery photos, wait for and pick spinner items, and sample the colour at the centre of the
 * profile picture.
 */
package com.galsanor.profile;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static com.galsanor.host.Host.toast;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galsanor.R;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;
import com.galsanor.login.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import backend.Backend;

/** P1–P10 and P23: the Profile tab and its edit screens, as a signed-in member uses them. */
public class ProfileTest extends ProfileBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void p1ShowsEveryRowOfMyProfile() throws Exception {
        // The JPEG is stored in the backend's photos table as base64 under "1.jpg", and
        // profilePhoto points to the URL that serves it; native graphics mode makes the image
        // decode to real pixels that assertPhoto can sample.
        Backend.put(backend.db(), "photos", new JSONObject().put("1.jpg", Base64.getEncoder().encodeToString(jpeg(0x0000CC))));
        user(1).put("profilePhoto", str(R.string.rest_url) + "photos/1.jpg");
        // Adding one SMS contact that carries a single subscription is what makes the SMS count
        // read 1.
        backend.table("contacts").put(new JSONObject("{id:650,userId:1,uri:'sms:2175550101',subscriptions:"
                + "[{subscriptionType:'CHARGE_SESSION_STOPPED',organizationId:0,locationId:0,stationId:0,userId:1}]}"));
        Profile p = openProfile();
        assertEquals("Alice Driver", text(p, R.id.profileName));
        assertEquals("Engineer", text(p, R.id.profileJobTitle));
        assertEquals("Example Labs", text(p, R.id.profileCompnayName));
        assertEquals("alice@example.com", text(p, R.id.profileEmail));
        assertEquals("alice@example.com", text(p, R.id.profileSignInEmail));
        assertEquals("12 Elm Street\nSpringfield, IL 62701", text(p, R.id.profileAddress));
        assertEquals("2175550101", text(p, R.id.profilePhone));
        assertFalse(((CheckBox) p.findViewById(R.id.requiredHandicapAccessCheckbox)).isChecked());
        assertEquals("2015 Nissan Leaf", text(p, R.id.vehicleMakeValue));
        assertEquals("EV 1234", text(p, R.id.vehicleLicensePlateValue));
        assertEquals("Visa 4242", text(p, R.id.creditCardBtn));
        assertTrue(shown(p, R.id.creditCardLayout));
        assertFalse(shown(p, R.id.payPalLayout));
        assertEquals("0 " + str(R.string.profileLblMonthlySubscriptions), text(p, R.id.subscriptionsBtn));
        assertEquals("3 " + str(R.string.profileLblEventsByEmail), text(p, R.id.emailNotificationAmount));
        assertEquals("1 " + str(R.string.profileLblEventBySms), text(p, R.id.smsNotificationAmount));
        assertEquals("0 " + str(R.string.profileLblEventsByApp), text(p, R.id.appNotificationAmount));
        // 0x0000CC differs from Color.BLUE only in blue, by 255 − 204 = 51, which is under near's
        // limit of 60.
        assertPhoto(p, Color.BLUE);
    }

    @Test
    public void p1AReplyLackingAKeyStillListsKeyFobsAndOpensTheRows() throws Exception {
        // Without licensePlate the profile reply fails to parse, giving the input-error toast, yet
        // the key fobs still load and the rows still open their edit screens.
        user(1).getJSONArray("vehicles").getJSONObject(0).remove("licensePlate");
        Profile p = openProfile();
        assertEquals(str(R.string.lblInputError), toast());
        android.view.ViewGroup fobs = p.findViewById(R.id.keyFObLinLayout);
        assertTrue(Host.idleUntil(() -> fobs.getChildCount() == 2, 10000));
        assertTrue(open(p, R.id.emailLayout) instanceof EditEmail);
    }

    @Test
    public void p2EditsNameTitleAndCompany() throws Exception {
        Profile p = openProfile();
        EditNameAndInfo e = open(p, R.id.ProfilenameAndInfo);
        assertEquals("Engineer", text(e, R.id.editTitle));
        // A blank last name is refused on back with a toast, and the screen stays open.
        type(e, R.id.editLastName, "");
        click(e, R.id.profileBack);
        assertEquals(str(R.string.profileLblFirstLastNameBlank), toast());
        assertFalse(e.isFinishing());
        type(e, R.id.editLastName, "Driver-Smith");
        type(e, R.id.editTitle, "Lead Engineer");
        type(e, R.id.editCompany, "Volt Works");
        click(e, R.id.profileBack);
        returns(e, p);
        waitFor(p, R.id.profileName, "Alice Driver-Smith");
        assertEquals("Lead Engineer", text(p, R.id.profileJobTitle));
        assertEquals("Volt Works", text(p, R.id.profileCompnayName));
        // The company is checked in the backend row as well as on screen, so the save really
        // reached the server.
        assertEquals("Volt Works", user(1).getString("company"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void p3ChangesTheProfilePicture() throws Exception {
        Profile p = openProfile();
        EditNameAndInfo e = open(p, R.id.ProfilenameAndInfo);
        click(e, R.id.profile_picture);
        // The click starts a chooser whose EXTRA_INTENT is the actual image picker.
        Intent chooser = shadowOf(e).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery answers with a red photo.
        Uri photo = Uri.parse("content://media/external/images/media/42");
        // Registering a stream for this content URI lets the screen read the JPEG bytes as though
        // a gallery served them.
        shadowOf(e.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(0xCC0000)));
        shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(Host.idleUntil(() -> user(1).has("profilePhoto"), 10000));
        try (InputStream in = new URL(user(1).getString("profilePhoto")).openStream()) {
            byte[] served = in.readAllBytes();
            // The served file must start with 0xFF 0xD8, the two bytes every JPEG begins with.
            assertEquals((byte) 0xFF, served[0]);
            assertEquals((byte) 0xD8, served[1]);
        }
        click(e, R.id.profileBack);
        returns(e, p);
        // The red pick 0xCC0000 is 51 from Color.RED in red and equal in the other channels, so
        // near accepts it.
        assertPhoto(p, Color.RED);
    }

    @Test
    public void p3APictureKeepsTheTypedFields() throws Exception {
        Profile p = openProfile();
        EditNameAndInfo e = open(p, R.id.ProfilenameAndInfo);
        type(e, R.id.editCompany, "Volt Works");
        galleryPicks(e, 0xCC0000);
        assertTrue(Host.idleUntil(() -> user(1).has("profilePhoto") && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // The company typed before the photo was picked is still in its field after the upload
        // finishes.
        assertEquals("Volt Works", text(e, R.id.editCompany));
    }

    @Test
    public void p3AFailedUploadClosesItsDialog() throws Exception {
        Profile p = openProfile();
        EditNameAndInfo e = open(p, R.id.ProfilenameAndInfo);
        // Emptying sessionTokens makes the backend refuse the upload, yet the progress dialog must
        // still close and no photo is stored.
        backend.db().put("sessionTokens", new JSONObject()); // the session has expired
        galleryPicks(e, 0xCC0000);
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertFalse(user(1).has("profilePhoto"));
    }

    @Test
    public void p4ChangesTheEmailAddress() throws Exception {
        Profile p = openProfile();
        EditEmail e = open(p, R.id.emailLayout);
        for (String[] wrong : new String[][]{{"", "profileLblEmailCannotBeEmpty"}, {"alice@example..com", "profileLblEmailIsInvalid"},
                {"alice@example", "profileLblEmailIsInvalid"}}) {
            // Each wrong address is typed, and the toast is looked up by its string name through
            // getIdentifier; the screen stays open after all three.
            type(e, R.id.editEmailAddress, wrong[0]);
            click(e, R.id.profileBack);
            assertEquals(str(e.getResources().getIdentifier(wrong[1], "string", e.getPackageName())), toast());
        }
        assertFalse(e.isFinishing());
        type(e, R.id.editEmailAddress, "alice.d@example.com");
        click(e, R.id.profileBack);
        returns(e, p);
        waitFor(p, R.id.profileEmail, "alice.d@example.com");
        assertEquals("alice.d@example.com", user(1).getString("email"));
        // The notification e-mail contact follows.
        assertTrue(Host.idleUntil(() -> "Subscription contact info updated!".equals(toast()), 10000));
        // Contact 601 is Alice's e-mail contact, and its uri follows the new address as a mailto:
        // URI.
        assertEquals("mailto:alice.d@example.com", backend.find("contacts", 601).getString("uri"));
        // The closed screen showed only its saving dialog, none for the contact update.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> ((android.content.ContextWrapper) d.getContext()).getBaseContext() == e).count());
    }

    @Test
    public void p4TakesCapitalLettersAndNeedsALogin() throws Exception {
        Profile p = openProfile();
        EditEmail e = open(p, R.id.emailLayout);
        type(e, R.id.editEmailAddress, "Alice.D@Example.com");
        click(e, R.id.profileBack);
        returns(e, p);
        assertTrue(Host.idleUntil(() -> "Subscription contact info updated!".equals(toast()), 10000));
        // The address is stored with its capital letters as typed.
        assertEquals("Alice.D@Example.com", user(1).getString("email"));
        // With no active login the save shows the database error toast instead.
        EditEmail out = openSignedOut(EditEmail.class);
        type(out, R.id.editEmailAddress, "alice@example.com");
        click(out, R.id.profileBack);
        assertEquals(str(R.string.lblDbError), toast());
    }

    @Test
    public void p4EmailContactIsCreatedWhenNoneExistsAndAnUnchangedEmailSavesNothing() throws Exception {
        Host.signIn(2);
        Profile p = openProfile();
        EditEmail e = open(p, R.id.signInEmailLayout);
        click(e, R.id.profileBack);
        assertTrue(e.isFinishing());
        // Leaving the address unchanged finishes the screen at once, and getBooleanExtra's default
        // of true makes a missing needsUpdate extra fail the check.
        assertFalse(shadowOf(e).getResultIntent().getBooleanExtra("needsUpdate", true));
        e = open(p, R.id.emailLayout);
        type(e, R.id.editEmailAddress, "bob.m@example.com");
        click(e, R.id.profileBack);
        returns(e, p);
        assertTrue(shadowOf(e).getResultIntent().getBooleanExtra("needsUpdate", false));
        assertTrue(Host.idleUntil(() -> "Subscription contact info added!".equals(toast()), 10000));
        // Bob has no e-mail contact, so a new one is appended; the last row of the contacts table
        // is checked.
        JSONObject created = backend.table("contacts").getJSONObject(backend.table("contacts").length() - 1);
        assertEquals(2, created.getLong("userId"));
        assertEquals("mailto:bob.m@example.com", created.getString("uri"));
    }

    @Test
    public void p5EditsThePostalAddress() throws Exception {
        Profile p = openProfile();
        EditAddress e = open(p, R.id.addressLayout);
        assertEquals("Springfield", text(e, R.id.editCity));
        type(e, R.id.editAddress, "7 Oak Avenue");
        type(e, R.id.editCity, "Chicago");
        type(e, R.id.editZipcode, "60601");
        click(e, R.id.profileBack);
        returns(e, p);
        // Profile joins street, city, the unchanged state IL and the zip code into a two-line
        // address.
        waitFor(p, R.id.profileAddress, "7 Oak Avenue\nChicago, IL 60601");
        assertEquals("Chicago", user(1).getString("city"));
    }

    @Test
    public void p6EditsThePhoneNumber() throws Exception {
        Profile p = openProfile();
        EditPhone e = open(p, R.id.phoneLayout);
        assertEquals("2175550101", text(e, R.id.editPhone));
        type(e, R.id.editPhone, "3125550142");
        click(e, R.id.profileBack);
        returns(e, p);
        waitFor(p, R.id.profilePhone, "3125550142");
        assertEquals("3125550142", user(1).getString("phone"));
    }

    @Test
    public void p7SetsHandicapAccess() throws Exception {
        Profile p = openProfile();
        p.findViewById(R.id.requiredHandicapAccessCheckbox).performClick();
        // Clicking the checkbox saves at once, with no edit screen; firstName is checked
        // afterwards to show the save left the other fields as they were.
        assertTrue(Host.idleUntil(() -> user(1).optBoolean("requireHandicapAccess"), 10000));
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("Alice", user(1).getString("firstName"));
    }

    @Test
    public void p7HandicapDialogClosesWhenTheSaveIsRefused() throws Exception {
        Profile p = openProfile();
        // Emptying the session table makes the save fail, and the dialog must close regardless.
        backend.db().put("sessionTokens", new JSONObject()); // the session has expired
        p.findViewById(R.id.requiredHandicapAccessCheckbox).performClick();
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    @Test
    public void p8ChangesThePassword() throws Exception {
        Profile p = openProfile();
        EditPassword e = open(p, R.id.passwordLayout);
        e.findViewById(R.id.currentPasswordField).requestFocus(); // the user taps the field
        type(e, R.id.currentPasswordField, "alice123");
        // With only the current password filled, the check for a blank new password rejects the
        // save before any request is sent.
        click(e, R.id.profileBack);
        assertEquals(str(R.string.profileLblNewPasswordBlank), toast());
        type(e, R.id.currentPasswordField, "wrong-one");
        type(e, R.id.newPasswordField, "charge2027");
        click(e, R.id.profileBack);
        // A wrong current password is rejected by the backend, and the screen stays open.
        assertTrue(Host.idleUntil(() -> str(R.string.profileLblCurrentPasswordIncorrect).equals(toast()), 10000));
        assertFalse(e.isFinishing());
        type(e, R.id.currentPasswordField, "alice123");
        click(e, R.id.profileBack);
        assertTrue(Host.idleUntil(e::isFinishing, 10000));
        assertEquals(str(R.string.profileLblPasswordSuccessfullyUpdated), toast());
        // The new password is stored in the user row, and the success toast appears as the screen
        // closes.
        assertEquals("charge2027", user(1).getString("password"));
    }

    @Test
    public void p8WithoutALoginShowsTheDbError() {
        EditPassword e = openSignedOut(EditPassword.class);
        e.findViewById(R.id.currentPasswordField).requestFocus();
        type(e, R.id.currentPasswordField, "alice123");
        type(e, R.id.newPasswordField, "charge2027");
        click(e, R.id.profileBack);
        // The condition never holds, so this lets 300 ms pass for the failing save to post its
        // toast.
        Host.idleUntil(() -> false, 300);
        assertEquals(str(R.string.lblDbError), toast());
    }

    @Test
    public void p9ShowsAndHidesTheNewPassword() {
        Profile p = openProfile();
        EditPassword e = open(p, R.id.passwordLayout);
        EditText field = e.findViewById(R.id.newPasswordField);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(e, R.id.unmaskNewPassword);
        // A null transformation method means the new password shows as plain text; a second click
        // masks it again.
        assertNull(field.getTransformationMethod());
        click(e, R.id.unmaskNewPassword);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void p10EditsTheVehicleAndLicencePlate() throws Exception {
        Profile p = openProfile();
        EditVehicle e = open(p, R.id.vehicleMakeModelLayout);
        Spinner years = e.findViewById(R.id.vehicleYears);
        Spinner models = e.findViewById(R.id.vehicleId);
        // Models come from the server for the selected year; 2015 and the Nissan Leaf are
        // preselected from Alice's vehicle.
        offered(models, "Nissan Leaf");
        assertEquals("2015", years.getSelectedItem());
        pick(years, "2010");
        // Choosing 2010 reloads the list, which then holds two models with Mini E at index 1.
        offered(models, "Tesla Roadster");
        assertEquals(2, models.getAdapter().getCount());
        assertEquals("Mini E", models.getAdapter().getItem(1));
        pick(models, "Mini E");
        type(e, R.id.licensePlate, "EV 2010");
        click(e, R.id.profileBack);
        returns(e, p);
        waitFor(p, R.id.vehicleMakeValue, "2010 Mini E");
        assertEquals("EV 2010", text(p, R.id.vehicleLicensePlateValue));
        // Changing the model changes the vehicle's id as well, to 201008.
        assertEquals(201008, user(1).getJSONArray("vehicles").getJSONObject(0).getLong("id"));
    }

    @Test
    public void p10OnlyAChangeIsSaved() throws Exception {
        Profile p = openProfile();
        EditVehicle e = open(p, R.id.vehicleLicensePlateLayout);
        offered(e.findViewById(R.id.vehicleId), "Nissan Leaf");
        click(e, R.id.profileBack);
        assertTrue(e.isFinishing());
        // Backing out with nothing changed finishes at once, and the default of true in
        // getBooleanExtra makes a missing needsUpdate extra fail.
        assertFalse(shadowOf(e).getResultIntent().getBooleanExtra("needsUpdate", true));
        // A new model with the same plate is a change.
        e = open(p, R.id.vehicleMakeModelLayout);
        // A different model with the plate left the same still counts as a change, and the plate
        // survives the save.
        Spinner models = e.findViewById(R.id.vehicleId);
        offered(models, "Nissan Leaf");
        pick(models, "BMW i3");
        click(e, R.id.profileBack);
        returns(e, p);
        waitFor(p, R.id.vehicleMakeValue, "2015 BMW i3");
        assertEquals("EV 1234", user(1).getJSONArray("vehicles").getJSONObject(0).getString("licensePlate"));
    }

    @Test
    public void p10BackBeforeTheModelsArriveKeepsTheScreen() throws Exception {
        Profile p = openProfile();
        EditVehicle e = open(p, R.id.vehicleLicensePlateLayout);
        type(e, R.id.licensePlate, "EV 5678");
        // Saving before the models list has loaded shows the vehicle-info error and keeps the
        // screen open, so the typed plate is saved only after a later back.
        click(e, R.id.profileBack);
        assertEquals(str(R.string.profileLblVehicleInfoError), toast());
        assertFalse(e.isFinishing());
        offered(e.findViewById(R.id.vehicleId), "Nissan Leaf");
        click(e, R.id.profileBack);
        returns(e, p);
        assertEquals("EV 5678", user(1).getJSONArray("vehicles").getJSONObject(0).getString("licensePlate"));
    }

    @Test
    public void p23SignsOut() {
        Profile p = openProfile();
        click(p, R.id.signOutLink);
        confirm(true);
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Sign-out starts Login with FLAG_ACTIVITY_CLEAR_TOP, finishes Profile, and leaves no
        // Authentication row marked active.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(p.isFinishing());
        assertEquals(0, new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDB()
                .rawQuery("Select * from Authentication where Active=1", new String[0]).getCount());
    }

    /** Taps the picture; the gallery answers with a photo of one colour. */
    static void galleryPicks(EditNameAndInfo e, int rgb) throws Exception {
        // These are the same steps p3 takes inline: the chooser intent is taken, a JPEG of the
        // given colour is registered under a fixed content URI, and RESULT_OK is sent back with
        // that URI.
        click(e, R.id.profile_picture);
        Intent chooser = shadowOf(e).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/42");
        shadowOf(e.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(rgb)));
        shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Waits until the server's models for the year are shown with item selected, and no load is left. */
    static void offered(Spinner models, String item) {
        // First waits for an adapter that has the item selected, then lets 400 ms run so any later
        // load can land, and checks the selection again after settle.
        assertTrue(Host.idleUntil(() -> models.getAdapter() != null && item.equals(models.getSelectedItem()), 10000));
        Host.idleUntil(() -> false, 400);
        settle();
        assertEquals(item, models.getSelectedItem());
    }

    /** Picks an item as the spinner's own list does (Robolectric's shadow calls the listener at once, and again later). */
    static void pick(Spinner s, String item) {
        // The property is on only while setSelection runs, so the real selection path is used
        // here, and the finally clears it so other spinners are not affected.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            s.setSelection(indexOf(s, item));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    static int indexOf(Spinner s, String item) {
        // Linear search of the adapter; an item it does not offer fails the test with an
        // AssertionError.
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (item.equals(s.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** Waits for the round profile picture and checks the colour at its centre. */
    static void assertPhoto(Profile p, int colour) {
        ImageView picture = p.findViewById(R.id.profile_picture);
        // Waits for a bitmap drawable whose centre pixel is near the colour, which allows for the
        // photo arriving after the screen loads.
        assertTrue(Host.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && near(centre(picture), colour), 10000));
    }

    static int centre(ImageView v) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // The pixel is taken at integer half of the width and half of the height of the drawable's
        // bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static boolean near(int a, int b) {
        // Each channel must differ by less than 60, to allow for JPEG compression and scaling; for
        // example 204 against 255 differs by 51 and passes.
        return Math.abs(Color.red(a) - Color.red(b)) < 60 && Math.abs(Color.green(a) - Color.green(b)) < 60
                && Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }
}
