package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;

/**
 * Stands in for the backend's in-house ads: the popup (interstitial) ad, the banner image of a
 * screen, ad clicks and views, and the inquiry form of an ad. Ads are the table "ads"; each serve,
 * view, click and inquiry is counted on the ad and logged in "ad_views", "ad_clicks" and
 * "ad_inquiries". Ad images and pages are files of the server (/files/NAME).
 */
public class AdsApi {

    static void register(Router r) {
        r.add("GET", "getInterstitialAd", true, AdsApi::interstitial);
        r.add("POST", "getAdImage", false, AdsApi::bannerImage);
        r.add("POST", "clickAd", false, AdsApi::click);
        r.add("POST", "saveinfo", false, AdsApi::saveInfo);
        r.add("POST", "updateadviewstate", true, AdsApi::viewed);
    }

    /**
     * The popup ad served least so far: {id, redirect_type (1 URL, 2 inquiry form, 3 call),
     * redirect_data, inquiry_name/phone/email (the user's, to fill the form), load_url,
     * can_skip_after_duration, auto_hide_duration, interstitial_idle_duration (seconds)}.
     */
    static JsonObject interstitial(Router.Req req) {
        JsonObject ad = leastServed(req.store, "interstitial", null);
        if (ad == null) {
            return error("No ad to show.");
        }
        JsonObject d = new JsonObject();
        d.add("id", ad.get("id"));
        d.add("redirect_type", ad.get("redirect_type"));
        d.add("redirect_data", ad.get("redirect_data"));
        d.addProperty("inquiry_name", (str(req.user, "first_name") + " " + str(req.user, "last_name")).trim());
        d.add("inquiry_phone", req.user.get("phone_no"));
        d.add("inquiry_email", req.user.get("email"));
        d.addProperty("load_url", req.baseUrl() + "/files/" + str(ad, "page"));
        for (String key : new String[]{"can_skip_after_duration", "auto_hide_duration", "interstitial_idle_duration"}) {
            d.add(key, ad.get(key));
        }
        return ok(d, "");
    }

    /**
     * Values user_id and screen_id (query or body): the banner for that screen served least so
     * far: {id, image_url, redirect_type, redirect_data}. An ad with no "screens" shows on all.
     */
    static JsonObject bannerImage(Router.Req req) {
        if (req.store.account(req.get("user_id")) == null) {
            return error("No such user.");
        }
        JsonObject ad = leastServed(req.store, "banner", req.get("screen_id"));
        if (ad == null) {
            return error("No ad for this screen.");
        }
        JsonObject d = new JsonObject();
        d.add("id", ad.get("id"));
        d.addProperty("image_url", req.baseUrl() + "/files/" + str(ad, "image"));
        d.add("redirect_type", ad.get("redirect_type"));
        d.add("redirect_data", ad.get("redirect_data"));
        return ok(d, "");
    }

    /**
     * GET getAdImage and GET clickAd as AdView opens them (query user_id, screen_id, and token or
     * school_id): the image of the banner served least so far for the screen (logged in
     * "banners_shown"), and for a click on it the redirect (302) to its target after counting the
     * click: redirect_type 1 its URL, 2 its inquiry page, 3 its phone number. Other methods go on
     * to the router. No user, ad or banner shown answers 404.
     */
    static HttpHandler bannerHandler(Router router, Store store, Path files) {
        return ex -> {
            if (!"GET".equals(ex.getRequestMethod())) {
                router.handle(ex);
                return;
            }
            byte[] out = null;
            String location = null;
            synchronized (store) {
                Router.Req req = new Router.Req(ex, new HashMap<>(), store);
                String userId = req.get("user_id");
                JsonObject user = req.get("token") != null ? store.accountByToken(req.get("token")) : store.account(userId);
                if (user != null && str(user, "user_id").equals(userId)) {
                    if (ex.getRequestURI().getPath().endsWith("getAdImage")) {
                        JsonObject ad = leastServed(store, "banner", req.get("screen_id"));
                        if (ad != null) {
                            log(store, "banners_shown", ad, userId).addProperty("screen_id", req.get("screen_id"));
                            out = Files.readAllBytes(files.resolve(str(ad, "image")));
                        }
                    } else {
                        JsonObject shown = null;
                        for (JsonElement e : store.list("banners_shown")) {
                            JsonObject b = e.getAsJsonObject();
                            if (userId.equals(str(b, "user_id")) && String.valueOf(req.get("screen_id")).equals(str(b, "screen_id"))) {
                                shown = b;
                            }
                        }
                        JsonObject ad = shown == null ? null : store.find("ads", "id", str(shown, "ad_id"));
                        if (ad != null) {
                            log(store, "ad_clicks", ad, userId).addProperty("screen_id", req.get("screen_id"));
                            count(ad, "clicks");
                            int type = ad.get("redirect_type").getAsInt();
                            location = type == 1 ? str(ad, "redirect_data") : type == 3 ? "tel:" + str(ad, "redirect_data")
                                    : req.baseUrl() + "/files/" + str(ad, "page");
                        }
                    }
                }
            }
            if (out != null) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            ex.sendResponseHeaders(out != null ? 200 : location != null ? 302 : 404, out != null ? out.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                if (out != null) {
                    os.write(out);
                }
            }
        };
    }

