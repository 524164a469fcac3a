/*
 * Base fragment that loads shared state during the lifecycle and offers helpers to subclasses.
 * onAttach gets the analytics instance before onCreate uses it. onCreate sets the default locale
 * to English, creates the progress dialog, reads the logged-in user from EduDatabase and the
 * "LoginPref" preferences, starts Crashlytics and logs the screen. getStringPref, getLoggedUser
 * and loadAd read the preferences and user set in onCreate, so they are meant for onCreateView or
 * later. onDestroyView dismisses the progress dialog if it is still showing.
 */
package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.AdView;
import com.brirotro.edu.utils.CommonUtils;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class BaseFragment extends Fragment {

    /**
     * Assigned in onAttach, which runs before onCreate, so it is set when onCreate logs the
     * screen.
     */
    FirebaseAnalytics analytics;
    UserInfo userSession = null;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    /**
     * Falls back to the key with its first letter upper-cased and the rest lower-cased, so "title"
     * gives "Title" when unset; an empty key or null prefs throws inside the try and gives "".
     */
    public String getStringPref(String key) {
        try {
            return prefs.getString(key, key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setActionBarTitle(String title) {
        // Assumes the host activity is a SuperActivity; the title is set only when that activity
        // has an action bar.
        if (((SuperActivity) getActivity()).getSupportActionBar() != null) {
            ((SuperActivity) getActivity()).setToolbarTitle(title);
        }
    }

    /**
     * Permissions are returned only for staff (neither students nor parents). A null or empty
     * permission JSON also gives null, so callers must handle null.
     */
    protected ModulePermissions getLoggedUser() {
        if (userSession != null && !userSession.isStudent() && !userSession.isParent()) {
            if (userSession.childrenJson == null || userSession.childrenJson.length() == 0) {
                return null;
            }
            return new Gson().fromJson(userSession.childrenJson, ModulePermissions.class);
        }
        return null;
    }

    protected void hideKeyboard() {
        // Only when a view has focus
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = new Locale("en");
        // Changes the default locale for the whole process, not just this fragment.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        progressDialog = CommonUtils.createProgressDialog(getActivity());
        Log.d("FindFragments", this.getClass().getSimpleName());
        // Null when no user is logged in; screen logging below is then skipped.
        userSession = new EduDatabase(getActivity()).getLoggedInUser();
        prefs = getActivity().getSharedPreferences("LoginPref", Context.MODE_PRIVATE);

        // Set up Crashlytics and start Fabric with it
        CrashlyticsCore crashlyticsKit = new CrashlyticsCore.Builder().disabled(false).build();
        // Called on every fragment creation, with Crashlytics reporting enabled through
        // disabled(false).
        Fabric.with(getActivity(), new Crashlytics.Builder().core(crashlyticsKit).build());
        try {

            if (userSession != null) {
                // The screen name is the class name without "Fragment", so AboutFragment is logged
                // as "About".
                CommonUtils.logScreen(analytics, getClass().getSimpleName().replace("Fragment", ""), userSession.userType, userSession.schoolId, userSession.displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {

            // Dismissed here so the dialog does not stay on screen after this fragment's view is
            // gone.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Gson needs a Type object to deserialize into List<Integer>, because generic type arguments
     * are erased at runtime.
     */
    private final Type listType = new TypeToken<List<Integer>>() {
    }.getType();

    /**
     * Both ad endpoints share a base URL taken from the "api.base.url" system property, or the
     * built-in default when that property is unset.
     */
    public void loadAd(View v, final int screenId) {
        // A missing preference gives "[]", an empty list, so the ad is shown; with "[51]" stored,
        // a call with screenId 51 returns early.
        List<Integer> optedOutScreens = new Gson().fromJson(prefs.getString("optout_screens", "[]"), listType);
        for (int id : optedOutScreens) {
            if (screenId == id) {
                return;
            }
        }
        ((AdView) v).showAd(userSession.userId, userSession.schoolId, screenId, System.getProperty("api.base.url", "https://api.school-app.example") + "/V2.16.1/getAdImage", System.getProperty("api.base.url", "https://api.school-app.example") + "/V2.16.1/clickAd", new AdView.AdClickListener() {
        });
    }

}
