package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the backend's endpoints of fees and transport.
 *
 * Fees: each class (standard) has its installments ("fee_installments": id = fees_structure_id,
 * standard, fees_type_name, due_date yyyy-MM-dd, fees_total); a student may have discounts
 * ("fee_discounts") and paid installments ("fee_payments": user_id, fees_structure_id,
 * payment_type cash | cheque | dd | online, ...). A student's student_id is the account's user_id.
 * Online payment: getpayableamount makes an order ("fee_orders") with the gateway settings
 * ("fee_gateway"); the app reports the gateway's answer back. No gateway can be reached from here,
 * so a reported success can't be verified and nothing is ever marked paid by an order.
 *
 * Transport: "routes" (route, bus, driver, route_status "1" while the bus runs, pickup_points)
 * and "route_students" (user_id, pickup_route_id, drop_route_id, subscribed_for = the pickup point
 * the student gets alerts for).
 */
public class FeesApi {

    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static void register(Router r) {
        r.add("GET", "studentsearch", true, FeesApi::studentSearch);
        r.add("GET", "getstudentfeesstructureapi/{user_id}", true, FeesApi::feeStructure);
        r.add("GET", "getstudentfeesinstallmentsapi/{user_id}", true, FeesApi::feeInstallments);
        r.add("POST", "getpayableamount", true, FeesApi::payableAmount);
        r.add("POST", "updatepaiddata", true, FeesApi::paymentFailed);
        r.add("POST", "updatetransactionstatus", true, FeesApi::transactionStatus);
        r.add("GET", "gettotalpaymentapi", true, FeesApi::totalPayment);
        r.add("POST", "getinstallmentsbyclass", true, FeesApi::installmentsByClass);
        r.add("POST", "studentduedatemissreport", true, FeesApi::dueReport);
        r.add("POST", "notificationduedatemiss", true, FeesApi::sendReminders);
        r.add("GET", "routelist", true, FeesApi::routeList);
        r.add("GET", "routedetails/{routeID}", true, FeesApi::routeDetails);
        r.add("GET", "routedetailsforstudent/{userID}", true, FeesApi::studentRouteDetails);
        r.add("GET", "getroutestatus/{routeID}", true, FeesApi::routeStatus);
        r.add("POST", "updatepickuppointid", true, FeesApi::updatePickupPoint);
    }

