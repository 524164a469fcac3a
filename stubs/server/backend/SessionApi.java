package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Stands in for the backend's session endpoints: sign-in with a password or an SMS code, sign-out,
 * password reset and change, the app-version check, the school settings, a user's access rights,
 * a parent's children, the terms agreement and the push-notification id.
 *
 * Sign-in (login, smslogincode) answers the account and its school settings in one "data" object:
 * token, user_id, user_type (admin | faculty | staff | student | parent), user_name, first_name,
 * last_name, email, phone_no, gender, is_agree (0/1), access_rights (see accessRights), then the
 * fields of schoolInfo. The subscription end is data of each account ("subscription_end");
 * days_until_expiry counts from today and is 0 or less once it has ended. Nothing here extends it.
 */
public class SessionApi {

    static void register(Router r) {
        r.add("POST", "login", false, SessionApi::login);
        r.add("POST", "smslogin", false, req -> sendCode(req, false));
        r.add("POST", "smsloginnewcode", false, req -> sendCode(req, true));
        r.add("POST", "smslogincode", false, SessionApi::smsLoginCode);
        r.add("POST", "logout", true, SessionApi::logout);
        r.add("POST", "forgotpassword", false, SessionApi::forgotPassword);
        r.add("PUT", "changePassword/{id}", true, SessionApi::changePassword);
        r.add("GET", "checkandroidversion", false, SessionApi::checkAndroidVersion);
        r.add("GET", "getschoolinfo", true, SessionApi::schoolInfo);
        r.add("GET", "staffrights_app/{user_id}", true, SessionApi::staffRights);
        r.add("GET", "studentlist/{parent_id}", true, SessionApi::studentList);
        r.add("POST", "isAgree", true, SessionApi::isAgree);
        r.add("PUT", "pushNotificationId/{user_id}", true, SessionApi::pushNotificationId);
    }

