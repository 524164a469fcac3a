/*
 * Runs a full-screen welcome screen with a nine-page intro pager, an animated background and a
 * sign-in button that opens LoginActivity and closes this screen. titleAnimator is never started.
 * Instead, onPageScrolled seeks it to a play time, and its update listener copies that time onto
 * the logo's scale and alpha animators, so the pager's scroll drives the logo.
 * IntroPageTransformer moves and fades each page's views by its offset, reading the page index
 * from the page view's tag.
 */
package com.brirotro.edu.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brirotro.edu.fragment.IntroductionFragment;
import com.brirotro.skipsschool.R;

import me.relex.circleindicator.CircleIndicator;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    ImageView logoImage;
    ValueAnimator titleAnimator;
    ObjectAnimator scaleXAnimator;
    ObjectAnimator scaleYAnimator;
    ObjectAnimator alphaAnimator;
    IntroPagerAdapter pagerAdapter;
    View backgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, or requesting the window feature fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_welcome);

        backgroundView = findViewById(R.id.exam_mainContainer);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        logoImage = (ImageView) findViewById(R.id.ivLogo);

        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new IntroPageTransformer());

        CircleIndicator mCircleIndicator = (CircleIndicator) findViewById(R.id.indicator);
        mCircleIndicator.setViewPager(viewPager);

        titleAnimator = ValueAnimator.ofInt(0, 100);
        scaleXAnimator = ObjectAnimator.ofFloat(logoImage, "scaleX", 1.0f, 1.5f);
        scaleYAnimator = ObjectAnimator.ofFloat(logoImage, "scaleY", 1.0f, 1.5f);
        alphaAnimator = ObjectAnimator.ofFloat(logoImage, "alpha", 0f, 1f);

        // One duration shared by all four animators, so the play time copied from titleAnimator
        // means the same point in each one. onPageScrolled maps (position + offset) × duration:
        // halfway through the first swipe gives half the duration.
        long animDuration = 1 * 10000000000L;
        titleAnimator.setDuration(animDuration);
        scaleXAnimator.setDuration(animDuration);
        scaleYAnimator.setDuration(animDuration);
        alphaAnimator.setDuration(animDuration);

        titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                scaleXAnimator.setCurrentPlayTime(valueAnimator.getCurrentPlayTime());
                scaleYAnimator.setCurrentPlayTime(valueAnimator.getCurrentPlayTime());
                alphaAnimator.setCurrentPlayTime(valueAnimator.getCurrentPlayTime());
            }
        });

        // The container's background must be an AnimationDrawable, or this cast throws. Frames
        // fade in over 2000 ms and out over 4000 ms.
        final AnimationDrawable mainContainerAnimation = (AnimationDrawable) backgroundView.getBackground();
        mainContainerAnimation.setEnterFadeDuration(2000);
        mainContainerAnimation.setExitFadeDuration(4000);
        mainContainerAnimation.start();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Logo animation follows the pager's scroll position
                titleAnimator.setCurrentPlayTime((long) ((position + positionOffset) * animDuration));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing here means Back from the login screen does not come back to this
                // screen.
                finish();
            }
        });
    }

    /**
     * forwardOffset is the page's place relative to the centred one (0 centred, −1 one page left,
     * 1 one page right), and only pages strictly between −1 and 1 are changed. The fields are
     * scratch values reused on each call.
     */
    public class IntroPageTransformer implements ViewPager.PageTransformer {
        int position;
        int pageWidth;
        float offsetPx;
        float absOffset;

        View titleView;
        View descriptionView;

        View firstPageContainer;
        View firstPageBackground;
        View firstPageLogoContainer;

        View computerView;

        @Override
        public void transformPage(View view, float forwardOffset) {
            // Needs the page view's tag to hold its index as an Integer; any other tag type throws
            // here.
            position = (int) view.getTag();
            pageWidth = view.getWidth();
            offsetPx = pageWidth * forwardOffset;
            absOffset = Math.abs(forwardOffset);

            if (forwardOffset > -1 && forwardOffset < 1) {
                titleView = view.findViewById(R.id.title);
                // Title and description move against the scroll at two thirds of the offset and
                // fade with it. On a 1080-px page at offset 0.5, offsetPx is 540, the translation
                // is −360 and alpha is 0.5.
                titleView.setTranslationX(-offsetPx / 1.5f);
                titleView.setAlpha(1 - absOffset);

                descriptionView = view.findViewById(R.id.description);
                descriptionView.setTranslationX(-offsetPx / 1.5f);
                descriptionView.setAlpha(1 - absOffset);

                // The first page layers its parallax: the container fades, the background moves at
                // half the offset and the logo container at a third.
                if (position == 0) {
                    firstPageContainer = view.findViewById(R.id.firstPageContainer);
                    firstPageBackground = view.findViewById(R.id.ivFirstPageBackground);
                    firstPageContainer.setAlpha(1 - absOffset);
                    firstPageBackground.setTranslationX(-offsetPx / 2);

                    firstPageLogoContainer = view.findViewById(R.id.firstPageLogoContainer);
                    firstPageLogoContainer.setTranslationX(-offsetPx / 3);
                } else {
                    computerView = view.findViewById(R.id.computer);

                    computerView.setTranslationX(-offsetPx);
                    // Scale is offset + 1, so the computer view shrinks to 0.5 at −0.5 and grows
                    // to 1.5 at +0.5 while it moves a full offset and fades.
                    computerView.setScaleX(forwardOffset + 1);
                    computerView.setScaleY(forwardOffset + 1);
                    computerView.setAlpha(1 - absOffset);
                }
            }
        }
    }

    private class IntroPagerAdapter extends FragmentStatePagerAdapter {
        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {

                return IntroductionFragment.newInstance(position);
            }
            return IntroductionFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Fixed at nine pages, so getItem is called with indices 0 to 8.
            return 9;
        }
    }
}