    /** Values ad_id and user_id (or the AUTH token): logs the click; answers how to redirect. */
    static JsonObject click(Router.Req req) {
        JsonObject ad = req.store.find("ads", "id", req.get("ad_id"));
        String userId = req.user != null ? str(req.user, "user_id") : req.get("user_id");
        if (ad == null || req.store.account(userId) == null) {
            return error("No such ad or user.");
        }
        JsonObject click = log(req.store, "ad_clicks", ad, userId);
        click.addProperty("ad_view_id", req.get("ad_view_id"));
        count(ad, "clicks");
        JsonObject d = new JsonObject();
        d.add("redirect_type", ad.get("redirect_type"));
        d.add("redirect_data", ad.get("redirect_data"));
        return ok(d, "");
    }

    /** Body {token, ad_id, name, phone, email}: stores an inquiry about the ad. */
    static JsonObject saveInfo(Router.Req req) {
        JsonObject user = req.store.accountByToken(req.get("token"));
        JsonObject ad = req.store.find("ads", "id", req.get("ad_id"));
        if (user == null) {
            return error("Your session has expired. Please login again.");
        }
        if (ad == null) {
            return error("This ad is no longer running.");
        }
        String name = req.get("name");
        String phone = req.get("phone");
        if (name == null || name.isEmpty() || phone == null || phone.isEmpty()) {
            return error("Please enter your name and contact number.");
        }
        JsonObject inquiry = log(req.store, "ad_inquiries", ad, str(user, "user_id"));
        inquiry.addProperty("name", name);
        inquiry.addProperty("phone", phone);
        inquiry.addProperty("email", req.get("email"));
        return ok(null, "Thank you! We will contact you soon.");
    }

    /** Body {ad_content_id, screen_id, viewed_by}: logs that the ad was seen. */
    static JsonObject viewed(Router.Req req) {
        JsonObject ad = req.store.find("ads", "id", req.get("ad_content_id"));
        if (ad == null) {
            return error("No such ad.");
        }
        JsonObject view = log(req.store, "ad_views", ad, str(req.user, "user_id"));
        view.addProperty("screen_id", req.get("screen_id"));
        count(ad, "views");
        return ok(null, "");
    }

    /** The ad of that kind (and screen, if given) with the lowest "served" count; counts it. */
    private static JsonObject leastServed(Store store, String kind, String screen) {
        JsonObject best = null;
        for (JsonElement e : store.list("ads")) {
            JsonObject ad = e.getAsJsonObject();
            boolean forScreen = screen == null || ad.getAsJsonArray("screens").size() == 0;
            for (JsonElement s : ad.getAsJsonArray("screens")) {
                forScreen |= s.getAsString().equals(screen);
            }
            if (ad.get(kind).getAsBoolean() && forScreen
                    && (best == null || ad.get("served").getAsInt() < best.get("served").getAsInt())) {
                best = ad;
            }
        }
        if (best != null) {
            count(best, "served");
        }
        return best;
    }

    private static void count(JsonObject ad, String field) {
        ad.addProperty(field, ad.get(field).getAsInt() + 1);
    }

    private static JsonObject log(Store store, String list, JsonObject ad, String userId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", store.nextId(list));
        entry.add("ad_id", ad.get("id"));
        entry.addProperty("user_id", userId);
        entry.addProperty("at", LocalDateTime.now().toString());
        store.list(list).add(entry);
        return entry;
    }
}
