/*
 * Holds the state of one charging screen in a single object: flags and strings about the account,
 * station and session, references to the screen's buttons, text fields and layouts, font asset
 * paths, a price formatter and service clients. Its getters and setters only read or assign a
 * field, with no checks and no side effects. The timer and the station-id holder are static and
 * shared by every instance, while the four nested holder objects are created once per instance and
 * handed out by reference. Nothing here loads views or calls a service, so each getter returns
 * null or its default until some caller has used the matching setter.
 */
package com.galsanor.charge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.services.ChargeService;
import com.galsanor.services.RequestService;
import com.galsanor.services.StationService;

import java.text.DecimalFormat;
import java.util.Timer;

import org.json.JSONObject;

public class ChargeEntity {

        /**
         * Three distinct request codes, 0, 1 and 2; any code that matches a returned result
         * against them relies on them staying distinct. Only the QR one is public, the other two
         * are package-visible.
         */
        public static final int ZBAR_QR_SCANNER_REQUEST = 1;
        static final int ZBAR_SCANNER_REQUEST = 0;
        static final int QUEUE_REQUEST = 2;
        /**
         * Static and public, so one Timer is shared by every instance and by any class that
         * reaches it; this class never creates or cancels it, so it stays null until assigned from
         * outside.
         */
        public static Timer timer;
        /**
         * Static final, so getStationIdHolder on any instance returns this same object, and an id
         * written through one instance is seen through all of them; the reference cannot change
         * but its id field can.
         */
        public static final StationId stationIdHolder = new StationId();

        /**
         * Kept as a string with default "2"; its getter below shares the field's name and returns
         * the string as stored, and nothing in this class reads or compares it.
         */
        private String isGuestAccount = "2";
        /**
         * Public and starts as an empty string rather than null, so it can be read or compared
         * before any setter runs; callers may also assign it directly, bypassing the setter.
         */
        public String stationStatus = "";
        private boolean isPaid = false;
        private boolean isActiveSession = false;
        /**
         * Starts true while the other flags start false; only its setter changes it.
         */
        private boolean isFirstOpened = true;
        public String numericStationId;
        private boolean showChargeSession;
        private double milesPerKwh;
        private String orgId;
        private String queueId;
        private boolean checkFirstRequest;

    /**
     * Mutable holder for the running-charge display: the three text views it writes to, start and
     * end times, elapsed time and the completed-session data. The long fields start at 0 and stop
     * at false, and because every field is public, all code sharing one instance sees each other's
     * writes.
     */
    public static class TimeInfo{
        public Activity context;
        public TextView duration;
        public TextView power;
        public TextView miles;
        public long start_time = 0;
        public long end_time = 0;
        public long currentTimeElapsed = 0;
        public boolean stop = false;
        public JSONObject completedSession;
        public String chargeSessionId = "";
        public boolean activeCharge = false;
        public String token;
    };

    /**
     * Pairs a charge-session JSON object with the activity it belongs to; both stay null until
     * assigned.
     */
    public static class startChargeInfo{

        public JSONObject chargeSession;
        public Activity context;
    }

    /**
     * Boxed Long, so an id that was never set reads as null, which stays distinct from a real id
     * of 0.
     */
    public static class StationId
    {
        public Long id;
    }

    /**
     * Wraps a pricing-policy JSON object so a final reference to the wrapper can be shared while
     * the policy inside it is replaced.
     */
    public static class pricingContainer
    {
        public JSONObject pricingPolicy;
    }

    public static class locationViewContainer
    {
        public String id;
    }

    public String isGuestAccount() { return isGuestAccount; }
    public void setIsGuestAccount(String isGuestAccount) { this.isGuestAccount = isGuestAccount; }

    public String getStationStatus() { return stationStatus; }
    public void setStationStatus(String stationStatus) { this.stationStatus = stationStatus; }

    public boolean getIsPaid() { return isPaid; }
    public void setIsPaid(boolean isPaid) { this.isPaid = isPaid; }

