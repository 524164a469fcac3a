/*
 * Builds the About screen: it inflates the layout, shows the app version, requests an ad and wires
 * each link row to a click handler. Three rows open SimpleWebViewActivity with a title and a page
 * URL. The website text and the social icons open an external browser, or show a toast when no app
 * can handle the link. Two switches on a fixed string pick a case that sets the website URL, which
 * rows stay visible and which social icons get a URL tag. The context stored in onCreate is used
 * later by every browser listener for its package-manager lookup and toast.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;

import com.brirotro.edu.activity.SimpleWebViewActivity;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

@SuppressWarnings("deprecation")
public class AboutFragment extends BaseFragment {

    /**
     * Set once in onCreate from getActivity(), so the listeners created later in onCreateView have
     * a context for package lookups and toasts.
     */
    private Context context;
    /**
     * Read only when the website text is tapped, not when its listener is created, so the
     * assignments made after the listener is attached still decide the URL that opens.
     */
    private String websiteUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createService();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // The version name is written into the application_version text view just below.
        String versionName = CommonUtils.getAppVersion(context);
        // BaseFragment.loadAd returns without showing anything when screen id 51 is in the stored
        // opted-out list; otherwise the ad view is filled.
        loadAd(rootView.findViewById(R.id.adView), 51);
        ((TextView) rootView.findViewById(R.id.application_version)).setText(versionName);
        rootView.findViewById(R.id.tvPayTmTermsAndConditionsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each link row sends the same two extras, "activityTitle" and "loadUrl", carrying
                // the screen title and the page to load.
                Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("activityTitle", "Terms & Conditions");
                intent.putExtra("loadUrl", "https://edu.school-app.example/t_c.html");
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.about_edu_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed after the toast is shown.
                Toast.makeText(getActivity(), "2.16.4(2.16.1)", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        rootView.findViewById(R.id.tvPaymentPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("activityTitle", "Payment Policy");
                intent.putExtra("loadUrl", "https://edu.school-app.example/payment_policy.html");
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.tvPaymentFlow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("activityTitle", "Payment Flow");
                intent.putExtra("loadUrl", "https://edu.school-app.example/payment_flow.html");
                startActivity(intent);
            }
        });

        TextView txtWebsite = (TextView) rootView.findViewById(R.id.textView3);
        txtWebsite.setMovementMethod(LinkMovementMethod.getInstance());
        txtWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uri.parse works on whatever websiteUrl holds at tap time, after the flavor
                // switch below has run.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
                // resolveActivity returns null when no installed app handles ACTION_VIEW for this
                // URI, so a toast replaces startActivity, which would otherwise throw.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Default URL, kept for cases 2, 3, 4 and default and replaced in cases 0 and 1.
        websiteUrl = "https://www.school-app.example";
        // The build flavor decides which links are shown
        int flavorCase;
        // The switch is on a string literal, so flavorCase is always 0 here and only case 0 of the
        // next switch runs; the other cases are reached only if this mapping changes.
        switch ("skips") {
            case "skips":
                flavorCase = 0;
                break;
            default:
                flavorCase = -1;
                break;
        }
        switch (flavorCase) {
            // Case 0 swaps the website URL and hides the three payment rows and the website text
            // view.
            case 0: {
                websiteUrl = "https://www.facebook.com/sampleschool/";
                rootView.findViewById(R.id.tvPayTmTermsAndConditionsLink).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPaymentPolicy).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPaymentFlow).setVisibility(View.GONE);
                rootView.findViewById(R.id.textView3).setVisibility(View.GONE);
            }
            break;
            // Case 1 also rewrites the visible website text so the label matches the new URL, and
            // hides the payment rows while keeping the website text visible.
            case 1: {
                websiteUrl = "http://www.second-school.example";
                ((TextView) rootView.findViewById(R.id.textView3)).setText("www.second-school.example");
                rootView.findViewById(R.id.tvPayTmTermsAndConditionsLink).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPaymentPolicy).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPaymentFlow).setVisibility(View.GONE);
            }
            break;
            // Cases 2 and 3 leave every row visible and keep the default URL.
            case 2:
            case 3:
                break;
            // Case 4 hides only the website text and keeps the payment rows.
            case 4:
                rootView.findViewById(R.id.textView3).setVisibility(View.GONE);
                break;
            // Any other value hides all four link rows.
            default: {
                rootView.findViewById(R.id.textView3).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPayTmTermsAndConditionsLink).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPaymentPolicy).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvPaymentFlow).setVisibility(View.GONE);
            }
            break;
        }
        // Runs after the link rows are set up; it attaches the social listener and then picks the
        // visible icons.
        setupSocialLinks(rootView);

        // The description WebView is made visible only here, when the about_description string
        // resource is non-empty.
        if (!TextUtils.isEmpty(getString(R.string.about_description))) {
            rootView.findViewById(R.id.webViewAboutDescription).setVisibility(View.VISIBLE);
            ((WebView) rootView.findViewById(R.id.webViewAboutDescription)).loadData(getString(R.string.about_description), "text/html; charset=utf-8", "utf-8");
            // Returning true consumes every long press, and setLongClickable(false) below also
            // marks the view as not long-clickable, so the WebView gets no long-press handling of
            // its own.
            rootView.findViewById(R.id.webViewAboutDescription).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            rootView.findViewById(R.id.webViewAboutDescription).setLongClickable(false);
            // Alpha 0 makes the WebView background transparent so the layout behind it shows
            // through.
            rootView.findViewById(R.id.webViewAboutDescription).setBackgroundColor(0x00000000);
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by all eight social icons; each icon carries its target URL as its view tag, set in
     * setupSocialLinks, and the tag is cast to String when the icon is tapped.
     */
    View.OnClickListener socialLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
            // Same fallback as the website text: a toast when no app can open the URI.
            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar title is restored when the user comes back to this
        // fragment.
        setActionBarTitle(getString(R.string.about_title));
    }

    /**
     * Attaches the shared listener to all eight icons first, then lets a flavor case decide which
     * containers are visible and which icons get a URL tag.
     */
    private void setupSocialLinks(View rootView) {
        rootView.findViewById(R.id.ivFacebook).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivGoogleplus).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivInstagram).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivLinkedin).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivPinterest).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivTumblr).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivTwitter).setOnClickListener(socialLinkListener);
        rootView.findViewById(R.id.ivYouTube).setOnClickListener(socialLinkListener);
        // The build flavor decides which social links are shown
        int flavorCase;
        // As in onCreateView the switch is on a literal, so flavorCase is always 2 and case 2 is
        // the branch that runs.
        switch ("skips") {
            case "skips":
                flavorCase = 2;
                break;
            default:
                flavorCase = -1;
                break;
        }
        switch (flavorCase) {
            // Case 0 changes no visibility and sets no tags.
            case 0:
                break;
            // Case 1 shows all eight containers and icons and gives each icon a tag.
            case 1: {
                rootView.findViewById(R.id.containerSocialMediaLinkFacebook).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivFacebook).setTag("https://www.facebook.com");
                rootView.findViewById(R.id.ivFacebook).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkGoogleplus).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivGoogleplus).setTag("Googleplus LINK");
                rootView.findViewById(R.id.ivGoogleplus).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkInstagram).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivInstagram).setTag("Instagram LINK");
                rootView.findViewById(R.id.ivInstagram).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkLinkedin).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivLinkedin).setTag("Linkedin LINK");
                rootView.findViewById(R.id.ivLinkedin).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkPinterest).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivPinterest).setTag("Pinterest LINK");
                rootView.findViewById(R.id.ivPinterest).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkTumblr).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivTumblr).setTag("Tumblr LINK");
                rootView.findViewById(R.id.ivTumblr).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkTwitter).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivTwitter).setTag("Twitter LINK");
                rootView.findViewById(R.id.ivTwitter).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaYouTube).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivYouTube).setTag("Twitter LINK");
                rootView.findViewById(R.id.ivYouTube).setVisibility(View.VISIBLE);
            }
            break;

            // Case 3 shows only the first container and sets that icon's tag; the icon's own
            // visibility is left unchanged.
            case 3: {
                rootView.findViewById(R.id.containerSocialMediaLinkFacebook).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivFacebook).setTag("https://www.facebook.com/secondschool/");
            }
            break;
            // Case 2 shows four containers and their icons and tags each with its profile URL; the
            // other four stay as the layout defines them.
            case 2: {
                rootView.findViewById(R.id.containerSocialMediaLinkFacebook).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivFacebook).setTag("https://www.facebook.com/sampleschool/");
                rootView.findViewById(R.id.ivFacebook).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkLinkedin).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivLinkedin).setTag("https://www.linkedin.com/in/sampleschool/");
                rootView.findViewById(R.id.ivLinkedin).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaLinkTwitter).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivTwitter).setTag("https://twitter.com/sample_school");
                rootView.findViewById(R.id.ivTwitter).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.containerSocialMediaYouTube).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivYouTube).setTag("https://www.youtube.com/channel/SAMPLE_CHANNEL_ID/videos?view_as=subscriber");
                rootView.findViewById(R.id.ivYouTube).setVisibility(View.VISIBLE);

            }
        }
    }
}
