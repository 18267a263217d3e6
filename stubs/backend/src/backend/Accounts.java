/*
 * Accounts module of the backend stand-in: login, guests, registration, the user profile and its
 * parts (password, photo, vehicle, billing, key fobs, notification contacts), activity and payment
 * history read from the charge sessions, the payment plugins, the PayPal and card stand-ins (which
 * decline unless test code approves billing), support requests and the app alerts.
 */
package backend;

import backend.Backend.Failure;
import backend.Backend.Reply;
import backend.Backend.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static backend.Backend.obj;
import static backend.Backend.put;

public class Accounts {

    static final String PAYMENT = "plugins/evcloud.plugins.payment.authorize";
    static final String MONTHLY = "plugins/evcloud.plugins.payment.monthly.authorize";
    static final String[] SUBSCRIPTION_TYPES =
            {"CHARGE_SESSION_STARTED", "CHARGE_SESSION_STOPPED", "CHARGE_SESSION_STOPPED_WITH_FAULT"};
    static final String[] CONTACT_PREFIXES = {"androidpush:", "mailto:", "email:", "sms:"};
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final long DAY = 24L * 60 * 60 * 1000;

    private final Backend b;

    private Accounts(Backend b) {
        this.b = b;
    }

    public static void register(Backend b) {
        Accounts a = new Accounts(b);
        b.openRoute("POST", "sessions", a::login);
        b.openRoute("POST", "temporaryUsers", a::guest);
        b.openRoute("GET", "organizations/{id}", a::organization);
        b.openRoute("POST", "users", a::registerUser);
        b.openRoute("POST", "users/resetPassword", a::resetPassword);
        b.route("GET", "users/{id}", r -> Reply.json(a.out(r, r.user(r.longVar("id")))));
        b.route("PUT", "users/{id}", a::updateUser);
        b.route("PUT", "users/{id}/password", a::password);
        b.route("POST", "users/{id}/profilePhoto", a::uploadPhoto);
        b.openRoute("GET", "photos/{name}", a::photo);
        b.route("GET", "users/{id}/tokens", a::keyFobs);
        b.route("POST", "tokens", a::addKeyFob);
        b.route("PUT", "tokens/{id}", a::updateKeyFob);
        b.route("DELETE", "tokens/{id}", a::removeKeyFob);
        b.route("POST", "users/{id}/keyFobOrders", a::orderKeyFob);
        b.route("GET", "users/{id}/activities", a::activities);
        b.route("GET", "users/{id}/payments", a::payments);
        b.route("PUT", "users/{id}/preferredBillingInfo", a::preferredBilling);
        b.route("PUT", "users/{id}/vehicle", a::setVehicle);
        b.route("GET", "vehicles", a::vehicles);
        b.route("GET", "users/{id}/contacts", a::contacts);
        b.route("POST", "users/{id}/contacts", a::addContact);
        b.route("PUT", "users/{id}/contacts/{cid}", a::updateContact);
        b.route("DELETE", "users/{id}/contacts/{cid}", a::removeContact);
        b.route("GET", "users/{id}/contacts/{cid}/subscriptions",
                r -> Reply.json(a.contact(r).getJSONArray("subscriptions")));
        b.route("POST", "users/{id}/contacts/{cid}/subscriptions", a::updateSubscriptions);
        b.route("PUT", "users/{id}/contacts/{cid}/subscriptions", a::updateSubscriptions);
        b.route("GET", PAYMENT, r -> Reply.json(actions(PAYMENT, r, "setUpAccount", "deleteAccountFromUser")));
        b.route("POST", PAYMENT + "/setUpAccount", a::setUpAccount);
        b.route("POST", PAYMENT + "/deleteAccountFromUser", a::deleteAccount);
        b.route("GET", MONTHLY, r -> Reply.json(actions(MONTHLY, r, "removeSubscriptionFromUser")));
        b.route("POST", MONTHLY + "/removeSubscriptionFromUser", a::removeSubscription);
        b.route("GET", "paypal/{id}/setExpressCheckout", a::setExpressCheckout);
        b.openRoute("GET", "paypal/checkout", a::paypalCheckout);
        b.openRoute("GET", "paypal/cancel", r -> page("PayPal set-up cancelled",
                "<p>No billing agreement was made. You can close this page.</p>"));
        b.openRoute("GET", "paypal/return", r -> page("PayPal set-up complete",
                "<p>Your PayPal account is linked. You can close this page.</p>"));
        b.route("POST", "requestStation", a::requestStation);
        b.route("POST", "station/report", a::reportIssue);
        b.openRoute("GET", "appAlerts", a::appAlerts);
    }

