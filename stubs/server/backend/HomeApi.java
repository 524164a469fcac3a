package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the backend's endpoints of the dashboard, the drawer, notifications and the pre-login screens' calls.
 *
 * Notifications are the table "notifications" {id, user_id, title, type (0 announcement, 1 result,
 * 2 exam, 3 attendance, 4 fees, 5 placement, 6 syllabus planner), target (the record's id),
 * notif_date, is_read}. Payments go through the gateway: an order is made here ("payment_orders",
 * with the merchant settings of the record "payment_gateway"), the app pays at the gateway and
 * reports the outcome; a payment counts only when the gateway's own record of it
 * ("gateway_payments", filled by the gateway alone) holds the order, so nothing is renewed,
 * registered or freed of ads on the app's word.
 */
public class HomeApi {

    static final int PAGE_SIZE = 10;

    static void register(Router r) {
        r.add("GET", "getnotificationinfinitead", true, HomeApi::notifications);
        r.add("GET", "notificationRead", true, HomeApi::notificationRead);
        r.add("POST", "munimjiStudentRenewalDetails", true, req -> order(req, "renewal", str(req.user, "user_id")));
        r.add("POST", "munimjiStudentRenewalDetailsUpdate", true, HomeApi::renewalPaid);
        r.add("POST", "studentprospectsapi", false, HomeApi::prospect);
        r.add("POST", "studentprospectspaymentapi", false, HomeApi::prospectPaid);
        r.add("POST", "AdRemoveUpdateTransaction", true, HomeApi::adRemovalPaid);
    }

    /**
     * Query page_no: the user's notifications, newest first, PAGE_SIZE a page: {id, title,
     * notif_date, is_ad (0), type, target, notif_is_read}; the first page ends with the ads meant
     * for the list: {id (the ad's), title, notif_date, is_ad (1), ad_image, ad_description, type
     * (redirect_type), target (redirect_data), notif_is_read}.
     */
    static JsonObject notifications(Router.Req req) {
        String page = req.get("page_no");
        if (page == null || !page.matches("\\d+") || Integer.parseInt(page) < 1) {
            return error("The page number is missing.");
        }
        List<JsonObject> own = new ArrayList<>();
        for (JsonElement e : req.store.list("notifications")) {
            if (str(e.getAsJsonObject(), "user_id").equals(str(req.user, "user_id"))) {
                own.add(e.getAsJsonObject());
            }
        }
        own.sort((a, b) -> str(b, "notif_date").compareTo(str(a, "notif_date")));
        int from = (Integer.parseInt(page) - 1) * PAGE_SIZE;
        if (from >= own.size()) {
            return error(from == 0 ? "You have no notifications yet." : "No more notifications.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject n : own.subList(from, Math.min(from + PAGE_SIZE, own.size()))) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "title", "notif_date", "type", "target"}) {
                item.add(key, n.get(key));
            }
            item.addProperty("is_ad", 0);
            item.addProperty("notif_is_read", str(n, "is_read"));
            list.add(item);
        }
        for (JsonElement e : from == 0 ? req.store.list("ads") : new JsonArray()) {
            JsonObject ad = e.getAsJsonObject();
            if (ad.get("notification").getAsBoolean()) {
                JsonObject item = new JsonObject();
                item.add("id", ad.get("id"));
                item.add("title", ad.get("title"));
                item.addProperty("notif_date", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
                item.addProperty("is_ad", 1);
                item.addProperty("ad_image", req.baseUrl() + "/files/" + str(ad, "image"));
                item.add("ad_description", ad.get("description"));
                item.add("type", ad.get("redirect_type"));
                item.add("target", ad.get("redirect_data"));
                item.addProperty("notif_is_read", "1");
                list.add(item);
            }
        }
        return ok(list, "");
    }

    /** Adds an unread notification row for the user, dated now, in the shape notifications lists. */
    static void addNotification(Store store, String userId, String title, int type, String target) {
        JsonObject n = new JsonObject();
        n.addProperty("id", store.nextId("notifications"));
        n.addProperty("user_id", userId);
        n.addProperty("title", title);
        n.addProperty("type", type);
        n.addProperty("target", target);
        n.addProperty("notif_date", LocalDateTime.now().format(FeedbackApi.DATE_TIME));
        n.addProperty("is_read", 0);
        store.list("notifications").add(n);
    }

    /** Query id: the user's notification is marked read. */
    static JsonObject notificationRead(Router.Req req) {
        JsonObject n = req.store.find("notifications", "id", req.get("id"));
        if (n == null || !str(n, "user_id").equals(str(req.user, "user_id"))) {
            return error("No such notification.");
        }
        n.addProperty("is_read", 1);
        return ok(null, "");
    }

    /**
     * A new gateway order for purpose ("renewal" of the subscription, "registration" of a
     * prospect) of the payer: {amount, order_id, MID, WEBSITE, PAYTM_INDUSTRY_TYPE,
     * PAYTM_ENVIRONMENT, CUST_ID, CALLBACK_URL}. The app_name header names the app; query staging.
     */
    static JsonObject order(Router.Req req, String purpose, String payer) {
        JsonObject gateway = req.store.record("payment_gateway");
        JsonObject order = new JsonObject();
        order.addProperty("id", req.store.nextId("payment_orders"));
        order.addProperty("order_id", "ORD" + (100000 + order.get("id").getAsInt()));
        order.addProperty("purpose", purpose);
        order.addProperty("payer", payer);
        order.add("amount", gateway.getAsJsonObject("amounts").get(purpose));
        order.addProperty("status", "pending");
        order.addProperty("created_at", LocalDateTime.now().toString());
        req.store.list("payment_orders").add(order);
        JsonObject d = new JsonObject();
        d.addProperty("amount", str(order, "amount"));
        d.add("order_id", order.get("order_id"));
        for (String key : new String[]{"MID", "WEBSITE", "PAYTM_INDUSTRY_TYPE", "PAYTM_ENVIRONMENT", "CALLBACK_URL"}) {
            d.add(key, gateway.get(key));
        }
        d.addProperty("CUST_ID", purpose + "-" + payer);
        return ok(d, "");
    }

    /**
     * Body {order_id, payment_success}: the outcome of the payer's order as the app reports it. The
     * order becomes "paid" only when the gateway holds the payment, else "failed"; null when the
     * payer has no such order.
     */
    static JsonObject settle(Router.Req req, String purpose, String payer) {
        JsonObject order = req.store.find("payment_orders", "order_id", req.get("order_id"));
        if (order == null || !purpose.equals(str(order, "purpose")) || (payer != null && !payer.equals(str(order, "payer")))) {
            return null;
        }
        boolean paid = req.store.find("gateway_payments", "order_id", str(order, "order_id")) != null;
        order.addProperty("status", paid ? "paid" : "failed");
        order.addProperty("reported_success", req.get("payment_success"));
        return order;
    }

    /** The error for an order that is missing or not paid, else null. */
    static JsonObject unpaid(JsonObject order) {
        if (order == null) {
            return error("No such order.");
        }
        return "paid".equals(str(order, "status")) ? null
                : error("The payment did not go through. Order " + str(order, "order_id") + " is not paid.");
    }

    /** The subscription is extended by a year from its end (or today) once the order is paid. */
    static JsonObject renewalPaid(Router.Req req) {
        JsonObject order = settle(req, "renewal", str(req.user, "user_id"));
        if (unpaid(order) != null) {
            return unpaid(order);
        }
        LocalDate end = LocalDate.parse(str(req.user, "subscription_end"));
        LocalDate from = end.isAfter(LocalDate.now()) ? end : LocalDate.now();
        req.user.addProperty("subscription_end", from.plusYears(1).toString());
        return ok(null, "Your subscription has been renewed.");
    }

    /**
     * Body {student_fname, student_mname, student_lname, student_email, student_phone,
     * student_gender}: stores the prospect and answers the order of its registration fee.
     */
    static JsonObject prospect(Router.Req req) {
        String[] keys = {"student_fname", "student_mname", "student_lname", "student_email", "student_phone", "student_gender"};
        JsonObject p = new JsonObject();
        p.addProperty("id", req.store.nextId("prospects"));
        for (String key : keys) {
            String v = req.get(key);
            if (v == null || v.trim().isEmpty()) {
                return error("Please fill in all the details.");
            }
            p.addProperty(key, v.trim());
        }
        p.addProperty("status", "unpaid");
        req.store.list("prospects").add(p);
        return order(req, "registration", str(p, "id"));
    }

    /**
     * Body {order_id, payment_success}: once the fee is paid the prospect becomes a student account
     * {student_username, student_pass}.
     */
    static JsonObject prospectPaid(Router.Req req) {
        JsonObject order = settle(req, "registration", null);
        if (unpaid(order) != null) {
            return unpaid(order);
        }
        JsonObject p = req.store.find("prospects", "id", str(order, "payer"));
        JsonObject account = new JsonObject();
        account.addProperty("user_id", String.valueOf(1000 + p.get("id").getAsInt()));
        account.addProperty("username", str(req.store.record("school"), "code") + "." + str(p, "student_fname").toLowerCase() + p.get("id").getAsInt());
        account.addProperty("password", Store.newCode(8));
        account.addProperty("user_type", "student");
        account.addProperty("user_name", str(account, "username").substring(str(account, "username").indexOf('.') + 1));
        account.addProperty("first_name", str(p, "student_fname"));
        account.addProperty("last_name", str(p, "student_lname"));
        account.addProperty("email", str(p, "student_email"));
        account.addProperty("phone_no", str(p, "student_phone"));
        account.addProperty("gender", str(p, "student_gender"));
        account.addProperty("is_agree", 0);
        account.addProperty("subscription_end", LocalDate.now().plusYears(1).toString());
        account.addProperty("show_remove_ads_option", 1);
        account.add("optout_screens", new JsonArray());
        account.add("rights", new JsonObject());
        account.add("menu", new JsonArray());
        req.store.list("accounts").add(account);
        p.addProperty("status", "registered");
        JsonObject d = new JsonObject();
        d.add("student_username", account.get("username"));
        d.add("student_pass", account.get("password"));
        return ok(d, "Registration complete.");
    }

    /** Body {order_id, payment_success}: the user's ads are removed once the order is paid. */
    static JsonObject adRemovalPaid(Router.Req req) {
        JsonObject t = new JsonObject();
        t.addProperty("id", req.store.nextId("ad_removal_payments"));
        t.addProperty("user_id", str(req.user, "user_id"));
        t.addProperty("order_id", req.get("order_id"));
        t.addProperty("reported_success", req.get("payment_success"));
        t.addProperty("at", LocalDateTime.now().toString());
        req.store.list("ad_removal_payments").add(t);
        if (req.store.find("gateway_payments", "order_id", req.get("order_id")) == null) {
            return error("The payment did not go through. The ads stay.");
        }
        req.user.addProperty("show_remove_ads_option", 0);
        return ok(null, "The ads have been removed.");
    }
}
