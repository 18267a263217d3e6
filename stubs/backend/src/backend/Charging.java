/*
 * Charging part of the backend stand-in (written for this project): locations and their search,
 * stations and ports, access requests, reviews, favourite locations, charge sessions (PENDING, then
 * CHARGING a few seconds later, then COMPLETED when stopped; energy and cost metered from the power
 * level, the pricing policy and the time elapsed), queue groups and their plugin actions, and the
 * station plugins for messaging a driver, reporting a driver, monthly plans and guest-driver codes.
 * State lives in the Backend's tables; seed-charging.json holds the starting data.
 */
package backend;

import backend.Backend.Failure;
import backend.Backend.Reply;
import backend.Backend.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static backend.Backend.obj;
import static backend.Backend.put;

public final class Charging {

    static final long PLUG_IN_MS = 3000;
    static final long RESERVATION_MS = 15 * 60 * 1000;
    static final String QUEUEING = "evcloud.plugins.feature.queueing";
    static final String MESSAGING = "evcloud.plugins.d2d.messaging";
    static final String SNITCH = "evcloud.plugins.d2d.snitch";
    static final String MONTHLY = "evcloud.plugins.payment.monthly.authorize";
    static final String GUEST_GROUPS = "evcloud.plugins.feature.guestdrivergroups";
    static final String[] QUEUE_ACTIONS =
            {"addUserToQueue", "removeFromQueuePosition", "acceptQueueStart", "changeStatustoWait", "skipQueuePosition"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Backend b;

    private Charging(Backend b) {
        this.b = b;
    }

    public static void register(Backend b) {
        Charging c = new Charging(b);
        b.route("GET", "locations/search", c::search);
        b.route("GET", "locations/{id}", r -> Reply.json(c.location(b.require("locations", r.longVar("id")), r.user(),
                r.query.containsKey("includeStations"))));
        b.route("GET", "users/{id}/accessibleStations", c::accessibleStations);
        b.route("POST", "accessRequests", c::requestAccess);
        b.route("GET", "reviews", c::reviews);
        b.route("POST", "reviews", c::postReview);
        b.route("GET", "users/{id}/favorites", c::favorites);
        b.route("POST", "users/{id}/favorites", c::addFavorite);
        b.route("DELETE", "users/{id}/favorites/{locationId}", c::removeFavorite);
        b.route("GET", "stations", c::stations);
        b.route("POST", "chargeSessions", c::startSession);
        b.route("GET", "chargeSessions", c::userSessions);
        b.route("GET", "chargeSessions/{id}", r -> Reply.json(c.sessionOut(c.ownSession(r))));
        b.route("POST", "chargeSessions/{id}/stop", c::stopSession);
        b.route("GET", "queueGroups", c::myQueue);
        b.route("GET", "organizations/{org}/queueGroups/{id}", c::queueGroup);
        b.route("POST", "plugins/" + QUEUEING + "/{action}", c::queueAction);
        b.route("POST", "plugins/" + MESSAGING + "/sendMessageToUserAtStation", c::messageDriver);
        b.route("POST", "plugins/" + SNITCH + "/sendMessage", c::reportDriver);
        b.route("POST", "plugins/" + MONTHLY + "/{planId}/createNewSubscriptionForUser", c::subscribe);
        b.route("POST", "plugins/" + GUEST_GROUPS + "/{groupId}/submitSecretCode", c::redeem);
    }

    /** The charge sessions brought up to date (status, meters, seeded start times), for other modules. */
    public static JSONArray sessions(Backend b) {
        synchronized (b) {
            new Charging(b).refresh();
            return b.table("chargeSessions");
        }
    }

    // ---- locations ----

    Reply search(Request r) {
        refresh();
        JSONObject user = r.user();
        double lat = number(r.query.get("nearLatitude")), lng = number(r.query.get("nearLongitude"));
        double radius = number(r.query.get("radius")), limit = number(r.query.get("limit"));
        String keyword = r.query.getOrDefault("keyword", "").trim().toLowerCase();
        String levels = "," + r.query.getOrDefault("levels", "") + ",";
        String inNetwork = r.query.get("inNetwork"), isFree = r.query.get("isFree"), availability = r.query.get("availability");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject loc : rows(b.table("locations"))) {
            JSONObject o = location(loc, user, false);
            double miles = Double.isNaN(lat) || Double.isNaN(lng) ? 0
                    : miles(lat, lng, loc.optDouble("latitude"), loc.optDouble("longitude"));
            List<JSONObject> stations = stationsAt(loc.optLong("id"));
            String text = (o.optString("name") + " " + o.optString("address") + " " + o.optString("city") + " "
                    + o.optString("state") + " " + o.optString("zipcode") + " "
                    + o.optJSONObject("organization").optString("name")).toLowerCase();
            boolean keep = (Double.isNaN(radius) || miles <= radius)
                    && (levels.equals(",,") || stations.stream().anyMatch(s -> levels.contains("," + s.optString("powerRating") + ",")))
                    && (!"1".equals(r.query.get("handicap")) || loc.optBoolean("handicapAccessible"))
                    && (inNetwork == null || Boolean.parseBoolean(inNetwork) == (loc.optLong("organizationId") == 1))
                    && (isFree == null || stations.stream().anyMatch(s -> (price(s) <= 0) == Boolean.parseBoolean(isFree)))
                    && (!"0".equals(availability) || o.optInt("availableStationCount") > 0)
                    && (!"1".equals(availability) || o.optInt("inUseStationCount") > 0);
            for (String word : keyword.split("\\s+")) {
                keep &= text.contains(word);
            }
            if (keep) {
                put(o, "distance", Math.round(miles * 100) / 100.0);
                found.add(o);
            }
        }
        found.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
        JSONArray results = new JSONArray();
        for (int i = 0; i < found.size() && (Double.isNaN(limit) || i < limit); i++) {
            results.put(found.get(i));
        }
        return Reply.json(obj("results", results));
    }

