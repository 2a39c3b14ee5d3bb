/*
 * Shows a six-slide introduction built on the AppIntro library, each slide with a title, a
 * description, an icon and a background colour, and with the skip button hidden. Pressing Done
 * records through LenxPreferences that the intro was shown and then leaves the screen the way a
 * back press would.
 */
package com.obnelor.lenx.ftue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.obnelor.lenx.R;
import com.obnelor.lenx.core.LenxPreferences;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {
    @Override
    public void init(Bundle savedInstanceState) {
        addSlide(AppIntroFragment.newInstance("Lenx", "Take Long Exposure Shots with Your Android Camera",
                R.drawable.ic_launcher, 0xFFF7D002));

        addSlide(AppIntroFragment.newInstance("Timer", "Set Long Exposre Capture Time and Start Capture with Delay",
                R.drawable.ic_timer_white_48dp, 0xFF049372));

        addSlide(AppIntroFragment.newInstance("Size", "Lenx allows you to choose from various shot sizes availalble",
                R.drawable.ic_photo_size_select_large_white_48dp, 0xFFF7D002));

        addSlide(AppIntroFragment.newInstance("Camera", "Of course, we need to use your camera",
                R.drawable.ic_photo_camera_white_48dp, 0xFF049372));

        addSlide(AppIntroFragment.newInstance("Gallery", "And we save images to your Gallery",
                R.drawable.ic_photo_library_white_48dp, 0xFFF7D002));

        addSlide(AppIntroFragment.newInstance("Exposure - ISO", "Control Camera's ISO to get the best quality images",
                R.drawable.ic_exposure_white_48dp, 0xFF049372));

        showSkipButton(false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onDonePressed() {
        // The flag is set before onBackPressed closes the screen, so the intro counts as shown
        // once Done is pressed.
        LenxPreferences.getInstance().setIntroShown(true);
        onBackPressed();
    }

    @Override
    public void onSkipPressed() {

    }

    @Override
    public void onSlideChanged() {

    }
}
