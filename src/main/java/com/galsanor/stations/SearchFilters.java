/*
 * Lets the user pick station search filters and hands the chosen set back to the screen that
 * started it. A SearchFiltersEntity arrives in the launching intent under "filtersEntity" and
 * holds the filter values as ints and booleans. A StationEntity holds the on-screen buttons and
 * images together with a selected flag for each. initViews binds the views and paints them from
 * the filter values, and onClick then updates both objects together on every tap. Apply returns
 * the entity with result code 5, clear resets every filter to its default and returns it with code
 * 6, and a plain back press sets no result.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanor.R;

/**
 * Serves as the single click listener for every control on the screen, so each view registered in
 * initViews is routed through the id switch in onClick.
 */
public class SearchFilters extends Activity implements View.OnClickListener {

    /**
     * The back control is a TextView rather than a Button, but it is wired to the same listener
     * and handled in onClick like the others.
     */
    private TextView backButton;

    // Buttons variable
    private Button applyFiltersBtn, clearFiltersBtn;
    /**
     * Pairs each filter view with its selected flag; onClick reads these flags to toggle controls
     * and to combine two flags into one network or price code.
     */
    StationEntity stationEntity = new StationEntity();
    /**
     * Replaced in onCreate by the object from the intent, so every tap edits the object that was
     * passed in, and that same object is put into the result on apply or clear.
     */
    SearchFiltersEntity filtersEntity = new SearchFiltersEntity();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so the opening transition slides this screen in from the
        // right while the previous one slides out to the left; the back paths play the reverse.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchfilters);
        // The launching intent must carry a SearchFiltersEntity under this key, because initViews
        // reads its fields straight away with no default to fall back on.
        filtersEntity = (SearchFiltersEntity) getIntent().getSerializableExtra("filtersEntity");

