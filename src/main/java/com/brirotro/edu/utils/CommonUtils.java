package com.brirotro.edu.utils;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.brirotro.edu.beans.DrawerMenuItem;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.skipsschool.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import api.ApiCallback;
import api.ApiClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers shared by the screens: network and toast messages, dialogs, dates, URLs, files,
 * intents, parsing, analytics and payments.
 */
public class CommonUtils {

    /**
     * An album thumbnail's URL is this prefix followed by the image name.
     */
    public static String galleryThumbUrlPrefix = apiUrl("getgallerythumb/");

    /**
     * Scheme of an ACTION_SENDTO SMS intent; the phone number follows it.
     */
    public static String smsScheme = "smsto:";

    /**
     * Type of the ACTION_VIEW intent that opens the messaging app on old devices.
     */
    public static String mmsType = "vnd.android-dir/mms-sms";

    /**
     * The icon of each dashboard tile, by its id (see SuperActivity.openMenuScreen); index 0 is
     * the icon of an id not listed.
     */
    private static final int[] dashboardIcons = {
            R.drawable.ic_dashboard_link,
            R.drawable.ic_dashboard_notification, R.drawable.ic_dashboard_notification,
            R.drawable.ic_dashboard_announcement, R.drawable.ic_dashboard_announcement,
            R.drawable.ic_dashboard_schedule, R.drawable.ic_dashboard_schedule,
            R.drawable.ic_dashboard_attendance, R.drawable.ic_dashboard_attendance,
            R.drawable.ic_dashboard_assignment, R.drawable.ic_dashboard_assignment,
            R.drawable.ic_dashboard_transportation,
            R.drawable.ic_dashboard_exam, R.drawable.ic_dashboard_exam,
            R.drawable.ic_dashboard_results, R.drawable.ic_dashboard_results,
            R.drawable.ic_dashboard_todo,
            R.drawable.ic_dashboard_suggestion,
            R.drawable.ic_dashboard_student,
            R.drawable.ic_dashboard_gallery,
            R.drawable.ic_dashboard_holidays,
            R.drawable.ic_dashboard_fees,
            R.drawable.ic_dashboard_profile,
            R.drawable.ic_dashboard_feedback,
            R.drawable.ic_dashboard_link, R.drawable.ic_dashboard_link, R.drawable.ic_dashboard_link,
            R.drawable.ic_dashboard_leave, R.drawable.ic_dashboard_leave,
            R.drawable.ic_dashboard_quiz,
            R.drawable.ic_dashboard_leave,
            R.drawable.ic_dashboard_remove_ads,
            R.drawable.ic_dashboard_placement,
            R.drawable.ic_dashboard_syllabus_planner,
            R.drawable.ic_dashboard_staff,
            R.drawable.ic_dashboard_digital_diary,
            R.drawable.ic_dashboard_feedback,
            R.drawable.ic_dashboard_link, R.drawable.ic_dashboard_link,
    };