    /**
     * Query standard, division, first_name (the start of the first or last name, any case), each
     * optional, empty meaning any (staff with the Student view right): the matching students as
     * PeopleApi.studentRow gives them; user_id or parent_id go to PeopleApi.students.
     */
    static JsonObject studentSearch(Router.Req req) {
        if (req.get("user_id") != null || req.get("parent_id") != null) {
            return PeopleApi.students(req);
        }
        if (!staffMay(req.user, "Student", 0)) {
            return error("You have no rights to search the students.");
        }
        String name = req.get("first_name") == null ? "" : req.get("first_name").toLowerCase();
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("accounts")) {
            JsonObject s = e.getAsJsonObject();
            if (!"student".equals(str(s, "user_type"))
                    || !AnnouncementsApi.matches(req.get("standard"), str(s, "standard"))
                    || !AnnouncementsApi.matches(req.get("division"), str(s, "division"))
                    || !(str(s, "first_name").toLowerCase().startsWith(name) || str(s, "last_name").toLowerCase().startsWith(name))) {
                continue;
            }
            JsonObject row = PeopleApi.studentRow(req.store, s);
            list.add(row);
        }
        return list.size() == 0 ? error("No student found.") : ok(list, "");
    }

    /** Staff (admin or faculty) holding the given flag (0 view ... 4 all) of a module. */
    static boolean staffMay(JsonObject user, String module, int flag) {
        String type = str(user, "user_type");
        JsonObject rights = user.getAsJsonObject("rights");
        return ("staff".equals(type) || "faculty".equals(type)) && rights.has(module)
                && rights.getAsJsonArray(module).get(flag).getAsInt() == 1;
    }

    /** The student whose records the caller may see: own, a parent's child, or any for staff with the module's view right. */
    static JsonObject student(Router.Req req, String userId, String module) {
        JsonObject s = req.store.account(userId);
        if (s == null || !"student".equals(str(s, "user_type"))) {
            return null;
        }
        boolean child = req.user.has("children") && req.user.getAsJsonArray("children").toString().contains("\"" + userId + "\"");
        return s == req.user || child || staffMay(req.user, module, 0) ? s : null;
    }

    static JsonObject payment(Store store, String userId, String structureId) {
        for (JsonElement e : store.list("fee_payments")) {
            JsonObject p = e.getAsJsonObject();
            if (userId.equals(str(p, "user_id")) && structureId.equals(str(p, "fees_structure_id"))) {
                return p;
            }
        }
        return null;
    }

    /** The installments of the student's class, by due date. */
    static List<JsonObject> installments(Store store, JsonObject student) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.list("fee_installments")) {
            if (str(student, "standard").equals(str(e.getAsJsonObject(), "standard"))) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> str(a, "due_date").compareTo(str(b, "due_date")));
        return list;
    }

    static String shown(String isoDate) {
        return LocalDate.parse(isoDate).format(SHOWN);
    }

    static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * Path {user_id}: data {student_id, first_name, last_name, rollNumber, standard, division},
     * and beside it fees_details {fees_payable, fees_discount, fees_paid}, fees_structure {payable,
     * discount: [{fees_type_name, fees_total}]} and payable_fees, the unpaid installments by due
     * date [{fees_structure_id, fees_type_name, due_date dd-MM-yyyy, fees_total}].
     */
    static JsonObject feeStructure(Router.Req req) {
        JsonObject s = student(req, req.param("user_id"), "Fees");
        if (s == null) {
            return error("No fee details found for this student.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("student_id", str(s, "user_id"));
        data.addProperty("first_name", str(s, "first_name"));
        data.addProperty("last_name", str(s, "last_name"));
        data.addProperty("rollNumber", str(s, "roll_no"));
        data.addProperty("standard", str(s, "standard"));
        data.addProperty("division", str(s, "division"));
        double payable = 0, discount = 0, paid = 0;
        JsonArray payableList = new JsonArray(), discountList = new JsonArray(), unpaid = new JsonArray();
        for (JsonObject i : installments(req.store, s)) {
            double total = Double.parseDouble(str(i, "fees_total"));
            payable += total;
            JsonObject row = new JsonObject();
            row.addProperty("fees_type_name", str(i, "fees_type_name"));
            row.addProperty("fees_total", str(i, "fees_total"));
            payableList.add(row);
            if (payment(req.store, str(s, "user_id"), str(i, "id")) != null) {
                paid += total;
            } else {
                JsonObject due = row.deepCopy();
                due.addProperty("fees_structure_id", str(i, "id"));
                due.addProperty("due_date", shown(str(i, "due_date")));
                unpaid.add(due);
            }
        }
        for (JsonElement e : req.store.list("fee_discounts")) {
            JsonObject d = e.getAsJsonObject();
            if (str(s, "user_id").equals(str(d, "user_id"))) {
                discount += Double.parseDouble(str(d, "fees_total"));
                JsonObject row = new JsonObject();
                row.addProperty("fees_type_name", str(d, "fees_type_name"));
                row.addProperty("fees_total", str(d, "fees_total"));
                discountList.add(row);
            }
        }
        JsonObject details = new JsonObject();
        details.addProperty("fees_payable", amount(payable));
        details.addProperty("fees_discount", amount(discount));
        details.addProperty("fees_paid", amount(paid));
        JsonObject structure = new JsonObject();
        structure.add("payable", payableList);
        structure.add("discount", discountList);
        JsonObject reply = ok(data, "");
        reply.add("fees_details", details);
        reply.add("fees_structure", structure);
        reply.add("payable_fees", unpaid);
        return reply;
    }

    /**
     * Path {user_id}: every installment of the student's class [{fees_structure_id,
     * fees_type_name, due_date, fees_total, is_paid 0/1, and when paid payment_type,
     * transaction_no, paid_date, comment, receipt_id}].
     */
    static JsonObject feeInstallments(Router.Req req) {
        JsonObject s = student(req, req.param("user_id"), "Fees");
        if (s == null) {
            return error("No fee details found for this student.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject i : installments(req.store, s)) {
            JsonObject row = new JsonObject();
            row.addProperty("fees_structure_id", str(i, "id"));
            row.addProperty("fees_type_name", str(i, "fees_type_name"));
            row.addProperty("due_date", shown(str(i, "due_date")));
            row.addProperty("fees_total", str(i, "fees_total"));
            JsonObject p = payment(req.store, str(s, "user_id"), str(i, "id"));
            row.addProperty("is_paid", p == null ? 0 : 1);
            if (p != null) {
                for (String key : new String[]{"payment_type", "transaction_no", "comment", "receipt_id"}) {
                    row.addProperty(key, str(p, key));
                }
                row.addProperty("paid_date", shown(str(p, "paid_date")));
            }
            list.add(row);
        }
        return ok(list, "");
    }

    /**
     * Body {fees_structure_id: [...], fees_amount, student_id}: an order for those unpaid
     * installments of the student; the amount is the server's own sum (0 when all are paid).
     * data {amount, order_id, MID, WEBSITE, PAYTM_INDUSTRY_TYPE, PAYTM_ENVIRONMENT, CUST_ID}.
     */
    static JsonObject payableAmount(Router.Req req) {
        JsonObject s = student(req, req.get("student_id"), "Fees");
        if (s == null || !("parent".equals(str(req.user, "user_type")) || s == req.user)) {
            return error("You can pay only your own or your child's fees.");
        }
        JsonElement ids = req.body().get("fees_structure_id");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            return error("Please select the installments to pay.");
        }
        double total = 0;
        JsonArray unpaid = new JsonArray();
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject i = req.store.find("fee_installments", "id", id.getAsString());
            if (i == null || !str(s, "standard").equals(str(i, "standard"))) {
                return error("No such installment for this student.");
            }
            if (payment(req.store, str(s, "user_id"), str(i, "id")) == null) {
                total += Double.parseDouble(str(i, "fees_total"));
                unpaid.add(str(i, "id"));
            }
        }
        JsonObject order = new JsonObject();
        order.addProperty("id", req.store.nextId("fee_orders"));
        order.addProperty("order_id", "GVHS-FEE-" + order.get("id").getAsString());
        order.addProperty("user_id", str(req.user, "user_id"));
        order.addProperty("student_id", str(s, "user_id"));
        order.add("fees_structure_id", unpaid);
        order.addProperty("amount", amount(total));
        order.addProperty("status", "PENDING");
        order.addProperty("created_at", LocalDateTime.now().toString());
        if (total > 0) {
            req.store.list("fee_orders").add(order);
        }
        JsonObject data = req.store.record("fee_gateway").deepCopy();
        data.addProperty("amount", amount(total));
        data.addProperty("order_id", str(order, "order_id"));
        data.addProperty("CUST_ID", str(req.user, "user_id"));
        return ok(data, "");
    }

    static JsonObject ownOrder(Router.Req req, String orderId) {
        JsonObject order = req.store.find("fee_orders", "order_id", orderId);
        return order != null && str(req.user, "user_id").equals(str(order, "user_id")) ? order : null;
    }

    /** Body {respcode, orderid}: the gateway said the payment of the order did not go through. */
    static JsonObject paymentFailed(Router.Req req) {
        JsonObject order = ownOrder(req, req.get("orderid"));
        if (order == null) {
            return error("No such order.");
        }
        order.addProperty("status", "TXN_FAILURE");
        order.addProperty("respcode", req.get("respcode"));
        order.addProperty("reported_at", LocalDateTime.now().toString());
        return ok(null, "The failed payment has been recorded.");
    }

    /**
     * Body {MID, ORDERID, TXNAMOUNT, STATUS, ...}: the app's report of the gateway's answer. It is
     * kept on the order, but a payment counts only once the gateway confirms it, and no gateway
     * can be reached from here: the installments stay unpaid.
     */
    static JsonObject transactionStatus(Router.Req req) {
        JsonObject order = ownOrder(req, req.get("ORDERID"));
        if (order == null) {
            return error("No such order.");
        }
        order.addProperty("reported_status", req.get("STATUS"));
        order.addProperty("status", "UNVERIFIED");
        return error("The payment could not be verified with the payment gateway.");
    }

    /** data [{cheque_payment, cash_payment, online_payment, dd_payment, total_payment}]: the sums of the recorded payments. */
    static JsonObject totalPayment(Router.Req req) {
        if (!staffMay(req.user, "Fees", 0)) {
            return error("You have no rights to see the fee collection.");
        }
        String[] types = {"cheque", "cash", "online", "dd"};
        double[] sums = new double[types.length];
        for (JsonElement e : req.store.list("fee_payments")) {
            for (int t = 0; t < types.length; t++) {
                if (types[t].equals(str(e.getAsJsonObject(), "payment_type"))) {
                    sums[t] += Double.parseDouble(str(e.getAsJsonObject(), "fees_total"));
                }
            }
        }
        JsonObject totals = new JsonObject();
        double all = 0;
        for (int t = 0; t < types.length; t++) {
            totals.addProperty(types[t] + "_payment", amount(sums[t]));
            all += sums[t];
        }
        totals.addProperty("total_payment", amount(all));
        JsonArray data = new JsonArray();
        data.add(totals);
        return ok(data, "");
    }

    /** Body {standard, division}: the class's installments [{key: fees_structure_id, value: name}]. */
    static JsonObject installmentsByClass(Router.Req req) {
        if (!staffMay(req.user, "Fees", 0)) {
            return error("You have no rights to see the fees.");
        }
        JsonObject c = new JsonObject();
        c.addProperty("standard", req.get("standard"));
        JsonArray list = new JsonArray();
        for (JsonObject i : installments(req.store, c)) {
            JsonObject kv = new JsonObject();
            kv.addProperty("key", str(i, "id"));
            kv.addProperty("value", str(i, "fees_type_name") + " (" + shown(str(i, "due_date")) + ")");
            list.add(kv);
        }
        return ok(list, "");
    }

    /**
     * Body {SclFees: {standard, division, filter_by "installment" | "due-date", fees_structure_id |
     * due_date yyyy-MM-dd}}: the unpaid installments of the class's students, of that installment
     * or due on or before that date, [{user_id, student_id, first_name, last_name, rollNumber,
     * due_date, fees_type_name, fees_structure_id}].
     */
    static JsonObject dueReport(Router.Req req) {
        if (!staffMay(req.user, "Fees", 0)) {
            return error("You have no rights to see the fees.");
        }
        JsonObject f = req.body().getAsJsonObject("SclFees");
        boolean byInstallment = "installment".equals(str(f, "filter_by"));
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("accounts")) {
            JsonObject s = e.getAsJsonObject();
            if (!"student".equals(str(s, "user_type")) || !str(f, "standard").equals(str(s, "standard"))
                    || !str(f, "division").equals(str(s, "division"))) {
                continue;
            }
            for (JsonObject i : installments(req.store, s)) {
                boolean wanted = byInstallment ? str(i, "id").equals(str(f, "fees_structure_id"))
                        : str(i, "due_date").compareTo(str(f, "due_date")) <= 0;
                if (wanted && payment(req.store, str(s, "user_id"), str(i, "id")) == null) {
                    JsonObject row = new JsonObject();
                    row.addProperty("user_id", str(s, "user_id"));
                    row.addProperty("student_id", str(s, "user_id"));
                    row.addProperty("first_name", str(s, "first_name"));
                    row.addProperty("last_name", str(s, "last_name"));
                    row.addProperty("rollNumber", str(s, "roll_no"));
                    row.addProperty("due_date", shown(str(i, "due_date")));
                    row.addProperty("fees_type_name", str(i, "fees_type_name"));
                    row.addProperty("fees_structure_id", str(i, "id"));
                    list.add(row);
                }
            }
        }
        if (list.size() == 0) {
            return error("No student has fees due for this selection.");
        }
        return ok(list, "");
    }

    /**
     * Body {student_data: ["<fees_structure_id>_<student_id>", ...]}: a fee reminder to each
     * ("fee_reminders"), and a fees notification row (type 4, target the student) for the student
     * and each parent.
     */
    static JsonObject sendReminders(Router.Req req) {
        if (!staffMay(req.user, "Fees", 1)) {
            return error("You have no rights to send fee reminders.");
        }
        JsonElement keys = req.body().get("student_data");
        if (keys == null || !keys.isJsonArray() || keys.getAsJsonArray().size() == 0) {
            return error("No student is selected.");
        }
        JsonArray reminders = req.store.list("fee_reminders");
        for (JsonElement k : keys.getAsJsonArray()) {
            String[] parts = k.getAsString().split("_", 2);
            if (parts.length < 2 || req.store.find("fee_installments", "id", parts[0]) == null || req.store.account(parts[1]) == null) {
                return error("Unknown student or installment: " + k.getAsString());
            }
        }
        for (JsonElement k : keys.getAsJsonArray()) {
            String[] parts = k.getAsString().split("_", 2);
            JsonObject r = new JsonObject();
            r.addProperty("id", req.store.nextId("fee_reminders"));
            r.addProperty("fees_structure_id", parts[0]);
            r.addProperty("user_id", parts[1]);
            r.addProperty("sent_by", str(req.user, "user_id"));
            r.addProperty("sent_at", LocalDateTime.now().toString());
            reminders.add(r);
            JsonObject installment = req.store.find("fee_installments", "id", parts[0]);
            String title = "Reminder: " + str(installment, "fees_type_name") + " is due on " + str(installment, "due_date");
            HomeApi.addNotification(req.store, parts[1], title, 4, parts[1]);
            for (JsonElement a : req.store.list("accounts")) {
                if (a.getAsJsonObject().has("children") && a.getAsJsonObject().getAsJsonArray("children").contains(new com.google.gson.JsonPrimitive(parts[1]))) {
                    HomeApi.addNotification(req.store, str(a.getAsJsonObject(), "user_id"), title, 4, parts[1]);
                }
            }
        }
        return ok(null, "Fee reminder sent to " + keys.getAsJsonArray().size() + " student(s).");
    }

    /** The bus routes [{route_id, route_name, driver_name, route_bus_no}]. */
    static JsonObject routeList(Router.Req req) {
        if (!staffMay(req.user, "Transportation", 0)) {
            return error("You have no rights to see the routes.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("routes")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("route_id", str(r, "route_id"));
            row.addProperty("route_name", str(r, "route_name"));
            row.addProperty("driver_name", str(r, "driver_fname") + " " + str(r, "driver_lname"));
            row.addProperty("route_bus_no", str(r, "route_bus_no"));
            list.add(row);
        }
        return ok(list, "");
    }

    /** A route's details as the app parses them: its fields, pickup_details and subscribed_for. */
    static JsonObject route(JsonObject r, String subscribedFor) {
        JsonObject d = new JsonObject();
        for (String key : new String[]{"route_id", "route_name", "route_desc", "route_bus_no", "driver_fname", "driver_lname",
                "driver_phone_no", "driver_photo", "route_status"}) {
            d.addProperty(key, str(r, key));
        }
        d.add("pickup_details", r.getAsJsonArray("pickup_points").deepCopy());
        d.addProperty("subscribed_for", subscribedFor);
        return d;
    }

    /** Path {routeID}: the route's details (staff). */
    static JsonObject routeDetails(Router.Req req) {
        if (!staffMay(req.user, "Transportation", 0)) {
            return error("You have no rights to see the routes.");
        }
        JsonObject r = req.store.find("routes", "route_id", req.param("routeID"));
        return r == null ? error("No such route.") : ok(route(r, "-1"), "");
    }

    /** Path {userID}, query is_pickup (default true): the student's pickup or drop route. */
    static JsonObject studentRouteDetails(Router.Req req) {
        JsonObject s = student(req, req.param("userID"), "Transportation");
        JsonObject assigned = s == null ? null : req.store.find("route_students", "user_id", str(s, "user_id"));
        if (assigned == null) {
            return error("No bus route is assigned to this student.");
        }
        String trip = "false".equals(req.get("is_pickup")) ? "drop_route_id" : "pickup_route_id";
        JsonObject r = req.store.find("routes", "route_id", str(assigned, trip));
        return r == null ? error("No bus route is assigned to this student.") : ok(route(r, str(assigned, "subscribed_for")), "");
    }

    /** Path {routeID}: data "1" while the bus runs, else "0". */
    static JsonObject routeStatus(Router.Req req) {
        JsonObject r = req.store.find("routes", "route_id", req.param("routeID"));
        return r == null ? error("No such route.") : ok(r.get("route_status"), "");
    }

    /** Body {user_id, route_id, pickup_id}: the pickup point the student gets bus alerts for. */
    static JsonObject updatePickupPoint(Router.Req req) {
        JsonObject s = student(req, req.get("user_id"), "Transportation");
        boolean own = s != null && (s == req.user || "parent".equals(str(req.user, "user_type")));
        JsonObject assigned = own ? req.store.find("route_students", "user_id", str(s, "user_id")) : null;
        if (assigned == null) {
            return error("You can choose the pickup point only for yourself or your child.");
        }
        JsonObject r = req.store.find("routes", "route_id", req.get("route_id"));
        if (r == null || !(req.get("route_id").equals(str(assigned, "pickup_route_id")) || req.get("route_id").equals(str(assigned, "drop_route_id")))) {
            return error("This route is not the student's route.");
        }
        for (JsonElement p : r.getAsJsonArray("pickup_points")) {
            if (str(p.getAsJsonObject(), "gps_route_id").equals(req.get("pickup_id"))) {
                assigned.addProperty("subscribed_for", req.get("pickup_id"));
                return ok(null, "You will be notified when the bus reaches " + str(p.getAsJsonObject(), "point_name") + ".");
            }
        }
        return error("No such pickup point on this route.");
    }
}
