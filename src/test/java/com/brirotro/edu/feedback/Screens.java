package com.brirotro.edu.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Test helper of the feedback and people areas: opens screens as the app does and reads what they show. */
public final class Screens {

    private Screens() {
    }

    /** SuperActivity with menu_name, as a dashboard tile or drawer item starts it. */
    public static SuperActivity menu(int menuName) throws InterruptedException {
        return open(new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menuName));
    }

    /**
     * SuperActivity with the intent, once it shows its screen (for staff it first loads their
     * rights, then opens the menu's fragment).
     */
    static SuperActivity open(Intent intent) throws InterruptedException {
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        ViewGroup container = screen.findViewById(R.id.fragment_container);
        TestServer.await(() -> container.getChildCount() > 0);
        return screen;
    }

    /** Lays the list out so its rows exist, as the screen would draw them. */
    public static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Every text shown in the view and its children, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The list's row that shows the text (after layout). */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** Waits for the activity to start the next screen and returns its intent. */
    public static Intent next(Activity from) throws InterruptedException {
        TestServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * The bytes the replacement answers for the download the activity last queued with the
     * system download manager, fetched with the AUTH header the app put on the request.
     */
    public static byte[] queuedDownload(Activity from) throws IOException {
        DownloadManager manager = (DownloadManager) from.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request queued = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        String token = null;
        for (Pair<String, String> header : shadowOf(queued).getRequestHeaders()) {
            token = "AUTH".equals(header.first) ? header.second : token;
        }
        Request get = new Request.Builder().url(shadowOf(queued).getUri().toString()).header("AUTH", token).build();
        try (Response response = new OkHttpClient().newCall(get).execute()) {
            if (!response.isSuccessful()) {
                throw new AssertionError(get.url() + " answered " + response.code());
            }
            return response.body().bytes();
        }
    }
}
