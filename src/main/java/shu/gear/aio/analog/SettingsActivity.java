/*
 * Settings screen that ties the preference XML to billing, the intro and external links. onCreate
 * wires the help item and draws the premium state. It then either wires the remaining items at
 * once or starts the intro for a result and reloads the preferences when that returns. Billing is
 * created last, and its listener callback updateData redraws the premium item on the UI thread.
 * Each resume passes the activity to billing and, once the intro has been seen, starts a
 * background battery optimization check.
 */
package shu.gear.aio.analog;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import common.core.util.AppLog;

import shu.gear.billing.BillingHelper;

/**
 * This SettingsActivity class
 * <p>
 * 1) Displays premium features list.
 * <p>
 * 2) Opens activity to add in-app billing for premium content.
 * <p>
 * 3) Displays list of categories and options to choose from.
 */
public class SettingsActivity extends BaseSettingsActivity implements BillingHelper.BillingListener {

    /**
     * Set at the end of onCreate and released in onDestroy; onResume, startPurchase and the 10001
     * result use it in between.
     */
    private BillingHelper billing;

    private void reloadPreferences() {
        initPreferences();
    }

    private boolean openIntro(Preference preference) {
        return IntroActivity.startIntro(this);
    }

    private void refreshUi() {
        updateUi();
    }

    private boolean startPurchase(Preference preference) {
        // The purchase result becomes the click-handled flag.
        return billing.purchase(this);
    }

    private void initPreferences() {
        AppLog.log("SettingsActivity.initPreferences()");
        // The policy and email items must exist in the XML; camera_one and baby_monitor are
        // optional and are skipped when absent.
        Preference prefPolicy = findPreference("policy");
        prefPolicy.setOnPreferenceClickListener(preference -> openPolicy(preference));

        PreferenceCategory prefCat = (PreferenceCategory) findPreference("bugsfeedbackmore");
        findPreference("email").setOnPreferenceClickListener(preference -> sendEmail(preference));

        Preference cameraOne = findPreference("camera_one");
        if (cameraOne != null) {
            cameraOne.setOnPreferenceClickListener(preference -> openCameraOne(preference));
        }
        Preference babyMonitor = findPreference("baby_monitor");
        if (babyMonitor != null) {
            String brand = Build.BRAND;
            // Exact, case-sensitive brand match: samsung or Verizon keeps the baby monitor link,
            // and any other brand removes the item from the bugsfeedbackmore category.
            if (brand.equals("samsung") || brand.equals("Verizon")) {
                babyMonitor.setOnPreferenceClickListener(preference -> openBabyMonitor(preference));
            } else {
                prefCat.removePreference(babyMonitor);
            }
        }
    }

    private void reloadPreferencesAsync() {
        // Runs at once when already on the UI thread, otherwise posts to it.
        runOnUiThread(this::reloadPreferences);
    }

    private boolean openPolicy(Preference preference) {
        return openUriResource(R.string.policy_uri);
    }

    private boolean sendEmail(Preference preference) {
        return showEmailReportDialog();
    }

    private boolean openCameraOne(Preference preference) {
        return openUriResource(R.string.camera_one_uri);
    }

    private boolean openBabyMonitor(Preference preference) {
        return openUriResource(R.string.baby_monitor_uri);
    }

    /**
     * Update the UI using the preference saved.
     */
    public synchronized void updateUi() {
        AppLog.log("SettingsActivity.updateUi()");
        // Refreshed first so the productId check below reads current values.
        prefStore.refresh();
        Preference prefGetPremium = findPreference("get_premium");
        PreferenceScreen prefSc = getPreferenceScreen();
        boolean premium = BillingHelper.isPremium(this);
        // For premium users the title becomes the app name plus " " and the premium label.
        String txtPremium = premium ? " " +
                getString(R.string.premium) : "";
        setTitle(getString(R.string.app_name) + txtPremium);
        if (premium) {

            // The icon is swapped only when one is already set.
            if (prefGetPremium.getIcon() != null) {
                prefGetPremium.setIcon(R.drawable.appintro_indicator_dot_white);
            }
            prefGetPremium.setTitle(null);
            prefGetPremium.setSummary(R.string.settings);

            // Disable this category now.
            prefGetPremium.setSelectable(false);
            prefGetPremium.setOnPreferenceClickListener(null);

            Preference prefHelp = findPreference("show_info");
            prefHelp.setSummary(R.string.show_info_summary);

            Preference prefFeatures = findPreference("free_vs_premium");
            // Removed only while still present, so repeated updates find nothing to remove.
            if (prefFeatures != null) {
                prefSc.removePreference(prefFeatures);
            }
        } else if (prefGetPremium != null) {
            prefGetPremium.setIcon(R.drawable.play256);
            // The price is appended once billing has one. For example, a price of $1.99 gives the
            // get_premium text followed by " ($1.99)".
            if (billing != null && !billing.price.isEmpty()) {
                prefGetPremium.setTitle(getString(R.string.get_premium) + " (" + billing.price + ")");
            } else {
                prefGetPremium.setTitle(R.string.get_premium);
            }
            prefGetPremium.setSummary(R.string.get_premium_summary);
            // Without a stored productId the item gets no click listener, so no purchase can start
            // from it.
            if (!prefStore.getString("productId").isEmpty()) {
                prefGetPremium.setOnPreferenceClickListener(preference -> startPurchase(preference));
            }
        }
    }

    @Override
    public void updateData() {
        AppLog.log("SettingsActivity.updateData()");
        // After onDestroy has released the store there is nothing to redraw.
        if (prefStore == null) return;
        // The callback may come from a billing thread, so the redraw is moved to the UI thread.
        runOnUiThread(this::refreshUi);
    }

    @Override
    public Context getContext() {
        AppLog.log("SettingsActivity.getContext()");
        return this;
    }

    /**
     * On activity result passes the result to billing lib.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4202:    // Returning from IntroActivity
                // The intro finished or was skipped; the items are wired now instead of in
                // onCreate.
                reloadPreferencesAsync();
                break;
            case 10001:
                // Pass on the activity result to the helper for easier processing
                if (!billing.handleActivityResult(requestCode, resultCode, data)) {
                    // Not handled, so handle it ourselves (here's where you'd perform any handling of
                    // activity results not related to in-app billing...
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    AppLog.log("onActivityResult handled by BillingHelper.");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("SettingsActivity.onCreate()");
        // Loaded before any findPreference call, since those look the items up in this XML.
        this.addPreferencesFromResource(R.xml.preference);

        Preference prefHelp = findPreference("show_info");
        prefHelp.setOnPreferenceClickListener(preference -> openIntro(preference));

        // Drawn before billing exists, so the title has no price yet; updateData redraws it later.
        updateUi();
        if (IntroActivity.wasIntroduced(this)) {
            reloadPreferencesAsync();
        } else {
            // The item wiring waits for the 4202 result when the intro is shown first.
            IntroActivity.startIntroForResult(this);
        }

        billing = BillingHelper.create(this);
    }

    @Override
    public void onDestroy() {
        AppLog.log("SettingsActivity.onDestroy()");
        if (billing != null) {
            billing.dispose();
            billing = null;
        }
        AppLog.log("SettingsActivity.onDestroy() super");
        super.onDestroy();
        AppLog.log("SettingsActivity.Destroyed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log("SettingsActivity.onResume()");
        // Billing is created in onCreate, which runs before the first onResume.
        billing.resume(this);
        if (IntroActivity.wasIntroduced(this)) {
            // Skipped until the intro has been completed.
            checkBatteryOptimizationAsync();
        }
    }
}