    /** A location as the app reads it (§5.3/§5.4), with station counts as the caller sees them. */
    JSONObject location(JSONObject loc, JSONObject user, boolean withStations) {
        refresh();
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "address", "city", "state", "zipcode", "latitude", "longitude", "description"}) {
            put(o, k, loc.opt(k));
        }
        boolean rfid = loc.optBoolean("rfidRequired");
        put(o, "rfidRequired", rfid);
        put(o, "isRfidRequired", String.valueOf(rfid));
        put(o, "handicapAccessible", loc.optBoolean("handicapAccessible"));
        put(o, "accessType", loc.optBoolean("private") ? "private" : "public");
        put(o, "organization", org(loc.optLong("organizationId")));
        int available = 0, inUse = 0, level = 0;
        JSONArray stations = new JSONArray();
        for (JSONObject st : stationsAt(loc.optLong("id"))) {
            String status = status(st, user.optLong("id"));
            available += status.equals("0") ? 1 : 0;
            inUse += status.equals("1") || status.equals("2") ? 1 : 0;
            level = Math.max(level, st.optInt("powerRating"));
            if (withStations) {
                stations.put(station(st, user));
            }
        }
        put(o, "availableStationCount", available);
        put(o, "inUseStationCount", inUse);
        put(o, "powerRating", level);
        if (withStations) {
            put(o, "stations", stations);
        }
        return o;
    }

    Reply accessibleStations(Request r) {
        long userId = r.user(r.longVar("id")).optLong("id");
        JSONArray ids = new JSONArray();
        for (JSONObject st : rows(b.table("stations"))) {
            JSONObject loc = b.find("locations", st.optLong("locationId"));
            if (loc.optBoolean("private") && hasAccess(loc, userId)) {
                ids.put(st.optLong("id"));
            }
        }
        return Reply.json(ids);
    }

    Reply requestAccess(Request r) throws Exception {
        long userId = r.user().optLong("id");
        JSONObject loc = b.require("locations", id(r.json().optString("locationId")));
        for (JSONObject q : rows(b.table("accessRequests"))) {
            if (q.optLong("userId") == userId && q.optLong("locationId") == loc.optLong("id")) {
                return Reply.json(q);
            }
        }
        JSONObject q = obj("id", b.newId(), "userId", userId, "locationId", loc.optLong("id"), "requestedDate", time(now()),
                "status", loc.optBoolean("private") ? loc.optString("accessPolicy", "PENDING") : "APPROVED");
        b.table("accessRequests").put(q);
        return Reply.json(q);
    }

    // ---- reviews and favourites ----

    Reply reviews(Request r) {
        long locationId = (long) number(r.query.getOrDefault("locationId", "-1"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : rows(b.table("reviews"))) {
            if (v.optLong("locationId") == locationId) {
                list.add(v);
            }
        }
        list.sort(Comparator.comparingLong(v -> -v.optLong("postedDate")));
        return Reply.json(new JSONArray(list));
    }

    Reply postReview(Request r) throws Exception {
        long userId = r.user().optLong("id");
        JSONObject body = r.json();
        if (body.has("userId") && body.optLong("userId") != userId) {
            throw new Failure(403, "Reviews are posted in your own name");
        }
        JSONObject loc = b.require("locations", id(body.optString("locationId")));
        int rating = body.getInt("rating");
        if (rating < 0 || rating > 5) {
            throw new Failure(400, "A rating is 0 to 5 stars");
        }
        JSONObject v = obj("id", b.newId(), "locationId", loc.optLong("id"), "userId", userId, "rating", rating,
                "comment", body.optString("comment"), "postedDate", now());
        b.table("reviews").put(v);
        return Reply.json(v);
    }

    Reply favorites(Request r) {
        JSONObject user = r.user(r.longVar("id"));
        JSONArray list = new JSONArray();
        for (JSONObject f : rows(b.table("favorites"))) {
            JSONObject loc = f.optLong("userId") == user.optLong("id") ? b.find("locations", f.optLong("locationId")) : null;
            if (loc != null) {
                list.put(favorite(loc, user));
            }
        }
        return Reply.json(list);
    }

    Reply addFavorite(Request r) throws Exception {
        JSONObject user = r.user(r.longVar("id"));
        JSONObject body = r.json();
        JSONObject loc = b.require("locations", id(body.optString("id", body.optString("locationId"))));
        if (favoriteRow(user.optLong("id"), loc.optLong("id")) == null) {
            b.table("favorites").put(obj("id", b.newId(), "userId", user.optLong("id"), "locationId", loc.optLong("id")));
        }
        return Reply.json(favorite(loc, user));
    }

    Reply removeFavorite(Request r) {
        JSONObject user = r.user(r.longVar("id"));
        JSONObject row = favoriteRow(user.optLong("id"), id(r.var("locationId")));
        return Reply.json(obj("success", row != null && b.remove("favorites", row.optLong("id"))));
    }

    JSONObject favoriteRow(long userId, long locationId) {
        for (JSONObject f : rows(b.table("favorites"))) {
            if (f.optLong("userId") == userId && f.optLong("locationId") == locationId) {
                return f;
            }
        }
        return null;
    }

    JSONObject favorite(JSONObject loc, JSONObject user) {
        JSONObject o = location(loc, user, false);
        JSONObject f = new JSONObject();
        for (String k : new String[]{"id", "name", "address", "city", "state", "zipcode", "latitude", "longitude", "powerRating"}) {
            put(f, k, o.opt(k));
        }
        return put(f, "stationsAvailable", o.optInt("availableStationCount"));
    }

    // ---- stations ----

    Reply stations(Request r) {
        refresh();
        JSONObject user = r.user();
        JSONObject st = r.query.containsKey("qrCode") ? byQr(r.query.get("qrCode"))
                : b.find("stations", (long) number(r.query.getOrDefault("id", "-1")));
        if (st == null && r.query.containsKey("qrCode")) {
            throw new Failure(404, "No station has the ID " + r.query.get("qrCode")); // the app: "invalid station id"
        }
        JSONArray list = new JSONArray();
        if (st != null) {
            list.put(station(st, user));
        }
        return Reply.json(list);
    }

    /** A station as the given user sees it (§5.2): status, price, plugins, queue and subscription. */
    JSONObject station(JSONObject st, JSONObject user) {
        long userId = user.optLong("id");
        JSONObject loc = b.find("locations", st.optLong("locationId"));
        JSONObject org = org(loc.optLong("organizationId"));
        String status = status(st, userId);
        boolean subscribed = subscribed(st, user), member = member(st, userId);
        JSONObject o = obj("id", st.opt("id"), "name", st.opt("name"), "qrCode", st.opt("qrCode"), "status", status,
                "powerRating", st.optString("powerRating"), "accessType", loc.optBoolean("private") ? "private" : "public",
                "paymentRequired", price(st) > 0 && !subscribed && !member, "subscribed", subscribed,
                "customStatus", st.optString("customStatus"), "estReturnOfService", st.optString("estReturnOfService"),
                "organization", org, "location", place(loc, org));
        if (st.has("pricingPolicy")) {
            put(o, "pricingPolicy", st.opt("pricingPolicy"));
        }
        if (!status.equals("4")) {
            JSONArray ports = new JSONArray();
            for (JSONObject p : rows(st.optJSONArray("ports"))) {
                ports.put(obj("id", p.opt("id"), "qrCode", p.opt("qrCode"), "status", status, "powerRating", st.optString("powerRating")));
            }
            put(o, "ports", ports);
        }
        JSONObject group = groupOf(st);
        if (group != null) {
            put(o, "queueGroup", obj("id", group.opt("id"), "name", group.opt("name")));
            put(o, "numberOfActiveUsersInQueue", line(group).size());
        }
        JSONArray plugins = new JSONArray();
        JSONArray names = st.optJSONArray("plugins");
        for (int i = 0; names != null && i < names.length(); i++) {
            String id = names.optString(i);
            JSONObject props = new JSONObject(), plan = plan(st), guests = guestGroup(st);
            JSONArray pairs = new JSONArray();
            if (id.equals(QUEUEING) && group != null) {
                put(props, "maxCharge", group.optInt("maxCharge"));
                for (String action : QUEUE_ACTIONS) {
                    pairs.put(obj("action", action, "url", "plugins/" + QUEUEING + "/" + action));
                }
            } else if (id.equals(MESSAGING)) {
                put(props, "cannedMessages", b.db().optJSONObject("cannedMessages"));
                pairs.put(obj("action", "sendMessageToUserAtStation", "url", "plugins/" + MESSAGING + "/sendMessageToUserAtStation"));
            } else if (id.equals(SNITCH)) {
                pairs.put(obj("action", "sendMessage", "url", "plugins/" + SNITCH + "/sendMessage"));
            } else if (id.equals(MONTHLY) && plan != null) {
                put(props, "accessibleStationIdList", plan.optJSONArray("stationIds"));
                put(props, "subscriptionCost", plan.optInt("cost"));
                put(props, "planName", plan.optString("name"));
                pairs.put(obj("action", "createNewSubscriptionForUser",
                        "url", "plugins/" + MONTHLY + "/" + plan.opt("id") + "/createNewSubscriptionForUser"));
            } else if (id.equals(GUEST_GROUPS) && guests != null) {
                put(props, "groupName", guests.optString("name"));
                pairs.put(obj("action", "submitSecretCode", "url", "plugins/" + GUEST_GROUPS + "/" + guests.opt("id") + "/submitSecretCode"));
            } else {
                continue;
            }
            plugins.put(obj("pluginId", id, "actionUrlPairs", pairs, "properties", props));
        }
        return put(o, "stationPlugins", plugins);
    }

    /**
     * "0" available (or kept for this user), "1" in use, "2" reserved for someone else, "3" out of
     * service, "4" private and this user has no access.
     */
    String status(JSONObject st, long userId) {
        if ("UNAVAILABLE".equals(st.optString("status"))) {
            return "3";
        }
        if (!hasAccess(b.find("locations", st.optLong("locationId")), userId)) {
            return "4";
        }
        if (activeAt(st.optLong("id")) != null) {
            return "1";
        }
        long holder = holder(st);
        return holder < 0 || holder == userId ? "0" : "2";
    }

    /** Who a free station is kept for: its reservation, or the queue's current driver it is offered to; -1 for nobody. */
    long holder(JSONObject st) {
        if (st.has("reservedFor")) {
            return st.optLong("reservedFor");
        }
        JSONObject g = groupOf(st);
        if (g == null) {
            return -1;
        }
        List<JSONObject> free = freeStations(g), current = entries(g, "CURRENT");
        for (int i = 0; i < free.size() && i < current.size(); i++) {
            if (free.get(i).optLong("id") == st.optLong("id")) {
                return current.get(i).optLong("userId");
            }
        }
        return -1;
    }

    boolean hasAccess(JSONObject loc, long userId) {
        if (!loc.optBoolean("private") || contains(loc.optJSONArray("allowedUserIds"), userId)) {
            return true;
        }
        for (JSONObject q : rows(b.table("accessRequests"))) {
            if (q.optLong("userId") == userId && q.optLong("locationId") == loc.optLong("id") && "APPROVED".equals(q.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    JSONObject byQr(String code) {
        code = code == null ? "" : code.replaceAll("\\s", "");
        for (JSONObject st : rows(b.table("stations"))) {
            boolean match = !code.isEmpty() && code.equalsIgnoreCase(st.optString("qrCode"));
            for (JSONObject p : rows(st.optJSONArray("ports"))) {
                match |= !code.isEmpty() && code.equalsIgnoreCase(p.optString("qrCode"));
            }
            if (match) {
                return st;
            }
        }
        return null;
    }

    List<JSONObject> stationsAt(long locationId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject st : rows(b.table("stations"))) {
            if (st.optLong("locationId") == locationId) {
                list.add(st);
            }
        }
        return list;
    }

    JSONObject place(JSONObject loc, JSONObject org) {
        return obj("id", loc.opt("id"), "name", loc.opt("name"), "address", loc.opt("address"), "city", loc.opt("city"),
                "state", loc.opt("state"), "zipcode", loc.opt("zipcode"), "latitude", loc.opt("latitude"),
                "longitude", loc.opt("longitude"), "organization", org);
    }

    JSONObject org(long id) {
        JSONObject o = b.find("organizations", id);
        return obj("id", id, "name", o == null ? "Organization " + id : o.optString("name"));
    }

    // ---- prices, plans and guest groups ----

    static double price(JSONObject st) {
        JSONObject p = st.optJSONObject("pricingPolicy");
        return p == null ? 0 : p.optDouble("FLAT".equals(p.optString("policyType")) ? "minPrice" : "baseRate", 0);
    }

    /** The cost of charging for the given time and energy under a pricing policy. */
    static double cost(JSONObject p, double hours, double kwh) {
        if (p == null || hours <= 0) {
            return 0;
        }
        double c;
        switch (p.optString("policyType")) {
            case "FLAT":
                return p.optDouble("minPrice", 0);
            case "POWER":
                c = p.optDouble("baseRate", 0) * kwh;
                break;
            case "REGRESSIVE":
                c = 0;
                double minutes = hours * 60 - p.optInt("gracePeriodMinutes");
                JSONArray steps = p.optJSONArray("priceSteps");
                for (int i = 0; minutes > 0 && steps != null && i < steps.length(); i++) {
                    JSONObject step = steps.optJSONObject(i);
                    double span = i == steps.length() - 1 ? minutes : Math.min(minutes, step.optInt("durationMinutes"));
                    c += step.optDouble("stepRate", 0) * span / Math.max(1, step.optInt("durationMinutes"));
                    minutes -= span;
                }
                break;
            default:
                c = p.optDouble("baseRate", 0) * hours;
        }
        if (c > 0) {
            c = Math.max(c, p.optDouble("minPrice", 0));
        }
        double max = p.optDouble("maxPrice", 0);
        return max > 0 ? Math.min(c, max) : c;
    }

    static double kilowatts(String powerRating) {
        return "1".equals(powerRating) ? 1.9 : "3".equals(powerRating) ? 50.0 : 7.2;
    }

    /** The first row of the table whose stationIds hold the station, or null. */
    JSONObject coveringRow(String table, JSONObject st) {
        for (JSONObject row : rows(b.table(table))) {
            if (contains(row.optJSONArray("stationIds"), st.optLong("id"))) {
                return row;
            }
        }
        return null;
    }

    JSONObject plan(JSONObject st) {
        return coveringRow("subscriptionPlans", st);
    }

    /** A monthly plan covers the station and the user holds a subscription with the plan's network. */
    boolean subscribed(JSONObject st, JSONObject user) {
        JSONObject plan = plan(st);
        return plan != null && hasPlan(user, plan.optLong("organizationId"));
    }

    static boolean hasPlan(JSONObject user, long orgId) {
        for (JSONObject s : rows(user.optJSONArray("subscriptions"))) {
            if (s.optLong("orgId") == orgId) {
                return true;
            }
        }
        return false;
    }

    JSONObject guestGroup(JSONObject st) {
        return coveringRow("guestDriverGroups", st);
    }

    /** Members of the station's guest-driver group charge there free. */
    boolean member(JSONObject st, long userId) {
        JSONObject g = guestGroup(st);
        return g != null && contains(g.optJSONArray("memberIds"), userId);
    }

    Reply subscribe(Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject plan = b.require("subscriptionPlans", r.longVar("planId"));
        JSONObject body = r.json();
        for (String k : new String[]{"firstName", "lastName", "zipCode", "cardNumber", "expirationDate", "cardCode"}) {
            if (body.optString(k).trim().isEmpty()) {
                throw new Failure(400, "Every card field is needed to subscribe");
            }
        }
        if (!b.billingApproves()) {
            throw new Failure(402, "Payment declined: the card was not charged and no subscription was made");
        }
        JSONObject sub = obj("name", plan.optString("name"), "orgId", plan.optLong("organizationId"), "planId", plan.optLong("id"));
        if (!hasPlan(user, plan.optLong("organizationId"))) {
            JSONArray subs = user.optJSONArray("subscriptions");
            put(user, "subscriptions", subs == null ? subs = new JSONArray() : subs);
            subs.put(sub);
        }
        return Reply.json(obj("status", "SUCCESS", "statusMessage", "Subscribed to " + plan.optString("name"), "returnVal", sub));
    }

    Reply redeem(Request r) throws Exception {
        long userId = r.user().optLong("id");
        JSONObject g = b.require("guestDriverGroups", r.longVar("groupId"));
        if (!r.json().optString("secretCode").trim().equalsIgnoreCase(g.optString("secretCode"))) {
            throw new Failure(400, "That code is not valid for this station");
        }
        if (!contains(g.optJSONArray("memberIds"), userId)) {
            g.optJSONArray("memberIds").put(userId);
        }
        return Reply.json(obj("status", "SUCCESS", "statusMessage", "Code accepted: you charge free here as a member of "
                + g.optString("name")));
    }

    // ---- messages about a station's driver ----

    Reply messageDriver(Request r) throws Exception {
        long userId = r.user().optLong("id");
        JSONObject body = r.json();
        JSONObject st = b.require("stations", body.optLong("stationId", -1));
        JSONObject session = activeAt(st.optLong("id"));
        if (session == null) {
            throw new Failure(404, "Nobody is charging at this station right now");
        }
        if (session.optLong("userId") == userId) {
            throw new Failure(409, "You are the driver charging at this station");
        }
        JSONObject m = obj("id", b.newId(), "fromUserId", userId, "toUserId", session.optLong("userId"), "stationId", st.opt("id"),
                "messageId", body.optString("messageId"), "message", body.optString("message"), "sentDate", time(now()));
        for (String k : new String[]{"licensePlate", "makeModel", "mobileNumber"}) {
            if (body.has(k)) {
                put(m, k, body.opt(k));
            }
        }
        b.table("driverMessages").put(m);
        return Reply.json(obj("status", "SUCCESS", "statusMessage", "Your message was sent to the driver", "returnVal", m.opt("id")));
    }

    Reply reportDriver(Request r) throws Exception {
        long userId = r.user().optLong("id");
        JSONObject body = r.json();
        String code = body.optString("stationId");
        JSONObject st = byQr(code);
        st = st != null || !code.trim().matches("\\d+") ? st : b.find("stations", id(code));
        if (st == null) {
            throw new Failure(404, "No station has the ID " + code);
        }
        JSONObject session = activeAt(st.optLong("id"));
        JSONObject report = obj("id", b.newId(), "userId", userId, "stationId", st.opt("id"), "message", body.optString("message"),
                "driverUserId", session == null ? null : session.opt("userId"), "reportedDate", time(now()));
        b.table("driverReports").put(report);
        return Reply.json(obj("status", "SUCCESS", "statusMessage", "Thank you, your report was sent", "returnVal", report.opt("id")));
    }

    // ---- charge sessions ----

    Reply startSession(Request r) throws Exception {
        refresh();
        JSONObject user = r.user();
        long userId = user.optLong("id");
        String code = r.json().optString("qrCode").replaceAll("\\s", "");
        JSONObject st = byQr(code);
        if (st == null) {
            throw new Failure(404, "No station has the ID " + code);
        }
        if (activeOf(userId) != null) {
            throw new Failure(409, "You already have a charge session in progress");
        }
        String status = status(st, userId);
        if (!status.equals("0")) {
            throw new Failure(409, status.equals("1") ? "This station is in use" : status.equals("2") ? "This station is reserved for another driver"
                    : status.equals("4") ? "This station is private: request access first" : "This station is out of service");
        }
        boolean subscribed = subscribed(st, user);
        long now = now();
        JSONObject s = obj("id", b.newId(), "userId", userId, "stationId", st.optLong("id"), "locationId", st.optLong("locationId"),
                "status", "PENDING", "startMillis", now, "startTime", time(now), "subscribed", subscribed,
                "free", price(st) <= 0 || subscribed || member(st, userId),
                "chargePendingMessage", "Plug in your vehicle at " + st.optString("name") + " (" + st.optString("qrCode")
                        + "). Charging starts as soon as the car is connected.");
        if (!s.optBoolean("free") && !payWith(s, user)) {
            throw new Failure(402, "Add a credit card or PayPal account to your profile before charging at this station");
        }
        st.remove("reservedFor");
        st.remove("reservedUntil");
        meter(s, now);
        b.table("chargeSessions").put(s);
        return Reply.json(sessionOut(s));
    }

    Reply userSessions(Request r) {
        refresh();
        long userId = r.query.containsKey("userId") ? r.user(id(r.query.get("userId"))).optLong("id") : r.user().optLong("id");
        double limit = number(r.query.get("limit"));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject s : rows(b.table("chargeSessions"))) {
            if (s.optLong("userId") == userId) {
                mine.add(s);
            }
        }
        mine.sort(Comparator.comparingLong((JSONObject s) -> -s.optLong("startMillis")).thenComparingLong(s -> -s.optLong("id")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < mine.size() && (Double.isNaN(limit) || i < limit); i++) {
            list.put(sessionOut(mine.get(i)));
        }
        return Reply.json(list);
    }

    JSONObject ownSession(Request r) {
        refresh();
        JSONObject s = b.require("chargeSessions", r.longVar("id"));
        if (s.optLong("userId") != r.user().optLong("id")) {
            throw new Failure(403, "Not your charge session");
        }
        return s;
    }

    Reply stopSession(Request r) {
        JSONObject s = ownSession(r);
        if (active(s)) {
            finish(s, now(), b.billingApproves() ? "PAID" : "DECLINED");
        }
        refresh();
        return Reply.json(obj("success", true, "status", s.optString("status")));
    }

    /** Picks the card or PayPal agreement the session is billed to; false when the user has neither. */
    boolean payWith(JSONObject s, JSONObject user) {
        if (user == null) {
            return false;
        }
        List<JSONObject> cards = rows(user.optJSONArray("billingInfoList"));
        JSONObject paypal = user.optJSONObject("billingInfo");
        boolean hasPaypal = paypal != null && !text(paypal, "billingAgreementToken").isEmpty();
        JSONObject card = cards.isEmpty() ? null : cards.get(0);
        for (JSONObject c : cards) {
            card = text(c, "id").equals(text(user, "preferredBillingInfoId")) ? c : card;
        }
        if (card != null && (!hasPaypal || text(card, "id").equals(text(user, "preferredBillingInfoId")))) {
            put(s, "paymentType", "AUTHORIZE");
            put(s, "cardType", text(card, "cardType"));
        } else if (hasPaypal) {
            put(s, "paymentType", "PAYPAL");
        }
        return card != null || hasPaypal;
    }

    /** Energy, cost and duration of a session up to the given time. */
    void meter(JSONObject s, long until) {
        JSONObject st = b.find("stations", s.optLong("stationId"));
        long start = s.optLong("startMillis");
        double hours = Math.max(0, until - start - PLUG_IN_MS) / 3600000.0;
        double kwh = hours * kilowatts(st.optString("powerRating"));
        double cost = s.optBoolean("free") ? 0 : cost(st.optJSONObject("pricingPolicy"), hours, kwh);
        put(s, "energyDispensed", Math.round(kwh * 1000) / 1000.0);
        put(s, "cost", Math.round(cost * 100) / 100.0);
        put(s, "amountPaid", Math.round(cost * 100) / 100.0);
        put(s, "chargeDuration", (int) (Math.max(0, until - start) / 60000));
    }

    /** Ends a session; what was charged stays in amountPaid only when the billing stand-in approved it. */
    void finish(JSONObject s, long end, String paymentStatus) {
        meter(s, end);
        boolean due = s.optDouble("cost") > 0;
        put(s, "status", "COMPLETED");
        put(s, "endMillis", end);
        put(s, "endTime", time(end));
        put(s, "paymentStatus", due ? paymentStatus : "NONE");
        if (due && !"PAID".equals(paymentStatus)) {
            put(s, "amountPaid", 0.0);
        }
    }

    JSONObject sessionOut(JSONObject s) {
        JSONObject st = b.find("stations", s.optLong("stationId"));
        JSONObject loc = b.find("locations", st.optLong("locationId"));
        JSONObject org = org(loc.optLong("organizationId"));
        JSONObject station = obj("id", st.opt("id"), "name", st.opt("name"), "qrCode", st.opt("qrCode"),
                "powerRating", st.optString("powerRating"), "location", place(loc, org), "organization", org);
        if (st.has("pricingPolicy")) {
            put(station, "pricingPolicy", st.opt("pricingPolicy"));
        }
        JSONObject user = b.find("users", s.optLong("userId"));
        JSONObject billing = obj("id", s.optLong("userId"), "preferredBillingInfoId", user == null ? "" : text(user, "preferredBillingInfoId"));
        JSONArray cards = new JSONArray();
        for (JSONObject c : rows(user == null ? null : user.optJSONArray("billingInfoList"))) {
            cards.put(obj("id", c.opt("id"), "cardType", c.opt("cardType")));
        }
        put(billing, "billingInfoList", cards);
        JSONObject o = obj("id", s.opt("id"), "userId", s.opt("userId"), "status", s.optString("status"),
                "startTime", s.opt("startTime"), "chargeDuration", s.optInt("chargeDuration"),
                "energyDispensed", s.optDouble("energyDispensed", 0), "amountPaid", s.optDouble("amountPaid", 0),
                "cost", s.optDouble("cost", 0), "subscribed", s.optBoolean("subscribed"), "station", station, "user", billing,
                "chargePendingMessage", s.optString("chargePendingMessage"));
        for (String time : new String[]{"endTime", "disconnectedTime"}) {
            if (s.has(time)) {
                put(o, time, s.opt(time));
            }
        }
        if (s.has("paymentType")) {
            put(o, "payment", obj("type", s.optString("paymentType"), "cardType", s.optString("cardType"),
                    "amount", s.optDouble("amountPaid", 0), "status", s.optString("paymentStatus", "PENDING")));
        }
        return o;
    }

    static boolean active(JSONObject s) {
        return "PENDING".equals(s.optString("status")) || "CHARGING".equals(s.optString("status"));
    }

    JSONObject activeAt(long stationId) {
        for (JSONObject s : rows(b.table("chargeSessions"))) {
            if (active(s) && s.optLong("stationId") == stationId) {
                return s;
            }
        }
        return null;
    }

    JSONObject activeOf(long userId) {
        for (JSONObject s : rows(b.table("chargeSessions"))) {
            if (active(s) && s.optLong("userId") == userId) {
                return s;
            }
        }
        return null;
    }

    /** Brings time-driven state up to date: session status and meters, lapsed reservations, queue order. */
    void refresh() {
        long now = now();
        for (JSONObject s : rows(b.table("chargeSessions"))) {
            if (!s.has("startMillis")) {
                long start = s.has("startedMinutesAgo") ? now - s.optLong("startedMinutesAgo") * 60000 : parse(s.optString("startTime"));
                s.remove("startedMinutesAgo");
                put(s, "startMillis", start);
                put(s, "startTime", time(start));
                if (s.has("endTime")) {
                    put(s, "endMillis", parse(s.optString("endTime")));
                } else if (!s.has("paymentType")) {
                    payWith(s, b.find("users", s.optLong("userId")));
                }
            }
            if ("PENDING".equals(s.optString("status")) && now >= s.optLong("startMillis") + PLUG_IN_MS) {
                put(s, "status", "CHARGING");
            }
            if (active(s)) {
                meter(s, now);
            }
        }
        for (JSONObject st : rows(b.table("stations"))) {
            if (st.has("reservedFor") && st.optLong("reservedUntil") < now) {
                st.remove("reservedFor");
                st.remove("reservedUntil");
            }
        }
        for (JSONObject g : rows(b.table("queueGroups"))) {
            List<JSONObject> kept = new ArrayList<>(), back = new ArrayList<>();
            for (JSONObject e : rows(g.optJSONArray("entries"))) {
                long userId = e.optLong("userId");
                JSONObject session = activeOf(userId);
                String status = e.optString("status");
                if (session != null && contains(g.optJSONArray("stationIds"), session.optLong("stationId"))) {
                    put(e, "status", "CHARGING");
                } else if (status.equals("CHARGING")) {
                    if (reservation(g, userId) == null) {
                        continue; // charged or let the reservation lapse: out of the queue
                    }
                } else if (status.equals("WAITING") && e.optLong("readdAt") <= now) {
                    put(e, "status", "QUEUED");
                    e.remove("readdAt");
                    back.add(e);
                    continue;
                }
                kept.add(e);
            }
            kept.addAll(back);
            int free = freeStations(g).size(), current = 0;
            for (JSONObject e : kept) {
                current += e.optString("status").equals("CURRENT") ? 1 : 0;
            }
            for (JSONObject e : kept) {
                if (current < free && e.optString("status").equals("QUEUED")) {
                    put(e, "status", "CURRENT");
                    current++;
                }
            }
            for (int i = kept.size() - 1; i >= 0 && current > free; i--) {
                if (kept.get(i).optString("status").equals("CURRENT")) {
                    put(kept.get(i), "status", "QUEUED");
                    current--;
                }
            }
            put(g, "entries", new JSONArray(kept));
        }
    }

    // ---- queues ----

    Reply myQueue(Request r) {
        refresh();
        JSONObject user = r.user();
        for (JSONObject g : rows(b.table("queueGroups"))) {
            if (entry(g, user.optLong("id")) != null) {
                return Reply.json(queueOut(g, user));
            }
        }
        throw new Failure(404, "You are not in a queue");
    }

    Reply queueGroup(Request r) {
        refresh();
        JSONObject g = b.require("queueGroups", r.longVar("id"));
        if (g.optLong("organizationId") != r.longVar("org")) {
            throw new Failure(404, "Not found");
        }
        return Reply.json(queueOut(g, r.user()));
    }

    JSONObject queueOut(JSONObject g, JSONObject user) {
        JSONArray queue = new JSONArray(), current = new JSONArray(), stations = new JSONArray();
        for (JSONObject e : rows(g.optJSONArray("entries"))) {
            JSONObject who = obj("id", e.optLong("userId"));
            queue.put(obj("user", who, "status", e.optString("status")));
            if (e.optString("status").equals("CURRENT")) {
                current.put(obj("user", who));
            }
        }
        for (JSONObject st : groupStations(g)) {
            stations.put(station(st, user));
        }
        return obj("id", g.opt("id"), "name", g.opt("name"), "organization", org(g.optLong("organizationId")),
                "maxCharge", g.optInt("maxCharge"), "estWaitTime", estimatedWait(g, user.optLong("id")),
                "numberOfActiveUsersInQueue", line(g).size(), "queue", queue, "currentDrivers", current, "stationList", stations);
    }

    /** Minutes until a charger is likely free for this user: each busy charger frees at the maximum charge time. */
    int estimatedWait(JSONObject g, long userId) {
        int max = g.optInt("maxCharge", 120);
        List<JSONObject> line = line(g);
        int ahead = line.size();
        for (int i = 0; i < line.size(); i++) {
            if (line.get(i).optLong("userId") == userId) {
                ahead = line.get(i).optString("status").equals("CURRENT") ? -1 : i;
            }
        }
        List<Integer> frees = new ArrayList<>();
        for (JSONObject st : groupStations(g)) {
            JSONObject s = activeAt(st.optLong("id"));
            if (!"UNAVAILABLE".equals(st.optString("status"))) {
                frees.add(s != null ? Math.max(0, max - s.optInt("chargeDuration")) : st.has("reservedFor") ? max : 0);
            }
        }
        if (ahead < 0 || frees.isEmpty()) {
            return ahead < 0 ? 0 : ahead * max;
        }
        frees.sort(null);
        return frees.get(ahead % frees.size()) + ahead / frees.size() * max;
    }

    Reply queueAction(Request r) throws Exception {
        refresh();
        long userId = r.user().optLong("id"), now = now();
        JSONObject body = r.json();
        if (body.has("userId") && body.optLong("userId") != userId) {
            throw new Failure(403, "You can only change your own place in a queue");
        }
        JSONObject g = b.require("queueGroups", id(body.optString("queueGroupId")));
        JSONObject e = entry(g, userId), reply = obj("status", "SUCCESS");
        String status = e == null ? "" : e.optString("status");
        boolean waiting = status.equals("QUEUED") || status.equals("CURRENT");
        JSONArray entries = g.optJSONArray("entries");
        switch (r.var("action")) {
            case "addUserToQueue":
                if (e != null) {
                    throw new Failure(409, "You are already in this queue");
                }
                entries.put(obj("userId", userId, "status", "QUEUED", "joined", time(now)));
                refresh();
                put(reply, "statusMessage", "Added to the queue");
                return Reply.json(put(reply, "returnVal", line(g).indexOf(entry(g, userId)) + 1));
            case "removeFromQueuePosition":
                if (e == null) {
                    throw new Failure(404, "You are not in this queue");
                }
                JSONObject held = reservation(g, userId);
                if (held != null) {
                    held.remove("reservedFor");
                    held.remove("reservedUntil");
                }
                entries.remove(rows(entries).indexOf(e));
                put(reply, "statusMessage", "Removed from the queue");
                break;
            case "acceptQueueStart":
                if (!status.equals("CURRENT")) {
                    throw new Failure(409, e == null ? "You are not in this queue" : "It is not your turn yet");
                }
                JSONObject st = null;
                for (JSONObject s : freeStations(g)) {
                    st = st == null && holder(s) == userId ? s : st;
                }
                if (st == null) {
                    throw new Failure(409, "No charger is free for you yet");
                }
                put(st, "reservedFor", userId);
                put(st, "reservedUntil", now + RESERVATION_MS);
                put(e, "status", "CHARGING");
                JSONObject port = rows(st.optJSONArray("ports")).isEmpty() ? st : rows(st.optJSONArray("ports")).get(0);
                put(reply, "statusMessage", "Reserved " + st.optString("name") + " until " + time(now + RESERVATION_MS));
                put(reply, "returnVal", obj("port", obj("id", port.opt("id"), "qrCode", port.opt("qrCode")),
                        "station", obj("id", st.opt("id"), "name", st.opt("name"), "qrCode", st.opt("qrCode")),
                        "reservedUntil", time(now + RESERVATION_MS)));
                break;
            case "changeStatustoWait":
                if (!waiting) {
                    throw new Failure(409, e == null ? "You are not in this queue" : "You are not waiting in this queue");
                }
                int minutes = Math.max(0, body.optInt("reAddMins"));
                put(e, "status", "WAITING");
                put(e, "readdAt", now + minutes * 60000L);
                entries.remove(rows(entries).indexOf(e));
                entries.put(e);
                put(reply, "statusMessage", "You will rejoin the queue in " + minutes + " minutes");
                put(reply, "returnVal", time(now + minutes * 60000L));
                break;
            case "skipQueuePosition":
                if (!waiting) {
                    throw new Failure(409, e == null ? "You are not in this queue" : "You are not waiting in this queue");
                }
                List<JSONObject> list = rows(entries);
                int at = list.indexOf(e);
                for (int j = at + 1; j < list.size(); j++) {
                    if (list.get(j).optString("status").equals("QUEUED")) {
                        entries.put(at, list.get(j));
                        entries.put(j, e);
                        break;
                    }
                }
                put(e, "status", "QUEUED");
                put(reply, "statusMessage", "You moved back one place");
                break;
            default:
                throw new Failure(404, "Not found");
        }
        refresh();
        return Reply.json(reply);
    }

    JSONObject groupOf(JSONObject st) {
        for (JSONObject g : rows(b.table("queueGroups"))) {
            if (contains(g.optJSONArray("stationIds"), st.optLong("id"))) {
                return g;
            }
        }
        return null;
    }

    List<JSONObject> groupStations(JSONObject g) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = g.optJSONArray("stationIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject st = b.find("stations", ids.optLong(i));
            if (st != null) {
                list.add(st);
            }
        }
        return list;
    }

    /** The group's chargers nobody uses or holds, in the group's order. */
    List<JSONObject> freeStations(JSONObject g) {
        List<JSONObject> free = new ArrayList<>();
        for (JSONObject st : groupStations(g)) {
            if (!"UNAVAILABLE".equals(st.optString("status")) && !st.has("reservedFor") && activeAt(st.optLong("id")) == null) {
                free.add(st);
            }
        }
        return free;
    }

    JSONObject reservation(JSONObject g, long userId) {
        for (JSONObject st : groupStations(g)) {
            if (st.has("reservedFor") && st.optLong("reservedFor") == userId) {
                return st;
            }
        }
        return null;
    }

    static JSONObject entry(JSONObject g, long userId) {
        for (JSONObject e : rows(g.optJSONArray("entries"))) {
            if (e.optLong("userId") == userId) {
                return e;
            }
        }
        return null;
    }

    static List<JSONObject> entries(JSONObject g, String status) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : rows(g.optJSONArray("entries"))) {
            if (e.optString("status").equals(status)) {
                list.add(e);
            }
        }
        return list;
    }

    /** The drivers in line: offered a charger (CURRENT) or waiting their turn (QUEUED), in order. */
    static List<JSONObject> line(JSONObject g) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : rows(g.optJSONArray("entries"))) {
            if (e.optString("status").equals("CURRENT") || e.optString("status").equals("QUEUED")) {
                list.add(e);
            }
        }
        return list;
    }

    // ---- small helpers ----

    static List<JSONObject> rows(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                list.add(a.optJSONObject(i));
            }
        }
        return list;
    }

    static boolean contains(JSONArray a, long value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optLong(i, Long.MIN_VALUE) == value) {
                return true;
            }
        }
        return false;
    }

    /** A string field, "" when absent or JSON null. */
    static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    static long id(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            throw new Failure(404, "Not found");
        }
    }

    static double number(String text) {
        try {
            return text == null ? Double.NaN : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in miles (earth radius 3960 mi, as the app's list uses). */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3960 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    static long parse(String time) {
        return LocalDateTime.parse(time.substring(0, 19)).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