    // ---- sign-in, guests, registration ----

    Reply login(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject user = byEmail(body.optString("email").trim());
        if (user == null || user.optString("password").isEmpty()
                || !user.optString("password").equals(body.optString("password"))) {
            return Reply.error(401, "Invalid e-mail or password");
        }
        return Reply.json(obj("error", null, "token", b.issueToken(user.getLong("id")), "user", out(r, user)));
    }

    Reply guest(Request r) throws JSONException {
        long id = b.newId();
        JSONObject user = obj("id", id, "isTemporary", true, "accountExpiration", System.currentTimeMillis() + DAY,
                "firstName", "Guest", "lastName", "", "email", "",
                "deviceId", r.query.getOrDefault("deviceId", ""), "deviceType", r.query.getOrDefault("deviceType", ""),
                "requireHandicapAccess", false, "billingInfo", emptyPayPal(), "subscriptions", new JSONArray());
        b.table("users").put(user);
        return Reply.json(obj("error", null, "token", b.issueToken(id), "user", out(r, user)));
    }

    /**
     * The app's start-up token check reads organization 1 and looks only for an "error" key, so an
     * unknown (or placeholder) token or an expired guest is answered 200 with {"error": ...}.
     */
    Reply organization(Request r) throws JSONException {
        JSONObject user;
        try {
            user = r.user();
        } catch (Failure f) {
            return Reply.status(200, obj("error", f.getMessage(), "statusMessage", f.getMessage()));
        }
        if (user.optBoolean("isTemporary") && user.optLong("accountExpiration") < System.currentTimeMillis()) {
            return Reply.status(200, obj("error", "Guest access has expired", "statusMessage", "Guest access has expired"));
        }
        return Reply.json(b.require("organizations", r.longVar("id")));
    }

    Reply registerUser(Request r) throws JSONException {
        JSONObject body = r.json();
        String first = body.optString("firstName").trim(), last = body.optString("lastName").trim();
        String email = body.optString("email").trim(), password = body.optString("password");
        if (first.isEmpty() || last.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return Reply.error(400, "First name, last name, e-mail and password are required");
        }
        checkEmail(email, -1);
        if (password.length() < 6) {
            return Reply.error(400, "The password must have at least 6 characters");
        }
        JSONObject user = obj("id", b.newId(), "firstName", first, "lastName", last, "email", email,
                "password", password, "requireHandicapAccess", false, "billingInfo", emptyPayPal(),
                "subscriptions", new JSONArray());
        b.table("users").put(user);
        return Reply.json(out(r, user));
    }

    Reply resetPassword(Request r) throws JSONException {
        String email = r.json().optString("email").trim();
        if (email.isEmpty()) {
            return Reply.json(obj("success", false, "message", "Please enter your e-mail address"));
        }
        if (byEmail(email) == null) {
            return Reply.json(obj("success", false, "message", "No account uses " + email));
        }
        return Reply.json(obj("success", true, "message", "Instructions to reset your password were sent to " + email));
    }

    // ---- profile ----

    Reply updateUser(Request r) throws JSONException {
        JSONObject user = r.user(r.longVar("id"));
        JSONObject body = r.json();
        if (body.has("email") && !user.optBoolean("isTemporary")) {
            checkEmail(body.optString("email").trim(), user.getLong("id"));
        }
        List<String> fixed = List.of("id", "password", "isTemporary", "accountExpiration", "vehicles", "billingInfoList",
                "preferredBillingInfoId", "subscriptions", "profilePhoto", "notificationSummary", "billingInfo");
        for (String key : keys(body)) {
            if (!fixed.contains(key)) {
                user.put(key, body.get(key) instanceof String ? body.getString(key).trim() : body.get(key));
            }
        }
        // The app only ever clears the PayPal agreement this way; setting one takes the PayPal flow.
        JSONObject billing = body.optJSONObject("billingInfo");
        if (billing != null) {
            JSONObject current = payPal(user);
            for (String key : new String[]{"paypalEmail", "billingAgreementToken"}) {
                if (billing.has(key) && billing.optString(key).isEmpty()) {
                    current.put(key, "");
                }
            }
        }
        return Reply.json(out(r, user));
    }