        // initViews runs here and again from onResume, which the framework calls after onCreate,
        // so on first launch the views are bound and painted twice.
        initViews();
    }

    // All view find by ids
    public void initViews() {

        // Binding must finish before the painting further down, because every branch there calls
        // getters on stationEntity that return the views stored here; calling initViews again only
        // rebinds the same ids and replaces the listeners.
        applyFiltersBtn = (Button) findViewById(R.id.applyFiltersBtn);
        clearFiltersBtn = (Button) findViewById(R.id.clearFiltersBtn);

        backButton = (TextView) findViewById(R.id.backButton);

        // Set onclickListener for Buttons
        applyFiltersBtn.setOnClickListener(this);
        clearFiltersBtn.setOnClickListener(this);

        backButton.setOnClickListener(this);

        // stationEntity keeps its own references to each filter view, so onClick reaches them
        // through its getters rather than through fields of this activity.
        stationEntity.setAvailableStations((Button) findViewById(R.id.filtersStatusAvailable));
        stationEntity.setInUseStations((Button) findViewById(R.id.filtersStatusInuse));
        stationEntity.setAllStations((Button) findViewById(R.id.filtersStatusAll));
        stationEntity.setRadiusScreen((Button) findViewById(R.id.filtersDistanceScreen));
        stationEntity.setRadius1((Button) findViewById(R.id.filtersDistance1mi));
        stationEntity.setRadius5((Button) findViewById(R.id.filtersDistance5mi));
        stationEntity.setRadius25((Button) findViewById(R.id.filtersDistance25mi));
        stationEntity.setRadius50((Button) findViewById(R.id.filtersDistance50mi));
        stationEntity.setPower1((ImageView) findViewById(R.id.filtersPowerLevel1));
        stationEntity.setPower2((ImageView) findViewById(R.id.filtersPowerLevel2));
        stationEntity.setPower3((ImageView) findViewById(R.id.filtersPowerLevel3));
        stationEntity.setHandicap((ImageView) findViewById(R.id.filtersHandicapAccess));
        stationEntity.setNetworkEV((Button) findViewById(R.id.filtersNetworkGalsaNor));
        stationEntity.setNetworkOther((Button) findViewById(R.id.filtersNetworkOther));
        stationEntity.setPriceFree((Button) findViewById(R.id.filtersPriceFree));
        stationEntity.setPriceFeesApply((Button) findViewById(R.id.filtersPriceFeesApply));

        // All sixteen filter views share this activity as listener; a view added here also needs a
        // case in onClick, or its taps reach the default branch and do nothing.
        stationEntity.getAvailableStations().setOnClickListener(this);
        stationEntity.getInUseStations().setOnClickListener(this);
        stationEntity.getAllStations().setOnClickListener(this);
        stationEntity.getRadiusScreen().setOnClickListener(this);
        stationEntity.getRadius1().setOnClickListener(this);
        stationEntity.getRadius5().setOnClickListener(this);
        stationEntity.getRadius25().setOnClickListener(this);
        stationEntity.getRadius50().setOnClickListener(this);
        stationEntity.getPower1().setOnClickListener(this);
        stationEntity.getPower2().setOnClickListener(this);
        stationEntity.getPower3().setOnClickListener(this);
        stationEntity.getHandicap().setOnClickListener(this);
        stationEntity.getNetworkEV().setOnClickListener(this);
        stationEntity.getNetworkOther().setOnClickListener(this);
        stationEntity.getPriceFree().setOnClickListener(this);
        stationEntity.getPriceFeesApply().setOnClickListener(this);

        // Status: 0 = available, 1 = in use, anything else = all
        if (filtersEntity.getFilterStatus() == 1) {
            stationEntity.setAvailableStationsSelected(false);
            stationEntity.setInUseStationsSelected(true);
            stationEntity.setAllStationsSelected(false);
            // All takes the left-rounded drawables and In use the right-rounded ones, with
            // Available between them using plain filter_on or filter_off; each branch sets all
            // three so exactly one shows as on.
            stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_off_left);
            stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_on_right);
        } else if (filtersEntity.getFilterStatus() == 0) {
            stationEntity.setAvailableStationsSelected(true);
            stationEntity.setInUseStationsSelected(false);
            stationEntity.setAllStationsSelected(false);
            stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_off_left);
            stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_on);
            stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_off_right);
        } else {
            // onClick and clear write 2 for this case, so 2 is the usual value here, but a stored
            // 7, for example, would also display as All.
            stationEntity.setAvailableStationsSelected(false);
            stationEntity.setInUseStationsSelected(false);
            stationEntity.setAllStationsSelected(true);
            stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_on_left);
            stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_off_right);
        }

        // Distance holds a radius in miles, 1, 5, 25 or 50; every other value, including the 0
        // that the screen button and clear write, selects the screen option. For example, a value
        // of 10 matches no branch and falls to the final else, lighting the screen button.
        if (filtersEntity.getFilterDistance() == 1) {
            stationEntity.setRadiusScreenselected(false);
            stationEntity.setRadius1selected(true);
            stationEntity.setRadius5selected(false);
            stationEntity.setRadius25selected(false);
            stationEntity.setRadius50selected(false);
            // The distance row runs screen, 1, 5, 25, 50 from left to right, so only the screen
            // and 50 buttons use rounded drawables and the three middle ones switch between
            // filter_on and filter_off.
            stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
            stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_on);
            stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
        } else if (filtersEntity.getFilterDistance() == 5) {
            stationEntity.setRadiusScreenselected(false);
            stationEntity.setRadius1selected(false);
            stationEntity.setRadius5selected(true);
            stationEntity.setRadius25selected(false);
            stationEntity.setRadius50selected(false);
            stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
            stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_on);
            stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
        } else if (filtersEntity.getFilterDistance() == 25) {
            stationEntity.setRadiusScreenselected(false);
            stationEntity.setRadius1selected(false);
            stationEntity.setRadius5selected(false);
            stationEntity.setRadius25selected(true);
            stationEntity.setRadius50selected(false);
            stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
            stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_on);
            stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
        } else if (filtersEntity.getFilterDistance() == 50) {
            stationEntity.setRadiusScreenselected(false);
            stationEntity.setRadius1selected(false);
            stationEntity.setRadius5selected(false);
            stationEntity.setRadius25selected(false);
            stationEntity.setRadius50selected(true);
            stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
            stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_on_right);
        } else {
            stationEntity.setRadiusScreenselected(true);
            stationEntity.setRadius1selected(false);
            stationEntity.setRadius5selected(false);
            stationEntity.setRadius25selected(false);
            stationEntity.setRadius50selected(false);
            stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_on_left);
            stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
            stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
        }

        // The three power images and the handicap image are independent toggles: each flag is
        // copied from the filter value and the image swaps between its plain drawable and its _on
        // drawable.
        if (filtersEntity.isFilterPowerLevel1()) {
            stationEntity.setPower1selected(true);
            stationEntity.getPower1().setImageResource(R.drawable.filters_power_level1_on);
        } else {
            stationEntity.setPower1selected(false);
            stationEntity.getPower1().setImageResource(R.drawable.filters_power_level1);
        }
        if (filtersEntity.isFilterPowerLevel2()) {
            stationEntity.setPower2selected(true);
            stationEntity.getPower2().setImageResource(R.drawable.filters_power_level2_on);
        } else {
            stationEntity.setPower2selected(false);
            stationEntity.getPower2().setImageResource(R.drawable.filters_power_level2);
        }
        if (filtersEntity.isFilterPowerLevel3()) {
            stationEntity.setPower3selected(true);
            stationEntity.getPower3().setImageResource(R.drawable.filters_power_level3_on);
        } else {
            stationEntity.setPower3selected(false);
            stationEntity.getPower3().setImageResource(R.drawable.filters_power_level3);
        }
        if (filtersEntity.isFilterHandicap()) {
            stationEntity.setHandicapselected(true);
            stationEntity.getHandicap().setImageResource(R.drawable.filters_handicap_on);
        } else {
            stationEntity.setHandicapselected(false);
            stationEntity.getHandicap().setImageResource(R.drawable.filters_handicap);
        }

        // Network and price are bit-like pairs: 1 = first only, 2 = second only, 3 = both, 0 = none
        if (filtersEntity.getFilterNetwork() == 1) {
            stationEntity.setNetworkEVSelected(true);
            stationEntity.setNetworkOtherSelected(false);
            // The stored code fixes both flags at once; for example, a stored 3 marks both network
            // options as selected, so a later tap on either button in onClick starts from both
            // being on.
            stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_on);
            stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_off);
        } else if (filtersEntity.getFilterNetwork() == 2) {
            stationEntity.setNetworkEVSelected(false);
            stationEntity.setNetworkOtherSelected(true);
            stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_off);
            stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_on);
        } else if (filtersEntity.getFilterNetwork() == 3) {
            stationEntity.setNetworkEVSelected(true);
            stationEntity.setNetworkOtherSelected(true);
            stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_on);
            stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_on);
        } else {
            // Code 0 and any code outside 1 to 3 show both network buttons off.
            stationEntity.setNetworkEVSelected(false);
            stationEntity.setNetworkOtherSelected(false);
            stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_off);
            stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_off);
        }
        // Price uses the same encoding as network, with Free as the first option and Fees apply as
        // the second; for example, 2 lights only Fees apply.
        if (filtersEntity.getFilterPrice() == 1) {
            stationEntity.setPriceFreeSelected(true);
            stationEntity.setPriceFeesApplySelected(false);
            stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_on);
            stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_off);
        } else if (filtersEntity.getFilterPrice() == 2) {
            stationEntity.setPriceFreeSelected(false);
            stationEntity.setPriceFeesApplySelected(true);
            stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_off);
            stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_on);
        } else if (filtersEntity.getFilterPrice() == 3) {
            stationEntity.setPriceFreeSelected(true);
            stationEntity.setPriceFeesApplySelected(true);
            stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_on);
            stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_on);
        } else {
            // As with network, 0 or any unknown code leaves both price buttons off.
            stationEntity.setPriceFreeSelected(false);
            stationEntity.setPriceFeesApplySelected(false);
            stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_off);
            stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_off);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes without any call to setResult, so the caller gets the
        // framework default of RESULT_CANCELED with no data, and the taps made here are not handed
        // back.
        super.onBackPressed();

        // Called after super.onBackPressed so the closing transition mirrors the one set in
        // onCreate, with this screen sliding out to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    }

    // All onclickListener work on Button.
    @Override
    public void onClick(View v) {

        // Each case keeps two things in step: the value in filtersEntity that goes back to the
        // caller, and the selected flag plus drawable in stationEntity that the user sees.
        // Changing one without the other would let the screen show a choice that is not returned,
        // or make later toggles start from the wrong flag.
        switch (v.getId()) {
            case R.id.backButton:
                // onBackPressed sets the same transition again after finishing, so the screen
                // closes with the slide-out-right animation either way.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                onBackPressed();
                break;

            case R.id.filtersStatusAll:
                // Tapping All writes 2, a value initViews treats as the all case; the row allows a
                // single choice, so all three flags and drawables are reset rather than toggled.
                filtersEntity.setFilterStatus(2);
                stationEntity.setAvailableStationsSelected(false);
                stationEntity.setInUseStationsSelected(false);
                stationEntity.setAllStationsSelected(true);
                stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_on_left);
                stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_off_right);
                break;

            case R.id.filtersStatusAvailable:
                // Available is stored as 0 and In use below as 1, matching the two explicit checks
                // in initViews.
                filtersEntity.setFilterStatus(0);
                stationEntity.setAvailableStationsSelected(true);
                stationEntity.setInUseStationsSelected(false);
                stationEntity.setAllStationsSelected(false);
                stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_off_left);
                stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_on);
                stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_off_right);
                break;

            case R.id.filtersStatusInuse:
                filtersEntity.setFilterStatus(1);
                stationEntity.setAvailableStationsSelected(false);
                stationEntity.setInUseStationsSelected(true);
                stationEntity.setAllStationsSelected(false);
                stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_off_left);
                stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_on_right);
                break;

            case R.id.filtersDistanceScreen:
                // The screen option is stored as 0, which matches none of the radius checks in
                // initViews and so is repainted as the screen option on resume.
                filtersEntity.setFilterDistance(0);
                stationEntity.setRadiusScreenselected(true);
                stationEntity.setRadius1selected(false);
                stationEntity.setRadius5selected(false);
                stationEntity.setRadius25selected(false);
                stationEntity.setRadius50selected(false);
                stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_on_left);
                stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
                break;

            case R.id.filtersDistance1mi:
                // Each radius button stores its mile value directly; only one choice is active at
                // a time, so the other four flags are cleared and their drawables turned off.
                filtersEntity.setFilterDistance(1);
                stationEntity.setRadiusScreenselected(false);
                stationEntity.setRadius1selected(true);
                stationEntity.setRadius5selected(false);
                stationEntity.setRadius25selected(false);
                stationEntity.setRadius50selected(false);
                stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
                stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_on);
                stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
                break;

            case R.id.filtersDistance5mi:
                filtersEntity.setFilterDistance(5);
                stationEntity.setRadiusScreenselected(false);
                stationEntity.setRadius1selected(false);
                stationEntity.setRadius5selected(true);
                stationEntity.setRadius25selected(false);
                stationEntity.setRadius50selected(false);
                stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
                stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_on);
                stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
                break;

            case R.id.filtersDistance25mi:
                filtersEntity.setFilterDistance(25);
                stationEntity.setRadiusScreenselected(false);
                stationEntity.setRadius1selected(false);
                stationEntity.setRadius5selected(false);
                stationEntity.setRadius25selected(true);
                stationEntity.setRadius50selected(false);
                stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
                stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_on);
                stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);
                break;

            case R.id.filtersDistance50mi:
                filtersEntity.setFilterDistance(50);
                stationEntity.setRadiusScreenselected(false);
                stationEntity.setRadius1selected(false);
                stationEntity.setRadius5selected(false);
                stationEntity.setRadius25selected(false);
                stationEntity.setRadius50selected(true);
                stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_off_left);
                stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_on_right);
                break;

            case R.id.filtersPowerLevel1:
                // The flag is flipped first and then read back, so the branch below sees the new
                // state; for example, a selected level 1 becomes unselected, stores false and
                // shows the plain image.
                stationEntity.setPower1selected(!stationEntity.isPower1selected());

                if (stationEntity.isPower1selected()) {
                    filtersEntity.setFilterPowerLevel1(true);
                    stationEntity.getPower1().setImageResource(R.drawable.filters_power_level1_on);
                } else {
                    filtersEntity.setFilterPowerLevel1(false);
                    stationEntity.getPower1().setImageResource(R.drawable.filters_power_level1);
                }
                break;

            case R.id.filtersPowerLevel2:
                stationEntity.setPower2selected(!stationEntity.isPower2selected());

                if (stationEntity.isPower2selected()) {
                    filtersEntity.setFilterPowerLevel2(true);
                    stationEntity.getPower2().setImageResource(R.drawable.filters_power_level2_on);
                } else {
                    filtersEntity.setFilterPowerLevel2(false);
                    stationEntity.getPower2().setImageResource(R.drawable.filters_power_level2);
                }
                break;

            case R.id.filtersPowerLevel3:
                stationEntity.setPower3selected(!stationEntity.isPower3selected());

                if (stationEntity.isPower3selected()) {
                    filtersEntity.setFilterPowerLevel3(true);
                    stationEntity.getPower3().setImageResource(R.drawable.filters_power_level3_on);
                } else {
                    filtersEntity.setFilterPowerLevel3(false);
                    stationEntity.getPower3().setImageResource(R.drawable.filters_power_level3);
                }
                break;

            case R.id.filtersHandicapAccess:
                stationEntity.setHandicapselected(!stationEntity.isHandicapselected());

                if (stationEntity.isHandicapselected()) {
                    filtersEntity.setFilterHandicap(true);
                    stationEntity.getHandicap().setImageResource(R.drawable.filters_handicap_on);
                } else {
                    filtersEntity.setFilterHandicap(false);
                    stationEntity.getHandicap().setImageResource(R.drawable.filters_handicap);
                }
                break;

            case R.id.filtersNetworkGalsaNor:
                // Network combines two independent toggles into one code. After the EV flag is
                // flipped, the code is chosen from both flags: EV on with Other on gives 3, EV on
                // alone gives 1, Other alone gives 2 and neither gives 0. For example, with both
                // on, tapping EV turns it off and stores 2.
                stationEntity.setNetworkEVSelected(!stationEntity.isNetworkEVSelected());

                if (stationEntity.isNetworkEVSelected()) {
                    stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_on);
                    if (stationEntity.isNetworkOtherSelected()) {
                        filtersEntity.setFilterNetwork(3);
                    } else {
                        filtersEntity.setFilterNetwork(1);
                    }
                } else {
                    stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_off);
                    if (stationEntity.isNetworkOtherSelected()) {
                        filtersEntity.setFilterNetwork(2);
                    } else {
                        filtersEntity.setFilterNetwork(0);
                    }
                }
                break;

            case R.id.filtersNetworkOther:
                // Mirror of the EV case with the roles swapped: with EV on and Other off, tapping
                // Other stores 3; with both on, tapping Other leaves EV alone and stores 1.
                stationEntity.setNetworkOtherSelected(!stationEntity.isNetworkOtherSelected());

                if (stationEntity.isNetworkOtherSelected()) {
                    stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_on);
                    if (stationEntity.isNetworkEVSelected()) {
                        filtersEntity.setFilterNetwork(3);
                    } else {
                        filtersEntity.setFilterNetwork(2);
                    }
                } else {
                    stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_off);
                    if (stationEntity.isNetworkEVSelected()) {
                        filtersEntity.setFilterNetwork(1);
                    } else {
                        filtersEntity.setFilterNetwork(0);
                    }
                }
                break;

            case R.id.filtersPriceFree:
                // Price follows the network rule: Free counts as 1 and Fees apply as 2, and the
                // stored code is the sum of the selected ones, so turning Free on while Fees apply
                // is on stores 3.
                stationEntity.setPriceFreeSelected(!stationEntity.isPriceFreeSelected());

                if (stationEntity.isPriceFreeSelected()) {
                    stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_on);
                    if (stationEntity.isPriceFeesApplySelected()) {
                        filtersEntity.setFilterPrice(3);
                    } else {
                        filtersEntity.setFilterPrice(1);
                    }
                } else {
                    stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_off);
                    if (stationEntity.isPriceFeesApplySelected()) {
                        filtersEntity.setFilterPrice(2);
                    } else {
                        filtersEntity.setFilterPrice(0);
                    }
                }
                break;

            case R.id.filtersPriceFeesApply:
                // Turning Fees apply off while Free stays on stores 1; turning it off while Free
                // is also off stores 0, the code that initViews paints as both off.
                stationEntity.setPriceFeesApplySelected(!stationEntity.isPriceFeesApplySelected());

                if (stationEntity.isPriceFeesApplySelected()) {
                    stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_on);
                    if (stationEntity.isPriceFreeSelected()) {
                        filtersEntity.setFilterPrice(3);
                    } else {
                        filtersEntity.setFilterPrice(2);
                    }
                } else {
                    stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_off);
                    if (stationEntity.isPriceFreeSelected()) {
                        filtersEntity.setFilterPrice(1);
                    } else {
                        filtersEntity.setFilterPrice(0);
                    }
                }
                break;

            case R.id.applyFiltersBtn:
                // Result code 5: filters applied
                Intent openStations = new Intent();
                // The edited entity goes back under the same key it arrived with, so the caller
                // reads it with the same extra name it used to send it.
                openStations.putExtra("filtersEntity", filtersEntity);
                // 5 is a plain int result code rather than RESULT_OK, so the caller has to check
                // for 5 in its result handler to tell an apply from a clear or a back press.
                setResult(5, openStations);
                // finish here closes the screen without the reverse transition that the back paths
                // set.
                finish();
                break;

            case R.id.clearFiltersBtn:

                // Clear resets every group to its default: status all, distance screen, all three
                // power levels on, handicap off, and both network and both price options on. The
                // views are repainted before finish so the flags and drawables match the values
                // that are returned.
                filtersEntity.setFilterStatus(2);
                stationEntity.setAvailableStationsSelected(false);
                stationEntity.setInUseStationsSelected(false);
                stationEntity.setAllStationsSelected(true);
                stationEntity.getAllStations().setBackgroundResource(R.drawable.filter_rounded_on_left);
                stationEntity.getAvailableStations().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getInUseStations().setBackgroundResource(R.drawable.filter_rounded_off_right);

                filtersEntity.setFilterDistance(0);
                stationEntity.setRadiusScreenselected(true);
                stationEntity.setRadius1selected(false);
                stationEntity.setRadius5selected(false);
                stationEntity.setRadius25selected(false);
                stationEntity.setRadius50selected(false);
                stationEntity.getRadiusScreen().setBackgroundResource(R.drawable.filter_rounded_on_left);
                stationEntity.getRadius1().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius5().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius25().setBackgroundResource(R.drawable.filter_off);
                stationEntity.getRadius50().setBackgroundResource(R.drawable.filter_rounded_off_right);

                // Unlike handicap, the power levels default to on, so a cleared filter keeps all
                // three levels selected.
                filtersEntity.setFilterPowerLevel1(true);
                filtersEntity.setFilterPowerLevel2(true);
                filtersEntity.setFilterPowerLevel3(true);
                stationEntity.setPower1selected(true);
                stationEntity.getPower1().setImageResource(R.drawable.filters_power_level1_on);
                stationEntity.setPower2selected(true);
                stationEntity.getPower2().setImageResource(R.drawable.filters_power_level2_on);
                stationEntity.setPower3selected(true);
                stationEntity.getPower3().setImageResource(R.drawable.filters_power_level3_on);

                filtersEntity.setFilterHandicap(false);
                stationEntity.setHandicapselected(false);
                stationEntity.getHandicap().setImageResource(R.drawable.filters_handicap);

                // 3 selects both network options, the same code a user reaches by turning both
                // buttons on.
                filtersEntity.setFilterNetwork(3);
                stationEntity.setNetworkEVSelected(true);
                stationEntity.getNetworkEV().setBackgroundResource(R.drawable.filter_rounded_on);
                stationEntity.setNetworkOtherSelected(true);
                stationEntity.getNetworkOther().setBackgroundResource(R.drawable.filter_rounded_on);

                filtersEntity.setFilterPrice(3);
                stationEntity.setPriceFreeSelected(true);
                stationEntity.getPriceFree().setBackgroundResource(R.drawable.filter_rounded_on);
                stationEntity.setPriceFeesApplySelected(true);
                stationEntity.getPriceFeesApply().setBackgroundResource(R.drawable.filter_rounded_on);

                // Result code 6: filters cleared
                Intent clearStations = new Intent();
                clearStations.putExtra("filtersEntity", filtersEntity);
                // Code 6 differs from the 5 used by apply, so the caller can tell a reset apart
                // even though both send a SearchFiltersEntity under the same key.
                setResult(6, clearStations);
                finish();
                break;

            default:
                // Any other id does nothing; every view registered in initViews has its own case
                // above.
                break;
        }
    }

    @Override
    protected void onResume() {
        // onResume runs after onCreate and again each time this screen returns to the front.
        super.onResume();
        // Logged at error level; the second line prints the fees-apply flag as it stands before
        // initViews repaints it from filtersEntity.
        Log.e("on resume", "true");
        Log.e("fees apply", stationEntity.isPriceFeesApplySelected() + "");
        // Re-running initViews rebinds the views and rebuilds every flag and drawable from
        // filtersEntity, which stays in step with the screen because each tap in onClick updates
        // filtersEntity along with the flags.
        initViews();
    }
}