    /**
     * The API's base URL is the one ApiClient uses (the system property api.base.url, else the
     * default host), followed by the version prefix.
     */
    private static String apiUrl(String path) {
        return System.getProperty("api.base.url", "https://api.service.example") + "/V2.16.1/" + path;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternetToast(Context context) {
        Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG (0 or 1).
     */
    public static void showMessage(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * The list shows emptyView whenever its adapter is missing or empty.
     */
    public static void setEmptyView(AdapterView<?> listView, View emptyView) {
        listView.setEmptyView(emptyView);
    }

    public static void hideKeyboard(InputMethodManager inputMethodManager, EditText editText) {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void dismissDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A "please wait" dialog that the user cannot cancel; it is not shown yet.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.progress_please_wait));
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Replaces the menu item's icon with a spinning progress bar while a request runs.
     */
    public static void showActionProgress(MenuItem menuItem) {
        menuItem.setActionView(R.layout.menu_action_progress);
    }

    public static void hideActionProgress(MenuItem menuItem) {
        menuItem.setActionView(null);
    }

    /**
     * Hides the button while the list scrolls down and shows it again when it scrolls up.
     */
    public static void attachScrollListener(RecyclerView recyclerView, final FloatingActionButton fab) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && fab.isShown()) {
                    fab.hide();
                } else if (dy < 0 && !fab.isShown()) {
                    fab.show();
                }
            }
        });
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The callers show nothing that this call should add to the dashboard, so it does nothing.
     */
    public static void inflateLayout(Context context, LayoutInflater inflater) {
    }

    /**
     * The server's date format, for example 2024-03-05. A new instance per call, as
     * SimpleDateFormat is not thread safe.
     */
    public static SimpleDateFormat getIsoDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * The format dates are shown in, for example 05-03-2024.
     */
    public static SimpleDateFormat getDisplayDateFormat() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    }

    /**
     * Today at midnight, so that it compares equal to a date parsed without a time.
     */
    public static Date getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * For example ("2024-03-05", "yyyy-MM-dd", "dd-MM-yyyy") gives "05-03-2024". A date that does
     * not match fromPattern is returned unchanged.
     */
    public static String reformatDate(String date, String fromPattern, String toPattern) {
        try {
            Date parsed = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * True when the day of first is later than the day of second; the time of day is ignored.
     */
    public static boolean isAfterDay(Calendar first, Calendar second) {
        if (first.get(Calendar.YEAR) != second.get(Calendar.YEAR)) {
            return first.get(Calendar.YEAR) > second.get(Calendar.YEAR);
        }
        return first.get(Calendar.DAY_OF_YEAR) > second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole days from the date from to the date to, both parsed with format; negative when to is
     * before from. Dates that do not parse count as the same day.
     */
    public static int daysBetween(SimpleDateFormat format, String from, String to) {
        try {
            long difference = format.parse(to).getTime() - format.parse(from).getTime();
            return (int) Math.round(difference / (24 * 60 * 60 * 1000.0));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Upper-cases the first letter of every word, for example "john smith" gives "John Smith".
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        char[] chars = text.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toUpperCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }

    public static String getProfileImageUrl(String username) {
        return apiUrl("getprofileimage/" + username);
    }

    public static String getYoutubeThumbnailUrl(String youtubeId) {
        return "https://img.youtube.com/vi/" + youtubeId + "/0.jpg";
    }

    public static boolean isYoutubeUrl(String url) {
        return url.matches("(?s).*(youtube\\.com/watch\\?v=|youtube\\.com/embed/|youtu\\.be/)[\\w-]+.*");
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Attachments picked or compressed for upload are kept here until they are sent.
     */
    public static String getUploadsFolder(Context context) {
        return Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/.Temp/";
    }

    /**
     * Photos taken with the camera for an attachment are kept here.
     */
    public static String getCameraFolder(Context context) {
        return Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/.Camera/";
    }

    /**
     * Downloads the attachment into the public Downloads folder with the system download manager,
     * which shows the progress and opens the file from its notification. The token is sent as the
     * AUTH header.
     */
    public static void downloadAttachment(Context context, String attachmentId, String fileName, String authToken) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            Toast.makeText(context, R.string.toast_download_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apiUrl("getattachment/" + attachmentId)));
        request.addRequestHeader("AUTH", authToken);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        manager.enqueue(request);
        Toast.makeText(context, context.getString(R.string.toast_downloading, fileName), Toast.LENGTH_SHORT).show();
    }

    public static void dialPhoneNumber(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.toast_no_dialer, Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            Toast.makeText(context, R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the app's store page, in the store app if there is one, else in the browser.
     */
    public static void openPlayStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the open Dashboard and SuperActivity, which listen for this action.
     */
    public static void sendFinishMainActivityBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.package.FINISH_MAIN_ACTIVITY"));
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Device-wide settings that outlive the accounts, such as the push "registration_id".
     */
    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences("AppPref", Context.MODE_PRIVATE);
    }

    /**
     * Stores the push registration id, then sends it for the account when one is given.
     */
    public static void registerPushToken(Context context, String registrationId, String userId, String token) {
        getAppPreferences(context).edit().putString("registration_id", registrationId).apply();

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("registration_id", registrationId);
            json.put("device_type", "android");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes(StandardCharsets.UTF_8));
            ApiClient.getInstance().getService().updatePushNotificationId(token, userId, body).enqueue(new ApiCallback<ResponseBody>(null) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A JSON array of {standard, division} objects.
     */
    public static ArrayList<StandardDivision> parseSchoolItems(String json) {
        ArrayList<StandardDivision> items = new Gson().fromJson(json, new TypeToken<ArrayList<StandardDivision>>() {
        }.getType());
        return items == null ? new ArrayList<StandardDivision>() : items;
    }

    /**
     * The dashboard tiles of the account, in the order the server gives them. The rights JSON
     * (serverJson when given, else cachedJson) holds them as "menu": [{appSideStaticId,
     * displayName}]; a bare array is that list itself, so "[]" gives no tiles. The ids are chosen
     * by the server for the account's role, so role needs no check here.
     */
    public static List<DrawerMenuItem> buildDashboardItems(Context context, String role, String serverJson, String cachedJson) {
        String json = serverJson != null ? serverJson : cachedJson;
        JSONArray menu = null;
        try {
            Object value = new JSONTokener(json == null ? "" : json).nextValue();
            if (value instanceof JSONArray) {
                menu = (JSONArray) value;
            } else if (value instanceof JSONObject) {
                menu = ((JSONObject) value).optJSONArray("menu");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<DrawerMenuItem> items = new ArrayList<>();
        if (menu == null) {
            return items;
        }
        for (int i = 0; i < menu.length(); i++) {
            JSONObject entry = menu.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            int id = entry.optInt("appSideStaticId", 0);
            int icon = id > 0 && id < dashboardIcons.length ? dashboardIcons[id] : dashboardIcons[0];
            items.add(new DrawerMenuItem(id, entry.optString("displayName"), icon));
        }
        return items;
    }

    /**
     * Decodes a route in Google's encoded polyline format.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        return PolyUtil.decode(encoded);
    }

    /**
     * Logs a screen view with who looked at it: the role, an id (the user's or the school's) and
     * the user's name.
     */
    public static void logScreen(FirebaseAnalytics analytics, String screenName, String role, String id, String userName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("user_type", role);
        bundle.putString("id", id);
        bundle.putString("user_name", userName);
        analytics.logEvent("screen_view", bundle);
    }

    /**
     * Starts the payment gateway with the order the server made; staging selects the test
     * gateway. The callback hears the outcome.
     */
    public static void startPaytmPayment(Context context, String amount, String orderId, String mid, String website,
                                         String industryType, boolean staging, String customerId, String callbackUrl,
                                         String checksumHash, PaytmPaymentTransactionCallback callback) {
        PaytmPGService service = staging ? PaytmPGService.getStagingService() : PaytmPGService.getProductionService();

        HashMap<String, String> params = new HashMap<>();
        params.put("MID", mid);
        params.put("ORDER_ID", orderId);
        params.put("CUST_ID", customerId);
        params.put("INDUSTRY_TYPE_ID", industryType);
        params.put("CHANNEL_ID", "WAP");
        params.put("TXN_AMOUNT", amount);
        params.put("WEBSITE", website);
        params.put("CALLBACK_URL", callbackUrl);
        params.put("CHECKSUMHASH", checksumHash);

        service.initialize(new PaytmOrder(params), null);
        service.startPaymentTransaction(context, true, true, callback);
    }

    /**
     * Callers pass debug text here; nothing is done with it.
     */
    public static void noOp(String message) {
    }
}
