/*
 * Builds an AppIntro slide sequence and records completion under was_introduced in the default
 * shared preferences. On a first run it adds a welcome slide before four image slides. If the app
 * is still under battery optimization, it also adds a closing slide about running in the
 * background. Returning users see only the image slides and may skip them. Only Done sets the
 * flag.
 */
package shu.gear.aio.analog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import common.core.util.AppLog;

/**
 * Introduces the app with several slides of instructions and, on the first run, one asking the user to
 * switch off battery optimization for this app.
 */
public class IntroActivity extends AppIntro implements ImageSlideFragment.OnFragmentInteractionListener {
    private SharedPreferences prefs;

    public static boolean startIntro(Activity activity) {
        activity.startActivity(new Intent(activity, IntroActivity.class));
        return true;
    }

    public static boolean startIntroForResult(Activity activity) {
        // Request code 4202 is the one SettingsActivity.onActivityResult checks to reload its
        // preferences.
        activity.startActivityForResult(new Intent(activity, IntroActivity.class), 4202);
        return true;
    }

    public static boolean wasIntroduced(Context context){
        // False until Done has been pressed once.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("was_introduced", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("IntroActivity.onCreate(...)");
        // One SliderPage is filled for both optional slides. The second slide is added only when
        // the first was, so it keeps the black-on-white colors set there.
        SliderPage sliderPage = new SliderPage();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean wasIntroduced = prefs.getBoolean("was_introduced", false);

        if (!wasIntroduced) {
            sliderPage.setTitleColor(Color.BLACK);
            sliderPage.setDescColor(Color.BLACK);
            sliderPage.setBgColor(Color.WHITE);
            sliderPage.setTitle(getString(R.string.intro_title));
            sliderPage.setDescription(getString(R.string.intro_desc));
            sliderPage.setImageDrawable(R.drawable.aio2);
            addSlide(AppIntroFragment.newInstance(sliderPage));
        }

        addSlide(ImageSlideFragment.newInstance(R.drawable.intro1));
        addSlide(ImageSlideFragment.newInstance(R.drawable.intro2));
        addSlide(ImageSlideFragment.newInstance(R.drawable.intro3));
        addSlide(ImageSlideFragment.newInstance(R.drawable.intro4));
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // Added only on a first run while the system still optimizes this app's battery use.
        if (!wasIntroduced && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            sliderPage.setTitle(getString(R.string.background));
            sliderPage.setDescription(getString(R.string.background_desc));
            sliderPage.setImageDrawable(R.drawable.set256);
            addSlide(AppIntroFragment.newInstance(sliderPage));
        }

        setIndicatorColor(Color.BLACK, Color.GRAY);
        setColorSkipButton(Color.BLACK);
        setNextArrowColor(Color.BLACK);
        setColorDoneText(Color.BLACK);
        // Skip is offered only to users who already finished the intro once.
        showSkipButton(wasIntroduced);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        AppLog.log("IntroActivity.onDonePressed(...)");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // wasIntroduced already returns true after finish.
        prefs.edit().putBoolean("was_introduced", true).apply();
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        AppLog.log("IntroActivity.onSkipPressed(...)");
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        AppLog.log("IntroActivity.onSlideChanged(...)");
    }
}
