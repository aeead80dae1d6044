/*
 * Drives IntroActivity under Robolectric by finding controls by their text and clicking Next until
 * it disappears, recording each slide as "welcome", "image", "battery" or "?". It covers the first
 * run with and without the battery slide, which depends on whether the app already ignores battery
 * optimizations. It also covers the help entry from SettingsActivity, which opens only the image
 * slides with a Skip control.
 */
package shu.gear.aio.analog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View find(View root, CharSequence text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is taken; the result is null when no view in the tree shows the
        // text.
        return views.isEmpty() ? null : views.get(0);
    }

    /** A control that shows, or null. */
    private static View control(Activity activity, String text) {
        // Searches the whole window, so controls outside the current slide's fragment are found
        // too.
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Goes through the slides with Next; each is named by the title it shows, or "image". */
    private List<String> slides(IntroActivity activity) {
        List<String> slides = new ArrayList<>();
        while (true) {
            // The first fragment the manager lists is read as the slide that is shown.
            Fragment slide = activity.getSupportFragmentManager().getFragments().get(0);
            // The order of checks matters. An image slide is named by its class before any text is
            // searched, and a slide showing neither title becomes "?" so that a mismatch shows up
            // in the list.
            slides.add(slide instanceof ImageSlideFragment ? "image"
                    : find(slide.getView(), app.getString(R.string.intro_title)) != null ? "welcome"
                    : find(slide.getView(), app.getString(R.string.background)) != null ? "battery" : "?");
            View next = control(activity, "Next");
            // The last slide shows no Next, which ends the walk; a slide that always showed Next
            // would keep the loop going.
            if (next == null) {
                return slides;
            }
            next.performClick();
            // Idling the main looper runs the page change the click posted, before the next slide
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstRunShowsWelcomeImagesAndBatterySlideAndDoneRecordsIt() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(Arrays.asList("welcome", "image", "image", "image", "image", "battery"), slides(activity));
        // The walk ends on the last slide; on a first run that slide offers Done but no Skip.
        assertNull(control(activity, "Skip"));

        control(activity, "Done").performClick();
        assertTrue(IntroActivity.wasIntroduced(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunWithoutBatteryOptimizationHasNoBatterySlide() {
        // Marking the app as already ignoring battery optimizations is what drops the battery
        // slide.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(Arrays.asList("welcome", "image", "image", "image", "image"), slides(activity));
    }

    @Test
    public void helpEntryOpensTheImageSlidesWithSkip() throws Exception {
        // Marks the intro as seen, so SettingsActivity does not open it on its own and the next
        // started activity is the one the help click starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("was_introduced", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(settings, "show_info");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());

        // The intent SettingsActivity sent is replayed, so its contents decide that only the image
        // slides show.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("image", "image", "image", "image"), slides(activity));
        control(activity, "Skip").performClick();
        assertTrue(activity.isFinishing());
    }
}