    public boolean isActiveSession() { return isActiveSession; }
    public void setActiveSession(boolean isActiveSession) { this.isActiveSession = isActiveSession; }

    public boolean isFirstOpened() { return isFirstOpened; }
    public void setFirstOpened(boolean isFirstOpened) { this.isFirstOpened = isFirstOpened; }

    public boolean isShowChargeSession() { return showChargeSession; }
    public void setShowChargeSession(boolean showChargeSession) { this.showChargeSession = showChargeSession; }

    public double getMilesPerKwh() { return milesPerKwh;}
    public void setMilesPerKwh(double milesPerKwh) { this.milesPerKwh = milesPerKwh; }

    public String getOrgId() { return orgId; }
    public void setOrgId(String orgId) { this.orgId = orgId; }

    public String getQueueId() { return queueId; }
    public void setQueueId(String queueId) {this.queueId = queueId;}

    public boolean isCheckFirstRequest() { return checkFirstRequest; }
    public void setCheckFirstRequest(boolean checkFirstRequest) {this.checkFirstRequest = checkFirstRequest;}


    /**
     * The view fields from here on are package-private, so classes in this package can also read
     * or assign them directly instead of going through the getters and setters.
     */
    ListView stationListView;
    Button requestAccessButton;
    Button qr;

    public Button getQr() {
        return qr;
    }

    public void setQr(Button qr) {
        this.qr = qr;
    }

    public Button getManual_entry_button() {
        return manual_entry_button;
    }

    public void setManual_entry_button(Button manual_entry_button) {
        this.manual_entry_button = manual_entry_button;
    }

    public EditText getManaul_entry_text() {
        return manaul_entry_text;
    }

    public void setManaul_entry_text(EditText manaul_entry_text) {
        this.manaul_entry_text = manaul_entry_text;
    }

    Button manual_entry_button;

    public String getStation_id() {
        return station_id;
    }

    public void setStation_id(String station_id) {
        this.station_id = station_id;
    }

    EditText manaul_entry_text;
    String station_id;
    TextView milesAdded;

    public TextView getDuration() {
        return duration;
    }

    public void setDuration(TextView duration) {
        this.duration = duration;
    }

    TextView duration;

    public TextView getCompanyName() {
        return companyName;
    }

    public void setCompanyName(TextView companyName) {
        this.companyName = companyName;
    }