    Reply password(Request r) throws JSONException {
        JSONObject user = r.user(r.longVar("id"));
        JSONObject body = r.json();
        String newPassword = body.optString("newPassword");
        String current = user.optString("password");
        boolean ok = !current.isEmpty() && current.equals(body.optString("oldPassword")) && newPassword.length() >= 6;
        if (ok) {
            user.put("password", newPassword);
        }
        return new Reply(200, "application/json", String.valueOf(ok).getBytes(StandardCharsets.UTF_8));
    }

    Reply uploadPhoto(Request r) throws JSONException {
        JSONObject user = r.user(r.longVar("id"));
        byte[] image = Backend.multipartPart(r, "file");
        if (image == null || image.length == 0) {
            return Reply.error(400, "The upload has no \"file\" part");
        }
        String name = user.getLong("id") + ".jpg";
        photos().put(name, Base64.getEncoder().encodeToString(image));
        user.put("profilePhoto", r.baseUrl() + "photos/" + name);
        return Reply.json(out(r, user));
    }

    Reply photo(Request r) {
        String name = r.var("name");
        Matcher alert = Pattern.compile("alert(\\d)\\.png").matcher(name);
        byte[] image = photos().has(name) ? Base64.getDecoder().decode(photos().optString(name))
                : alert.matches() ? solidPng(alert.group(1).equals("1") ? 0x2E7D32 : 0x1565C0) : null;
        if (image == null) {
            throw new Failure(404, "No such photo");
        }
        boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        return new Reply(200, png ? "image/png" : "image/jpeg", image);
    }

    Reply preferredBilling(Request r) throws JSONException {
        JSONObject user = r.user(r.longVar("id"));
        String id = r.json().optString("id");
        if (!id.isEmpty() && indexOf(user.optJSONArray("billingInfoList"), id) < 0) {
            return Reply.error(404, "No such card on this account");
        }
        user.put("preferredBillingInfoId", id);
        return Reply.json(out(r, user));
    }

    Reply setVehicle(Request r) throws JSONException {
        JSONObject user = r.user(r.longVar("id"));
        long vehicleId;
        try {
            vehicleId = Long.parseLong(r.query.getOrDefault("vehicleId", "").trim());
        } catch (NumberFormatException e) {
            return Reply.error(400, "vehicleId is required");
        }
        JSONObject model = model((int) (vehicleId / 100), (int) (vehicleId % 100));
        if (model == null) {
            return Reply.error(404, "Unknown vehicle");
        }
        String plate = r.query.getOrDefault("licensePlate", "").trim();
        JSONObject vehicle = vehicle(model, (int) (vehicleId / 100));
        put(vehicle, "licensePlate", plate.isEmpty() ? null : plate);
        user.put("vehicles", new JSONArray().put(vehicle));
        return Reply.json(out(r, user));
    }

