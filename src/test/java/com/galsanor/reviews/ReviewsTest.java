/*
 * Tests the review jobs through real screens against the backend rows: posting a review from the
 * charger, listing a location's reviews, and the star summary on station details. Station and
 * charger screens come from FavoritesHost helpers. The tests wait on a view's text to know when
 * the reviews have loaded, then check the review count and count gold stars by the drawable
 * resource they were built from.
 */
package com.galsanor.reviews;

import static com.galsanor.host.Host.text;
import static backend.Backend.obj;
import static backend.Backend.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.favorites.FavoritesHost;
import com.galsanor.host.Host;
import com.galsanor.stations.StationView;
import com.galsanor.stations.Stations;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Reviews, JOBS.md §8 (R1–R3). */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends FavoritesHost {

    /**
     * STARS are the five stars of a review row or of the station's summary; AVERAGE are the
     * averages header on the reviews list.
     */
    private static final int[] STARS = {R.id.star01, R.id.star02, R.id.star03, R.id.star04, R.id.star05};
    private static final int[] AVERAGE = {R.id.avgStar01, R.id.avgStar02, R.id.avgStar03, R.id.avgStar04, R.id.avgStar05};

    /** The number of gold stars, which must be the first ones. */
    private static int goldStars(View root, int[] ids) {
        // n counts gold stars seen so far. At each gold one the assertion needs i == n, so gold,
        // gold, grey, gold fails at i = 3 with n = 2.
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            ImageView star = (ImageView) root.findViewById(ids[i]);
            if (star.getDrawable() != null && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_gold) {
                assertEquals("stars fill from the first", i, n);
                n++;
            }
        }
        return n;
    }

    private static View screen(android.app.Activity a) {
        // The decor view covers the whole window, so text lookups reach every view of the
        // activity.
        return a.getWindow().getDecorView();
    }

    /** Station details with the location's reviews loaded. */
    private static StationView rated(Stations s, String locationName) {
        // The review count text is empty until the location's reviews arrive, so a non-empty count
        // means they are loaded.
        StationView v = details(s, locationName);
        waitFor(() -> text(screen(v), R.id.numReviews).length() > 0);
        return v;
    }

    private void review(long locationId, int rating, long postedDate) {
        // Adds a review by user 2 with a fresh id, so Alice's own writes stay apart.
        backend.table("reviews").put(obj("id", backend.newId(), "locationId", locationId, "userId", 2,
                "rating", rating, "comment", "rated " + rating, "postedDate", postedDate));
    }

    @Test
    public void writeAReviewAtTheCharger() {
        long before = System.currentTimeMillis();
        // The review screen opened from the charger is filled with the station's location once its
        // text appears.
        Charge c = atCharger("GN-1003"); // Westlake Center, location 102
        c.findViewById(R.id.icon_user_review).performClick();
        UserReviews w = Host.nextStarted(c);
        waitFor(() -> text(screen(w), R.id.userReviewCompanyName).length() > 0);
        assertEquals("Westlake Center", text(screen(w), R.id.userReviewCompanyName));
        assertEquals("400 Pine St", text(screen(w), R.id.userReviewAddress));
        assertEquals("Seattle, WA 98101", text(screen(w), R.id.userReviewAddress2));

        ((RatingBar) w.findViewById(R.id.ratingBar)).setRating(3.5f); // rounded to whole stars: 4
        ((EditText) w.findViewById(R.id.inputComments)).setText("Quick top-up, friendly staff.");
        w.findViewById(R.id.btnSubmitReview).performClick();
        waitFor(w::isFinishing);

        // The last row of the reviews table is the one just posted.
        JSONObject posted = backend.table("reviews").optJSONObject(backend.table("reviews").length() - 1);
        assertEquals(102, posted.optLong("locationId"));
        assertEquals(1, posted.optLong("userId"));
        // The 3.5 set on the bar is posted as the whole number 4.
        assertEquals(4, posted.optInt("rating"));
        assertEquals("Quick top-up, friendly staff.", posted.optString("comment"));
        // postedDate must lie between the test's start and now, so it is stamped when the review
        // is sent.
        assertTrue(posted.optLong("postedDate") >= before && posted.optLong("postedDate") <= System.currentTimeMillis());
    }

    @Test
    public void readALocationsReviews() {
        placeDevice(PIKE_LAT, PIKE_LNG);
        StationView v = rated(stationsTab(), "Pike Place Market Garage");
        v.findViewById(R.id.numReviews).performClick();
        ViewUserReviews r = Host.nextStarted(v);
        LinearLayout rows = (LinearLayout) r.findViewById(R.id.reviewAveragesContent);
        // Pike Place has two reviews; their rows are added to reviewAveragesContent once loaded.
        waitFor(() -> rows.getChildCount() == 2);

        assertEquals("2 " + app.getString(R.string.stationsLblCommentsAvailable), text(screen(r), R.id.numReviews));
        // The newest review is listed first; its date is formatted with the app's lblDateFormat.
        View newest = rows.getChildAt(0);
        assertEquals("Good chargers, the garage is a bit dark.", text(newest, R.id.reviewComment));
        assertEquals(new SimpleDateFormat(app.getString(R.string.lblDateFormat)).format(new Date(1796800000000L)),
                text(newest, R.id.reviewDate));
        assertEquals(4, goldStars(newest, STARS));
        assertEquals(5, goldStars(rows.getChildAt(1), STARS));
        assertEquals(5, goldStars(screen(r), AVERAGE)); // (5 + 4) / 2 = 4.5 rounds up
        r.findViewById(R.id.backButton).performClick();
        assertTrue(r.isFinishing());
    }

    @Test
    public void ratingSummaryOnStationDetails() {
        placeDevice(PIKE_LAT, PIKE_LNG);
        StationView v = rated(stationsTab(), "Pike Place Market Garage");
        assertEquals("2 " + app.getString(R.string.stationsLblCommentsAvailable), text(screen(v), R.id.numReviews));
        assertEquals(5, goldStars(screen(v), STARS));
    }

    /** Unrated (0-star) reviews count but stay out of the average; no reviews, no link; some networks show none. */
    @Test
    public void ratingSummaryRules() {
        placeDevice(PIKE_LAT, PIKE_LNG);
        Stations s = stationsTab();
        // With no reviews the count is 0, no star is gold, and tapping the count opens nothing.
        StationView none = rated(s, "Pioneer Square Lot"); // location 103: no reviews
        assertEquals("0 " + app.getString(R.string.stationsLblCommentsAvailable), text(screen(none), R.id.numReviews));
        assertEquals(0, goldStars(screen(none), STARS));
        none.findViewById(R.id.numReviews).performClick();
        assertNull(shadowOf(none).getNextStartedActivity());

        review(103, 3, 1796000000000L);
        review(103, 4, 1796100000000L);
        review(103, 0, 1796200000000L);
        // Opening the details again reloads the reviews, so the three new rows are counted.
        StationView rated = rated(s, "Pioneer Square Lot");
        assertEquals("3 " + app.getString(R.string.stationsLblCommentsAvailable), text(screen(rated), R.id.numReviews));
        assertEquals(4, goldStars(screen(rated), STARS)); // (3 + 4) / 2 = 3.5 rounds up; the 0 is left out

        // Renaming organisation 1 to Unmanaged hides both the ratings and the add-location control
        // on that station.
        put(backend.find("organizations", 1), "name", "Unmanaged");
        StationView unmanaged = details(s, "Pioneer Square Lot");
        assertEquals(View.GONE, unmanaged.findViewById(R.id.userRatingsWrapper).getVisibility());
        assertEquals(View.GONE, unmanaged.findViewById(R.id.addLocation).getVisibility());
    }
}
