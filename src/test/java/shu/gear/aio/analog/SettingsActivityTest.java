package shu.gear.aio.analog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.billing.InAppBillingService;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import shu.gear.billing.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for what a worker thread of the app does. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, then a final check that fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(Activity activity, String key) {
        Preference preference = ((SettingsActivity) activity).findPreference(key);
        // Calls the listener directly, so a preference that has none throws a
        // NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** A later run, with the app no longer battery optimized. */
    private SettingsActivity startLaterRun(String productId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("was_introduced", true).putString("productId", productId).commit();
        // Ignoring battery optimizations keeps the activity from sending its battery request, so
        // the next started activity comes from the test's own click.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // policy gets its listener only once the preferences are set up after the intro, so its
        // presence shows the later-run path was taken.
        assertNotNull(activity.findPreference("policy").getOnPreferenceClickListener());
        return activity;
    }

    /** With the billing stand-in bound and a watch's product id stored, a click starts the purchase. */
    private SettingsActivity startPurchase(InAppBillingService play) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
        SettingsActivity activity = startLaterRun("watch-1");
        // Idling delivers the billing connection, so the helper has a service before the click;
        // without it purchase would do nothing.
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, "get_premium");
        // 10001 is BillingHelper's purchase request code, so this shows the buy intent was sent.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return activity;
    }

    @Test
    public void firstRunOpensIntroAndReloadsPreferencesWhenItReturns() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(activity.getString(R.string.get_premium), activity.findPreference("get_premium").getTitle());

        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        // The intro is started for a result; until that result comes back, policy has no listener.
        assertEquals(4202, intro.requestCode);
        assertNull(activity.findPreference("policy").getOnPreferenceClickListener());
        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertNotNull(activity.findPreference("policy").getOnPreferenceClickListener());

        SettingsActivity later = startLaterRun("");
        // Once was_introduced is stored, no intro is started.
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    @Test
    public void linksOpenTheirUrisAndBabyMonitorStaysOnlyOnSamsungAndVerizon() throws Exception {
        // Only the lower-case brand "samsung" keeps the baby monitor entry; with "Samsung" it is
        // removed, so the brand check is case sensitive.
        ShadowBuild.setBrand("samsung");
        SettingsActivity activity = startLaterRun("");
        assertNotNull(activity.findPreference("baby_monitor").getOnPreferenceClickListener());
        for (String key : Arrays.asList("policy", "camera_one", "baby_monitor")) {
            click(activity, key);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each key's URI comes from the string resource named key + "_uri", for example
            // policy_uri.
            int uri = app.getResources().getIdentifier(key + "_uri", "string", app.getPackageName());
            assertEquals(app.getString(uri), view.getDataString());
        }

        ShadowBuild.setBrand("Samsung");
        SettingsActivity other = startLaterRun("");
        assertNull(other.findPreference("baby_monitor"));
    }

    @Test
    public void feedbackAsksThenMailsTheDetailsOnlyWithAProductId() throws Exception {
        // With an empty product id the feedback click shows no dialog.
        click(startLaterRun(""), "email");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-R800");
        // The order id "GPA.1234-5678" appears in the subject without its "GPA." prefix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userId", "GPA.1234-5678").commit();
        // The spaces around " watch-42 " are gone in the subject.
        SettingsActivity activity = startLaterRun(" watch-42 ");
        click(activity, "email");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler start the mail activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The subject parts are joined with " • ": app name, version 1.0, maker with model as in
        // "Samsung (SM-R800)", Android release, product id, then order id.
        assertEquals("mailto:feedback@mail.example?subject=" + app.getString(R.string.app_name) +
                " • 1.0 • Samsung (SM-R800) • " + Build.VERSION.RELEASE + " • watch-42 • 1234-5678", mail.getDataString());
    }

    @Test
    public void resumeAfterIntroAsksToStopBatteryOptimizationWhileOptimized() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("was_introduced", true).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        // The battery request is started from a worker thread, so the test waits for it.
        await(() -> activity.peekNextStartedActivity() != null);
        Intent request = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the app ignores optimizations, pause and resume send no new request; the sleep
        // gives the worker time to act if it were going to.
        controller.pause().resume();
        Thread.sleep(300);
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void purchaseMakesTheAppPremiumForTheSettingsAndTheWatch() throws Exception {
        InAppBillingService play = new InAppBillingService(app);
        // The price set here is expected in the Get premium title.
        play.setPrice("1.99 €");
        SettingsActivity activity = startPurchase(play);
        Preference getPremium = activity.findPreference("get_premium");
        assertEquals("Get premium (1.99 €)", getPremium.getTitle().toString());
        // completePurchase gives the extras of a finished purchase; passing them with 10001 and
        // RESULT_OK stores "premium".
        activity.onActivityResult(10001, Activity.RESULT_OK, play.completePurchase("premium"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.premium), activity.getTitle().toString());
        assertFalse(getPremium.isSelectable());
        assertEquals(app.getString(R.string.settings), getPremium.getSummary());
        assertNull(activity.findPreference("free_vs_premium"));
        assertEquals(app.getString(R.string.show_info_summary), activity.findPreference("show_info").getSummary());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        SAPeerAgent watch = new SAPeerAgent("watch-1", "2.0");
        watch.connect(app);
        watch.send(104, "d");
        // The watch now reads premium from the stored product, so the reply is p1 instead of p0.
        assertEquals(Arrays.asList("p1", "b80"), watch.getReceived());
    }

    @Test
    public void cancelledPurchaseLeavesTheAppUnpaid() throws Exception {
        SettingsActivity activity = startPurchase(new InAppBillingService(app));
        // A cancelled result with no data stores nothing, even though it carries the purchase
        // request code.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BillingHelper.isPremium(app));
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
        assertTrue(activity.findPreference("get_premium").isSelectable());
    }
}