    Reply vehicles(Request r) throws JSONException {
        JSONArray list = new JSONArray();
        int year;
        try {
            year = Integer.parseInt(r.query.getOrDefault("year", "").trim());
        } catch (NumberFormatException e) {
            return Reply.error(400, "year is required");
        }
        JSONArray models = b.table("vehicleModels");
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            if (m.getInt("fromYear") <= year && year <= m.getInt("toYear")) {
                list.put(vehicle(m, year));
            }
        }
        return Reply.json(list);
    }

    // ---- key fobs ----

    Reply keyFobs(Request r) throws JSONException {
        long userId = r.user(r.longVar("id")).getLong("id");
        JSONArray list = new JSONArray();
        for (JSONObject fob : rows("keyFobs", userId)) {
            list.put(obj("id", fob.getLong("id"), "tagId", fob.getString("tagId"), "enabled", fob.optBoolean("enabled")));
        }
        return Reply.json(list);
    }

    Reply addKeyFob(Request r) throws JSONException {
        JSONObject body = r.json();
        String tagId = body.optString("tagId").trim();
        if (tagId.isEmpty()) {
            return Reply.error(400, "The key fob number is required");
        }
        JSONArray fobs = b.table("keyFobs");
        for (int i = 0; i < fobs.length(); i++) {
            if (fobs.getJSONObject(i).optString("tagId").equalsIgnoreCase(tagId)) {
                return Reply.error(409, "This key fob is already registered");
            }
        }
        JSONObject fob = obj("id", b.newId(), "userId", r.user().getLong("id"), "tagId", tagId,
                "enabled", body.optBoolean("enabled", true));
        fobs.put(fob);
        return Reply.json(obj("id", fob.getLong("id"), "tagId", tagId, "enabled", fob.getBoolean("enabled")));
    }

    Reply updateKeyFob(Request r) throws JSONException {
        JSONObject fob = owned("keyFobs", r.longVar("id"), r);
        JSONObject body = r.json();
        if (body.has("enabled")) {
            fob.put("enabled", body.optBoolean("enabled"));
        }
        return Reply.json(obj("success", true, "enabled", fob.optBoolean("enabled")));
    }

    Reply removeKeyFob(Request r) {
        b.remove("keyFobs", owned("keyFobs", r.longVar("id"), r).optLong("id"));
        return Reply.json(obj("success", true));
    }

    Reply orderKeyFob(Request r) throws JSONException {
        long userId = r.user(r.longVar("id")).getLong("id");
        JSONObject body = r.json();
        int quantity = body.optInt("quantity", 0);
        if (quantity < 1) {
            return Reply.error(400, "Order at least one key fob");
        }
        JSONObject order = obj("id", b.newId(), "userId", userId, "quantity", quantity, "status", "ORDERED",
                "orderDate", time(System.currentTimeMillis()));
        for (String key : new String[]{"address", "city", "state", "zipcode"}) {
            String value = body.optString(key).trim();
            if (value.isEmpty()) {
                return Reply.error(400, "Address, city, state and zip code are required");
            }
            order.put(key, value);
        }
        b.table("keyFobOrders").put(order);
        return Reply.json(order);
    }

    // ---- history (built from Charging's chargeSessions: userId, id, status, startTime, endTime, amountPaid) ----

    Reply activities(Request r) throws JSONException {
        long userId = r.user(r.longVar("id")).getLong("id");
        List<Object[]> events = new ArrayList<>();
        for (JSONObject s : sessions(userId)) {
            String status = s.optString("status");
            long start = millis(s.opt("startTime"));
            long end = millis(s.opt("COMPLETED".equals(status) ? "endTime" : "disconnectedTime"));
            if ("DISCONNECTED".equals(status) && end < 0) {
                end = millis(s.opt("endTime"));
            }
            if (start >= 0) {
                events.add(new Object[]{start, s.get("id"), "CHARGE_STARTED"});
            }
            if (end >= 0 && ("COMPLETED".equals(status) || "DISCONNECTED".equals(status))) {
                events.add(new Object[]{end, s.get("id"), "CHARGE_" + status});
            }
        }
        events.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (Object[] e : events) {
            long ago = Math.max(0, (now - (Long) e[0]) / 1000);
            list.put(obj("chargeSessionId", String.valueOf(e[1]), "type", e[2], "dateUtc", time((Long) e[0]),
                    "ago", String.format("%d:%02d:%02d:%02d", ago / 86400, ago / 3600 % 24, ago / 60 % 60, ago % 60)));
        }
        return Reply.json(list);
    }

    Reply payments(Request r) throws JSONException {
        long userId = r.user(r.longVar("id")).getLong("id");
        List<JSONObject> paid = new ArrayList<>();
        for (JSONObject s : sessions(userId)) {
            String status = s.optString("status");
            if (("COMPLETED".equals(status) || "DISCONNECTED".equals(status)) && s.optDouble("amountPaid", 0) > 0) {
                long when = millis(s.opt("endTime"));
                paid.add(obj("amount", s.getDouble("amountPaid"), "chargeSessionId", String.valueOf(s.get("id")),
                        "dateBilled", time(when >= 0 ? when : Math.max(0, millis(s.opt("startTime")))), "at", when));
            }
        }
        paid.sort((x, y) -> Long.compare(y.optLong("at"), x.optLong("at")));
        double total = 0;
        JSONArray list = new JSONArray();
        for (JSONObject p : paid) {
            total += p.getDouble("amount");
            p.remove("at");
            list.put(p);
        }
        double average = paid.isEmpty() ? 0 : total / paid.size();
        return Reply.json(obj("summary", obj("totalBilled", round(total), "averageSessionCost", round(average),
                "sessionCount", paid.size()), "payments", list));
    }

    // ---- notification contacts ----

    Reply contacts(Request r) throws JSONException {
        long userId = r.user(r.longVar("id")).getLong("id");
        JSONArray list = new JSONArray();
        for (JSONObject c : rows("contacts", userId)) {
            list.put(contactOut(c));
        }
        return Reply.json(list);
    }

    Reply addContact(Request r) throws JSONException {
        long userId = r.user(r.longVar("id")).getLong("id");
        String uri = checkUri(r.json().optString("uri"));
        for (JSONObject c : rows("contacts", userId)) {
            if (c.optString("uri").equals(uri)) {
                return Reply.json(contactOut(c));
            }
        }
        JSONObject contact = obj("id", b.newId(), "userId", userId, "uri", uri, "subscriptions", new JSONArray());
        b.table("contacts").put(contact);
        return Reply.json(contactOut(contact));
    }

    Reply updateContact(Request r) throws JSONException {
        JSONObject contact = contact(r);
        JSONObject body = r.json();
        if (body.has("uri")) {
            contact.put("uri", checkUri(body.optString("uri")));
        }
        if (body.optJSONArray("subscriptions") != null) {
            JSONArray kept = new JSONArray();
            JSONArray given = body.getJSONArray("subscriptions");
            for (int i = 0; i < given.length(); i++) {
                JSONObject s = given.optJSONObject(i);
                if (s != null && List.of(SUBSCRIPTION_TYPES).contains(s.optString("subscriptionType"))) {
                    kept.put(subscription(s, contact.getLong("userId")));
                }
            }
            contact.put("subscriptions", kept);
        }
        return Reply.json(contactOut(contact));
    }

    Reply removeContact(Request r) throws JSONException {
        b.remove("contacts", contact(r).getLong("id"));
        return Reply.json(obj("success", true));
    }

    /** Each item with remove "true" drops its type from the contact; any other item adds or replaces it. */
    Reply updateSubscriptions(Request r) throws JSONException {
        JSONObject contact = contact(r);
        JSONArray items = r.array();
        JSONArray subs = contact.getJSONArray("subscriptions");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.optString("subscriptionType");
            if (!List.of(SUBSCRIPTION_TYPES).contains(type)) {
                return Reply.error(400, "Unknown subscriptionType: " + type);
            }
            for (int k = subs.length() - 1; k >= 0; k--) {
                if (subs.getJSONObject(k).optString("subscriptionType").equals(type)) {
                    subs.remove(k);
                }
            }
            if (!item.optBoolean("remove", false)) {
                subs.put(subscription(item, contact.getLong("userId")));
            }
        }
        // The app treats an empty reply as a failed save, so when every type was switched off the
        // request itself is echoed.
        return Reply.json(subs.length() > 0 ? subs : items);
    }

    // ---- payment plugins and the billing stand-ins ----

    Reply setUpAccount(Request r) throws JSONException {
        JSONObject user = r.user();
        JSONObject body = r.json();
        for (String key : new String[]{"firstName", "lastName", "zipCode", "cardNumber", "expirationDate", "cardCode"}) {
            if (body.optString(key).trim().isEmpty()) {
                return Reply.error(400, "All card fields are required");
            }
        }
        String number = body.getString("cardNumber").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}")) {
            return Reply.error(400, "Invalid card number");
        }
        Matcher expiry = Pattern.compile("(\\d{2}|\\d{4})-(\\d{1,2})").matcher(body.getString("expirationDate").trim());
        int month = expiry.matches() ? Integer.parseInt(expiry.group(2)) : 0;
        if (month < 1 || month > 12) {
            return Reply.error(400, "Invalid expiration date");
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        int year = Integer.parseInt(expiry.group(1));
        if ((expiry.group(1).length() == 2 ? 2000 + year : year) * 12 + month < now.getYear() * 12 + now.getMonthValue()) {
            return Reply.error(400, "The card has expired");
        }
        if (!body.getString("cardCode").trim().matches("\\d{3,4}")) {
            return Reply.error(400, "Invalid card code");
        }
        if (!b.billingApproves()) {
            return Reply.error(402, "Card declined (billing stand-in)");
        }
        JSONObject card = obj("id", String.valueOf(b.newId()), "type", "AUTHORIZE", "cardType", cardType(number),
                "lastFour", number.substring(number.length() - 4));
        JSONArray cards = new JSONArray().put(card);
        JSONArray old = user.optJSONArray("billingInfoList");
        for (int i = 0; old != null && i < old.length(); i++) {
            cards.put(old.get(i));
        }
        user.put("billingInfoList", cards);
        if (user.optString("preferredBillingInfoId").isEmpty()
                && payPal(user).optString("billingAgreementToken").isEmpty()) {
            user.put("preferredBillingInfoId", card.getString("id"));
        }
        return Reply.json(obj("status", "SUCCESS", "returnVal", card));
    }

    Reply deleteAccount(Request r) throws JSONException {
        JSONObject user = r.user();
        String id = r.json().optString("id");
        JSONArray cards = user.optJSONArray("billingInfoList");
        int at = indexOf(cards, id);
        if (at < 0) {
            return Reply.error(404, "No such card on this account");
        }
        cards.remove(at);
        if (cards.length() == 0) {
            user.remove("billingInfoList");
        }
        if (id.equals(user.optString("preferredBillingInfoId"))) {
            user.put("preferredBillingInfoId", "");
        }
        return Reply.json(obj("status", "SUCCESS"));
    }

    Reply removeSubscription(Request r) throws JSONException {
        JSONObject user = r.user();
        long orgId = Long.parseLong(r.query.getOrDefault("orgId", "-1").trim());
        JSONArray subs = user.optJSONArray("subscriptions");
        boolean found = false;
        for (int i = subs == null ? -1 : subs.length() - 1; i >= 0; i--) {
            if (subs.getJSONObject(i).optLong("orgId") == orgId) {
                subs.remove(i);
                found = true;
            }
        }
        return found ? Reply.json(obj("status", "SUCCESS")) : Reply.error(404, "No monthly subscription for this network");
    }

    Reply setExpressCheckout(Request r) throws JSONException {
        JSONObject user = r.user(r.longVar("id"));
        // The checkout URL points back at this backend's own paypal/checkout page, whereas
        // PayPal's SetExpressCheckout gives a token for sending the buyer to PayPal's site.
        String token = "EC-" + b.newId();
        checkouts().put(token, user.getLong("id"));
        return Reply.json(obj("url", r.baseUrl() + "paypal/checkout?token=" + token));
    }

    /** The PayPal approval page: agrees only when billing approves, otherwise says so. */
    Reply paypalCheckout(Request r) throws JSONException {
        String token = r.query.getOrDefault("token", "");
        JSONObject user = checkouts().has(token) ? b.find("users", checkouts().getLong(token)) : null;
        String cancel = "<p><a href=\"" + r.baseUrl() + "paypal/cancel\">Return to the app</a></p>";
        if (user == null) {
            return page("PayPal", "<p>This checkout is unknown or already used.</p>" + cancel);
        }
        checkouts().remove(token);
        if (!b.billingApproves()) {
            return page("PayPal", "<p>The payment was not approved (billing stand-in).</p>" + cancel);
        }
        String email = user.optString("email");
        if (email.isEmpty()) {
            email = "user" + user.getLong("id") + "@example.com";
        }
        // The billing agreement is made as soon as the page loads, with no sign-in or consent
        // step. On PayPal, the buyer logs in and agrees on PayPal's own pages before the merchant
        // can create a billing agreement.
        payPal(user).put("paypalEmail", email).put("billingAgreementToken", "B-" + b.newId());
        return page("PayPal", "<p>Billing agreement approved for " + email + ".</p>"
                + "<p><a href=\"" + r.baseUrl() + "paypal/return\">Return to the app</a></p>");
    }

    // ---- support and alerts ----

    Reply requestStation(Request r) throws JSONException {
        JSONObject body = r.json();
        String name = body.optString("locationName").trim();
        if (name.isEmpty()) {
            return Reply.error(400, "Please name the location");
        }
        JSONObject request = obj("id", b.newId(), "userId", r.user().getLong("id"), "locationName", name,
                "message", body.optString("message"), "created", time(System.currentTimeMillis()));
        for (String key : new String[]{"latitude", "longitude"}) {
            if (body.has(key)) {
                request.put(key, body.getDouble(key));
            }
        }
        b.table("stationRequests").put(request);
        return Reply.json(obj("id", request.getLong("id"),
                "message", "We received your request for a station at " + name + "."));
    }

    Reply reportIssue(Request r) throws JSONException {
        JSONObject body = r.json();
        String description = body.optString("description").trim();
        if (description.isEmpty()) {
            return Reply.error(400, "Please describe the issue");
        }
        JSONObject report = obj("id", b.newId(), "userId", r.user().getLong("id"), "qrCode", body.optString("qrCode").trim(),
                "description", description, "status", "RECEIVED", "created", time(System.currentTimeMillis()));
        b.table("issueReports").put(report);
        return Reply.json(report);
    }

    Reply appAlerts(Request r) throws JSONException {
        boolean activeOnly = "true".equals(r.query.get("active"));
        JSONArray list = new JSONArray();
        JSONArray alerts = b.table("appAlerts");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = new JSONObject(alerts.getJSONObject(i).toString());
            if (activeOnly && !alert.optBoolean("active")) {
                continue;
            }
            JSONArray content = alert.getJSONArray("contentList");
            for (int k = 0; k < content.length(); k++) {
                JSONObject item = content.getJSONObject(k);
                String url = item.optString("imageUrl");
                if (!url.isEmpty() && !url.startsWith("http")) {
                    item.put("imageUrl", r.baseUrl() + url);
                }
            }
            list.put(alert);
        }
        return Reply.json(list);
    }

    // ---- helpers ----

    /** The user as the app reads it: no password, defaults for keys the screens need, counts of subscriptions. */
    JSONObject out(Request r, JSONObject user) throws JSONException {
        JSONObject u = new JSONObject(user.toString());
        u.remove("password");
        payPal(u);
        if (!u.has("subscriptions")) {
            u.put("subscriptions", new JSONArray());
        }
        for (String key : new String[]{"city", "state", "zipcode"}) {
            if (u.has("address") && !u.has(key)) {
                u.put(key, "");
            }
        }
        int email = 0, push = 0, sms = 0;
        for (JSONObject c : rows("contacts", user.getLong("id"))) {
            String uri = c.optString("uri");
            int n = c.getJSONArray("subscriptions").length();
            if (uri.startsWith("mailto:") || uri.startsWith("email:")) {
                email += n;
            } else if (uri.startsWith("androidpush:")) {
                push += n;
            } else if (uri.startsWith("sms:")) {
                sms += n;
            }
        }
        u.put("notificationSummary", obj("emailCount", email, "pushCount", push, "smsCount", sms));
        return u;
    }

    JSONObject byEmail(String email) {
        JSONArray users = b.table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && !email.isEmpty() && !u.optBoolean("isTemporary")
                    && u.optString("email").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    void checkEmail(String email, long ownerId) throws JSONException {
        if (!EMAIL.matcher(email).matches()) {
            throw new Failure(400, "Please enter a valid e-mail address");
        }
        JSONObject other = byEmail(email);
        if (other != null && other.getLong("id") != ownerId) {
            throw new Failure(409, "An account with this e-mail address already exists");
        }
    }

    /** The user's billingInfo object, created empty when missing (both keys are always present). */
    static JSONObject payPal(JSONObject user) throws JSONException {
        JSONObject info = user.optJSONObject("billingInfo");
        if (info == null) {
            info = emptyPayPal();
            user.put("billingInfo", info);
        }
        for (String key : new String[]{"paypalEmail", "billingAgreementToken"}) {
            if (!info.has(key) || info.isNull(key)) {
                info.put(key, "");
            }
        }
        return info;
    }

    static JSONObject emptyPayPal() {
        return obj("paypalEmail", "", "billingAgreementToken", "");
    }

    static String cardType(String number) {
        if (number.startsWith("4")) {
            return "VISA";
        }
        if (number.matches("5[1-5].*|2[2-7].*")) {
            return "MASTERCARD";
        }
        if (number.matches("3[47].*")) {
            return "AMERICAN_EXPRESS";
        }
        return number.matches("6011.*|65.*|64[4-9].*") ? "DISCOVER" : "OTHER";
    }

    static int indexOf(JSONArray cards, String id) {
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && card.optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    static JSONObject actions(String plugin, Request r, String... names) {
        String orgId = r.query.getOrDefault("orgId", "1").trim();
        JSONArray pairs = new JSONArray();
        for (String name : names) {
            pairs.put(obj("action", name, "url", plugin + "/" + name + "?orgId=" + orgId));
        }
        return obj("pluginId", plugin.substring("plugins/".length()), "orgId", orgId, "actionUrlPairs", pairs);
    }

    JSONObject model(int year, int key) throws JSONException {
        JSONArray models = b.table("vehicleModels");
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            if (m.getInt("key") == key && m.getInt("fromYear") <= year && year <= m.getInt("toYear")) {
                return m;
            }
        }
        return null;
    }

    static JSONObject vehicle(JSONObject model, int year) throws JSONException {
        return obj("id", year * 100L + model.getInt("key"), "year", year, "makeModel", model.getString("makeModel"),
                "milesPerKwh", model.getDouble("milesPerKwh"));
    }

    /** The user's charge sessions as Charging brings them up to date (status, meters, start times it fills in). */
    List<JSONObject> sessions(long userId) {
        Charging.sessions(b);
        return rows("chargeSessions", userId);
    }

    List<JSONObject> rows(String table, long userId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray rows = b.table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optLong("userId", -1) == userId) {
                list.add(row);
            }
        }
        return list;
    }

    /** A row of the table that belongs to the token's user, else 404. */
    JSONObject owned(String table, long id, Request r) {
        JSONObject row = b.require(table, id);
        if (row.optLong("userId", -1) != r.user().optLong("id")) {
            throw new Failure(404, "Not found");
        }
        return row;
    }

    JSONObject contact(Request r) {
        r.user(r.longVar("id"));
        return owned("contacts", r.longVar("cid"), r);
    }

    static JSONObject contactOut(JSONObject c) throws JSONException {
        return obj("id", c.getLong("id"), "uri", c.getString("uri"), "subscriptions", c.getJSONArray("subscriptions"));
    }

    static String checkUri(String uri) {
        uri = uri.trim();
        for (String prefix : CONTACT_PREFIXES) {
            if (uri.startsWith(prefix) && uri.length() > prefix.length()) {
                return uri;
            }
        }
        throw new Failure(400, "A contact uri starts with androidpush:, mailto:, email: or sms:");
    }

    static JSONObject subscription(JSONObject item, long userId) {
        return obj("subscriptionType", item.optString("subscriptionType"), "organizationId", item.optLong("organizationId"),
                "locationId", item.optLong("locationId"), "stationId", item.optLong("stationId"), "userId", userId);
    }

    JSONObject photos() {
        return section("photos");
    }

    JSONObject checkouts() {
        return section("paypalCheckouts");
    }

    JSONObject section(String name) {
        JSONObject db = b.db();
        if (db.optJSONObject(name) == null) {
            put(db, name, new JSONObject());
        }
        return db.optJSONObject(name);
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    static String time(long millis) {
        return LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC).format(TIME);
    }

    /** A session time as epoch ms: a number of ms, or yyyy-MM-dd'T'HH:mm:ss in UTC; -1 when absent. */
    static long millis(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString();
        if (text.length() < 19) {
            return -1;
        }
        try {
            return LocalDateTime.parse(text.substring(0, 19)).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Reply page(String title, String html) {
        String text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + html + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** An 8x8 PNG of one colour, for the alert images. */
    static byte[] solidPng(int rgb) {
        byte[] raw = new byte[8 * 25];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                raw[y * 25 + 1 + x * 3] = (byte) (rgb >> 16);
                raw[y * 25 + 2 + x * 3] = (byte) (rgb >> 8);
                raw[y * 25 + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[512];
        byte[] idat = Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, data.length);
        out.writeBytes(name);
        out.writeBytes(data);
        writeInt(out, crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }
}
