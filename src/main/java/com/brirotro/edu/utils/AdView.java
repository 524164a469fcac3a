package com.brirotro.edu.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The in-house banner. It stays hidden until the banner image for the screen has loaded from the
 * ad server; a tap then opens the click address (which counts the click) outside the app.
 */
public class AdView extends AppCompatImageView {

    /**
     * Told when the user taps a loaded banner, before the click address is opened.
     */
    public interface AdClickListener {
        default void onAdClicked(Uri clickUri) {
        }
    }

    /**
     * Told whether a banner could be loaded.
     */
    public interface AdLoadListener {
        default void onAdLoaded() {
        }

        default void onAdFailed() {
        }
    }

    private AdLoadListener adLoadListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAdLoadListener(AdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    /**
     * Loads the banner for a screen of a signed-in activity.
     */
    public void loadAd(String token, String userId, int screenId, String imageUrl, String clickUrl, AdClickListener clickListener) {
        Uri image = Uri.parse(imageUrl).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("screen_id", String.valueOf(screenId))
                .build();
        Uri click = Uri.parse(clickUrl).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("screen_id", String.valueOf(screenId))
                .build();
        show(image, click, clickListener);
    }

    /**
     * Loads the banner for a screen shown in a fragment, keyed by user and school.
     */
    public void showAd(String userId, String schoolId, int screenId, String imageUrl, String clickUrl, AdClickListener clickListener) {
        Uri image = Uri.parse(imageUrl).buildUpon()
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("school_id", schoolId)
                .appendQueryParameter("screen_id", String.valueOf(screenId))
                .build();
        Uri click = Uri.parse(clickUrl).buildUpon()
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("school_id", schoolId)
                .appendQueryParameter("screen_id", String.valueOf(screenId))
                .build();
        show(image, click, clickListener);
    }

    private void show(Uri image, final Uri click, final AdClickListener clickListener) {
        setVisibility(View.GONE);
        setOnClickListener(null);
        Picasso.with(getContext()).load(image).into(this, new Callback() {
            @Override
            public void onSuccess() {
                setVisibility(View.VISIBLE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onAdClicked(click);
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, click));
                    }
                });
                if (adLoadListener != null) {
                    adLoadListener.onAdLoaded();
                }
            }

            @Override
            public void onError() {
                if (adLoadListener != null) {
                    adLoadListener.onAdFailed();
                }
            }
        });
    }
}