    public TextView getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(TextView paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public TextView getChargeCost() {
        return chargeCost;
    }

    public void setChargeCost(TextView chargeCost) {
        this.chargeCost = chargeCost;
    }

    public TextView getAddress() {
        return address;
    }

    public void setAddress(TextView address) {
        this.address = address;
    }

    public TextView getStationName() {
        return stationName;
    }

    public void setStationName(TextView stationName) {
        this.stationName = stationName;
    }

    public TextView getPowerUsed() {
        return powerUsed;
    }

    public void setPowerUsed(TextView powerUsed) {
        this.powerUsed = powerUsed;
    }

    public TextView getMilesAdded() {
        return milesAdded;
    }

    public void setMilesAdded(TextView milesAdded) {
        this.milesAdded = milesAdded;
    }

    public ImageView getStationPoweLevel() {
        return stationPoweLevel;
    }

    public void setStationPoweLevel(ImageView stationPoweLevel) {
        this.stationPoweLevel = stationPoweLevel;
    }

    ImageView stationPoweLevel;
    TextView companyName;
    TextView paymentMethod;
    TextView chargeCost;
    TextView address;
    TextView stationName;
    TextView powerUsed;
    TextView chargeBack;
    TextView disconnectedTimeAgo;

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public String getRequestCompanyName() {
        return requestCompanyName;
    }

    public void setRequestCompanyName(String requestCompanyName) {
        this.requestCompanyName = requestCompanyName;
    }

    String locId;
    String requestCompanyName;

    public LinearLayout getQrButton() {
        return qrButton;
    }

    public void setQrButton(LinearLayout qrButton) {
        this.qrButton = qrButton;
    }

    LinearLayout qrButton;

    public LinearLayout getManualStationButton() {
        return manualStationButton;
    }

    public void setManualStationButton(LinearLayout manualStationButton) {
        this.manualStationButton = manualStationButton;
    }

    LinearLayout manualStationButton;

    public LinearLayout getMyLocationsButton() {
        return myLocationsButton;
    }

    public void setMyLocationsButton(LinearLayout myLocationsButton) {
        this.myLocationsButton = myLocationsButton;
    }

    LinearLayout myLocationsButton;
    LinearLayout activeChargeLayout;

    public LinearLayout getActiveChargeLayout() {
        return activeChargeLayout;
    }

    public void setActiveChargeLayout(LinearLayout activeChargeLayout) {
        this.activeChargeLayout = activeChargeLayout;
    }

    public Button getRequestAccessButton() {
        return requestAccessButton;
    }

    public void setRequestAccessButton(Button requestAccessButton) {
        this.requestAccessButton = requestAccessButton;
    }

    LinearLayout startedLayout;
    public LinearLayout getStartedLayout() {
        return startedLayout;
    }

    public void setStartedLayout(LinearLayout startedLayout) {
        this.startedLayout = startedLayout;
    }

    TextView startedTimeAgo;

    public LinearLayout getDisconnectedLayout() {
        return disconnectedLayout;
    }

    public void setDisconnectedLayout(LinearLayout disconnectedLayout) {
        this.disconnectedLayout = disconnectedLayout;
    }

    LinearLayout disconnectedLayout;

    public TextView getStartedTimeAgo() {
        return startedTimeAgo;
    }

    public void setStartedTimeAgo(TextView startedTimeAgo) {
        this.startedTimeAgo = startedTimeAgo;
    }

    public TextView getDisconnectedTimeAgo() {
        return disconnectedTimeAgo;
    }

    public void setDisconnectedTimeAgo(TextView disconnectedTimeAgo) {
        this.disconnectedTimeAgo = disconnectedTimeAgo;
    }

    public TextView getCompletedTimeAgo() {
        return completedTimeAgo;
    }

    public void setCompletedTimeAgo(TextView completedTimeAgo) {
        this.completedTimeAgo = completedTimeAgo;
    }

    public LinearLayout getCompletedLayout() {
        return completedLayout;
    }

    public void setCompletedLayout(LinearLayout completedLayout) {
        this.completedLayout = completedLayout;
    }

    LinearLayout completedLayout;

    TextView completedTimeAgo;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String baseUrl;

    public TextView getChargeBack() {
        return chargeBack;
    }

    public void setChargeBack(TextView chargeBack) {
        this.chargeBack = chargeBack;
    }

    public EditText getManaualStationId() {
        return manaualStationId;
    }

    public void setManaualStationId(EditText manaualStationId) {
        this.manaualStationId = manaualStationId;
    }

    EditText manaualStationId;

    public Button getStationIdSubmit() {
        return stationIdSubmit;
    }

    public void setStationIdSubmit(Button stationIdSubmit) {
        this.stationIdSubmit = stationIdSubmit;
    }

    Button stationIdSubmit;
    Button stopButton;

    public Button getStopButton() {
        return stopButton;
    }

    public void setStopButton(Button stopButton) {
        this.stopButton = stopButton;
    }

    /*
    *
    * strings*/
    String sans_light = "fonts/OpenSansLight.ttf";
    String sans_regular = "fonts/OpenSansRegular.ttf";
    String sans_bold = "fonts/OpenSansBold.ttf";

    /**
     * These return asset-relative font paths only; the Typeface held in sansLight is assigned
     * separately through setSansLight and is not loaded from these paths in this class.
     */
    public String getSans_light() {
        return sans_light;
    }

    public String getSans_regular() {
        return sans_regular;
    }

    public String getSans_bold() {
        return sans_bold;
    }

    public Button getLocationInfoButton() {
        return locationInfoButton;
    }

    public void setLocationInfoButton(Button locationInfoButton) {
        this.locationInfoButton = locationInfoButton;
    }

    Button locationInfoButton;
    public Button getPriceInfoButton() {
        return priceInfoButton;
    }

    public void setPriceInfoButton(Button priceInfoButton) {
        this.priceInfoButton = priceInfoButton;
    }

    Button priceInfoButton;

    public Button getPowerInfoButton() {
        return powerInfoButton;
    }

    public void setPowerInfoButton(Button powerInfoButton) {
        this.powerInfoButton = powerInfoButton;
    }

    Button powerInfoButton;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    String token;
    String userId;

    public android.graphics.Typeface getSansLight() {
        return sansLight;
    }

    public void setSansLight(android.graphics.Typeface sansLight) {
        this.sansLight = sansLight;
    }

    /**
     * Holds a Typeface created elsewhere; there is no Typeface field for the regular or bold
     * fonts, only their path strings above.
     */
    Typeface sansLight;

    public Button getDoneButton() {
        return doneButton;
    }

    public void setDoneButton(Button doneButton) {
        this.doneButton = doneButton;
    }

    Button doneButton;
    public RequestService getProfileSvc() {
        return profileSvc;
    }

    public void setProfileSvc(RequestService profileSvc) {
        this.profileSvc = profileSvc;
    }

    RequestService profileSvc;

    /**
     * Instance getter for the static holder, so every ChargeEntity returns the identical object.
     */
    public StationId getStationIdHolder()
    {
        return stationIdHolder;
    }

    public DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    /**
     * Pattern "#.00" always prints two decimals and drops a lone zero before the point: 12.3
     * becomes "12.30", 3.456 rounds to "3.46" under DecimalFormat's default half-even rounding,
     * and 0.5 becomes ".50". One formatter per instance is returned by reference from
     * getDecimalFormat.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public String getTimeoffset() {
        return timeoffset;
    }

    public void setTimeoffset(String timeoffset) {
        this.timeoffset = timeoffset;
    }

    String timeoffset;

    private String redemptionUrl;

    /**
     * These four holders are final and created with the entity, so their getters return the same
     * object for the entity's whole lifetime; callers change state by writing into a holder, never
     * by swapping it.
     */
    final TimeInfo timeObject = new TimeInfo();
    final startChargeInfo chargeInfo = new startChargeInfo();
    final pricingContainer priceHolder = new pricingContainer();
    public final locationViewContainer locationViewHolder = new locationViewContainer();
    public TimeInfo getTimeObject() { return timeObject; }
    public startChargeInfo getChargeInfo() { return chargeInfo; }
    public pricingContainer getPriceHolder() { return priceHolder; }
    public locationViewContainer getLocationViewHolder() { return locationViewHolder; }

    /**
     * These timing and session fields have no accessors, so only this class and others in its
     * package reach them; the longs start at 0 and the session id at null.
     */
    long currentTime;
    long startTime;
    long duration_time;
    String chargeSessionId;

    /**
     * Service clients are not built here; PageViewActivity, for one, constructs both from the REST
     * base URL and assigns them through these setters, so the getters return null until then.
     */
    ChargeService chargeService;
    public ChargeService getChargeService() {
        return chargeService;
    }

    public void setChargeService(ChargeService chargeService) {
        this.chargeService = chargeService;
    }

    public StationService getStationService() {
        return stationService;
    }

    public void setStationService(StationService stationService) {
        this.stationService = stationService;
    }

    StationService stationService;

    public String getRedemptionUrl() {
        return redemptionUrl;
    }

    public void setRedemptionUrl(String redemptionUrl) {
        this.redemptionUrl = redemptionUrl;
    }

    /**
     * Stores whatever Context the caller passes; nothing here derives it from the views it holds.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Kept as a raw string; no parsing into JSON happens in this class.
     */
    private String stationObject;

    public String getStationObject() {
        return stationObject;
    }

    public void setStationObject(String stationObject) {
        this.stationObject = stationObject;
    }

}