    /** Body {username: "school code.user name", password}. */
    static JsonObject login(Router.Req req) {
        String username = req.get("username");
        String password = req.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return error("Please enter your user name and password.");
        }
        JsonObject account = req.store.accountByUsername(username.trim());
        if (account == null || !password.equals(str(account, "password"))) {
            return error("Invalid user name or password.");
        }
        return ok(signIn(req, account), "Login successful.");
    }

    /**
     * smslogin and smsloginnewcode, body {phone_no}: stores a new 6-digit code for the number
     * (table "sms_codes", which stands in for the text message). A new code replaces the unused
     * ones; smsloginnewcode needs an earlier request.
     */
    static JsonObject sendCode(Router.Req req, boolean resend) {
        String phone = req.get("phone_no");
        if (req.store.find("accounts", "phone_no", phone) == null) {
            return error("This mobile number is not registered.");
        }
        JsonObject last = req.store.find("sms_codes", "phone_no", phone);
        if (resend && last == null) {
            return error("Please request a login code first.");
        }
        JsonArray codes = req.store.list("sms_codes");
        for (JsonElement e : codes) {
            if (phone.equals(str(e.getAsJsonObject(), "phone_no"))) {
                e.getAsJsonObject().addProperty("used", 1);
            }
        }
        JsonObject code = new JsonObject();
        code.addProperty("id", req.store.nextId("sms_codes"));
        code.addProperty("phone_no", phone);
        code.addProperty("code", Store.newCode(6));
        code.addProperty("sent_at", LocalDateTime.now().toString());
        code.addProperty("used", 0);
        codes.add(code);
        JsonObject data = new JsonObject();
        data.addProperty("phone_no", phone);
        return ok(data, "A login code has been sent to your mobile number.");
    }

    /** Body {phone_no, code}: signs in the (first) account with that number, as login does. */
    static JsonObject smsLoginCode(Router.Req req) {
        String phone = req.get("phone_no");
        String code = req.get("code");
        for (JsonElement e : req.store.list("sms_codes")) {
            JsonObject c = e.getAsJsonObject();
            if (phone != null && phone.equals(str(c, "phone_no")) && "0".equals(str(c, "used"))
                    && str(c, "code").equals(code)) {
                c.addProperty("used", 1);
                return ok(signIn(req, req.store.find("accounts", "phone_no", phone)), "Login successful.");
            }
        }
        return error("The login code is wrong or has expired.");
    }

    /** Ends the session of the AUTH token: the token and the push id are dropped. */
    static JsonObject logout(Router.Req req) {
        req.user.remove("token");
        req.user.remove("registration_id");
        return ok(null, "You have been logged out.");
    }

    /**
     * Body {username}: stores a reset request with a code (table "password_resets", which stands
     * in for the e-mail to the account).
     */
    static JsonObject forgotPassword(Router.Req req) {
        String username = req.get("username");
        JsonObject account = username == null ? null : req.store.accountByUsername(username.trim());
        if (account == null) {
            return error("No account has this user name.");
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("id", req.store.nextId("password_resets"));
        reset.addProperty("user_id", str(account, "user_id"));
        reset.addProperty("email", str(account, "email"));
        reset.addProperty("code", Store.newCode(6));
        reset.addProperty("requested_at", LocalDateTime.now().toString());
        req.store.list("password_resets").add(reset);
        return ok(null, "The password reset details have been sent to your registered e-mail address.");
    }

    /** Path {id}, body {oldpassword, password, retypepassword, isFromApp}: own account only. */
    static JsonObject changePassword(Router.Req req) {
        if (!req.param("id").equals(str(req.user, "user_id"))) {
            return error("You can change only your own password.");
        }
        String password = req.get("password");
        if (!str(req.user, "password").equals(req.get("oldpassword"))) {
            return error("The old password is not correct.");
        }
        if (password == null || password.isEmpty() || !password.equals(req.get("retypepassword"))) {
            return error("The new password and its confirmation do not match.");
        }
        req.user.addProperty("password", password);
        return ok(null, "Your password has been changed.");
    }

    /**
     * Query android_version_code: "ok" with {version, version_code, update_details, app_lifetime}
     * when the stored release is newer (app_lifetime 0 = forced, -1 = may be skipped, N = days
     * left), else "error" (nothing to update).
     */
    static JsonObject checkAndroidVersion(Router.Req req) {
        JsonObject app = req.store.record("app");
        String code = req.get("android_version_code");
        if (code == null || !code.matches("\\d+")) {
            return error("The app version is missing.");
        }
        if (Integer.parseInt(code) >= app.get("version_code").getAsInt()) {
            return error("You are using the latest version of the app.");
        }
        return ok(app.deepCopy(), "A new version of the app is available.");
    }

    /** Query android_version_code (stored as the account's app version): the school settings. */
    static JsonObject schoolInfo(Router.Req req) {
        req.user.addProperty("app_version_code", req.get("android_version_code"));
        return ok(schoolInfo(req, req.user), "");
    }

    /** Path {user_id}: the access rights of that user (own, or any user for an admin). */
    static JsonObject staffRights(Router.Req req) {
        JsonObject account = req.store.account(req.param("user_id"));
        if (account == null) {
            return error("No such user.");
        }
        if (account != req.user && !Store.isAdmin(req.user)) {
            return error("You have no rights to see this user's rights.");
        }
        return ok(accessRights(req.store, account), "");
    }

    /** Path {parent_id}: the parent's children [{user_id, first_name, last_name, user_name, ...}]. */
    static JsonObject studentList(Router.Req req) {
        JsonObject parent = req.store.account(req.param("parent_id"));
        if (parent == null || !"parent".equals(str(parent, "user_type"))) {
            return error("No such parent.");
        }
        if (parent != req.user && !Store.isAdmin(req.user)) {
            return error("You have no rights to see this list.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : parent.getAsJsonArray("children")) {
            JsonObject child = req.store.account(id.getAsString());
            JsonObject c = new JsonObject();
            for (String key : new String[]{"user_id", "first_name", "last_name", "user_name", "gr_number", "standard", "division", "roll_no"}) {
                c.addProperty(key, str(child, key));
            }
            list.add(c);
        }
        return ok(list, "");
    }

    /** Body {id}: the account accepts the terms. */
    static JsonObject isAgree(Router.Req req) {
        if (!str(req.user, "user_id").equals(req.get("id"))) {
            return error("You can accept the terms only for your own account.");
        }
        req.user.addProperty("is_agree", 1);
        req.user.addProperty("agreed_on", LocalDate.now().toString());
        return ok(null, "Thank you for accepting the terms.");
    }

    /** Path {user_id}, body {registration_id}: the device's push id for that account. */
    static JsonObject pushNotificationId(Router.Req req) {
        String id = req.get("registration_id");
        if (!req.param("user_id").equals(str(req.user, "user_id"))) {
            return error("You can set the push id only for your own account.");
        }
        if (id == null || id.isEmpty()) {
            return error("The push id is missing.");
        }
        req.user.addProperty("registration_id", id);
        return ok(null, "");
    }

    /** Gives the account a token if it has none (after logout) and answers its sign-in data. */
    static JsonObject signIn(Router.Req req, JsonObject account) {
        if (str(account, "token") == null) {
            account.addProperty("token", Store.newToken());
        }
        account.addProperty("last_login", LocalDateTime.now().toString());
        JsonObject d = new JsonObject();
        for (String key : new String[]{"token", "user_id", "user_type", "user_name", "first_name", "last_name", "email", "phone_no", "gender", "is_agree"}) {
            d.add(key, account.get(key));
        }
        d.add("access_rights", accessRights(req.store, account));
        JsonObject school = schoolInfo(req, account);
        for (String key : school.keySet()) {
            d.add(key, school.get(key));
        }
        return d;
    }

    /**
     * The school's settings as the account sees them: school_id, school_code, school_name,
     * school_logo (URL), school_logo_enable, attendance_type, sms_status, labels {standard,
     * division, period, homework, roll_no}, max_attachment_limit, max_attachment_size,
     * max_attachment_video_size, and of the account optout_screens, show_remove_ads_option,
     * subscription_end and days_until_expiry.
     */
    static JsonObject schoolInfo(Router.Req req, JsonObject account) {
        JsonObject school = req.store.record("school");
        JsonObject d = new JsonObject();
        d.add("school_id", school.get("id"));
        d.add("school_code", school.get("code"));
        d.add("school_name", school.get("name"));
        d.addProperty("school_logo", req.baseUrl() + "/files/" + str(school, "logo"));
        d.add("school_logo_enable", school.get("logo_enable"));
        for (String key : new String[]{"attendance_type", "sms_status", "labels", "max_attachment_limit", "max_attachment_size", "max_attachment_video_size"}) {
            d.add(key, school.get(key).deepCopy());
        }
        d.add("optout_screens", account.get("optout_screens").deepCopy());
        d.add("show_remove_ads_option", account.get("show_remove_ads_option"));
        String end = str(account, "subscription_end");
        d.addProperty("subscription_end", end);
        d.addProperty("days_until_expiry", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(end)));
        return d;
    }

    /**
     * The account's rights: one {view, add, edit, delete, all} per module (the keys of
     * beans/ModulePermissions), from the stored [view, add, edit, delete, all] flags, and "menu",
     * the menu entries it may open [{appSideStaticId, displayName}] (beans/DrawerMenuItem).
     */
    static JsonObject accessRights(Store store, JsonObject account) {
        JsonObject rights = new JsonObject();
        JsonObject stored = account.getAsJsonObject("rights");
        for (String module : stored.keySet()) {
            JsonArray f = stored.getAsJsonArray(module);
            JsonObject p = new JsonObject();
            String[] names = {"view", "add", "edit", "delete", "all"};
            for (int i = 0; i < names.length; i++) {
                p.add(names[i], f.get(i));
            }
            rights.add(module, p);
        }
        JsonObject names = store.record("menu_names");
        JsonArray menu = new JsonArray();
        for (JsonElement id : account.getAsJsonArray("menu")) {
            JsonObject item = new JsonObject();
            item.add("appSideStaticId", id);
            item.add("displayName", names.get(id.getAsString()));
            menu.add(item);
        }
        rights.add("menu", menu);
        return rights;
    }
}
