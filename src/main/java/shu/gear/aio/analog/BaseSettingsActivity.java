/*
 * Gives preference screens shared helpers: opening a URI with a VIEW intent, building a feedback
 * mailto link from the app version, billing tier, device and stored ids, and asking the system to
 * stop battery optimization for installed packages. onCreate obtains and loads the PrefStore that
 * the feedback and report methods read without a null check, and onDestroy closes it, so those
 * methods must run between the two. The battery check runs on a new thread. When no settings
 * screen can take the request, it shows a dialog that opens a settings URI resource, giving that
 * thread its own looper while the dialog lives.
 */
package shu.gear.aio.analog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import common.core.util.AppLog;
import common.core.util.FormatUtil;
import common.core.util.PrefStore;

import shu.gear.billing.BillingHelper;

/**
 * Base preference activity with helpers for opening links, sending feedback by e-mail and asking the user
 * to stop battery optimization.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

    /**
     * Set in onCreate and set to null in onDestroy; subclasses read it as well.
     */
    public PrefStore prefStore;

    /**
     * Shows a message with Later, which only logs, and Open, which launches the URI resource.
     * Dismissing quits the looper of the thread the listener runs on, which ends the Looper.loop()
     * call in checkBatteryOptimization.
     */
    private void showOpenUriDialog(int messageResource, int uriResource) {
        AppLog.log("AlertDialogUri: " + getString(uriResource));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageResource);
        builder.setNegativeButton(R.string.later, (dialog, which) -> AppLog.log("Later"));
        builder.setPositiveButton(R.string.open, (dialog, which) -> openUriFromDialog(uriResource, dialog, which));
        builder.setOnDismissListener(dialog -> Looper.myLooper().quit());
        builder.create()
                .show();
    }

    /**
     * The dialog and which arguments are ignored; this only adapts the click listener signature to
     * openUriResource.
     */
    private void openUriFromDialog(int uriResource, DialogInterface dialog, int which) {
        openUriResource(uriResource);
    }

    /**
     * This runs on a worker thread. Looper.prepare() and Looper.loop() give that thread a looper
     * so it can build and show the dialog, and loop() keeps the thread running until the dialog is
     * dismissed, which quits that looper.
     */
    private void checkBatteryOptimization() {
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm == null) { // No power manager: let the user change the setting manually.
            Looper.prepare();
            showOpenUriDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
            Looper.loop();
            return;
        }

        PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();
        // The app's own package is checked first, then the listed companion packages in order.
        final String[] packageNames = {
                packageName,
                "com.samsung.android.app.watchmanager",
                "com.samsung.accessory",
                "com.samsung.android.geargplugin",
                "com.samsung.android.gearpplugin",
                "com.samsung.android.gearrplugin",
        };

        for (String item : packageNames) {
            // A package is skipped unless it is installed and holds the
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission.
            if (!isPackageInstalled(item)) {
                continue;
            }

            if (packageManager.checkPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", item) !=
                    PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            // The first package the system still optimizes gets the request and the method
            // returns, so at most one prompt is shown per call.
            if (!pm.isIgnoringBatteryOptimizations(item)) {
                try {
                    // The package: URI names the package the system prompt asks about, for example
                    // package:com.samsung.accessory.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + item));
                    startActivity(intent);
                } catch (ActivityNotFoundException | NullPointerException e) {
                    // If no activity handles the request, the manual-settings dialog is shown
                    // instead, on a looper prepared for this thread.
                    AppLog.logException("aioAnalog", e);
                    Looper.prepare();
                    showOpenUriDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
                    Looper.loop();
                }
                return;
            }
        }
    }

    void checkBatteryOptimizationAsync() {
        // Each call starts a separate thread, so the checks never block the UI thread.
        new Thread(this::checkBatteryOptimization).start();
    }

    /**
     * OK button callback of the report dialog; both arguments are ignored.
     */
    private void sendFeedbackEmail(DialogInterface dialog, int which) {

        // Stays empty if the package info can't be read, which leaves an empty field in the
        // subject.
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Tier mark at the start of the subject: two bullets for top tier, one for premium, a dash
        // for low tier, and nothing otherwise. The first check that matches wins.
        final String tierMark = BillingHelper.isTopTier(this) ? "•• " :
                BillingHelper.isPremium(this) ? "• " :
                        BillingHelper.isLowTier(this, null) ?
                                "- " : "";

        final String productId = prefStore.getString("productId");
        final String formattedProductId = FormatUtil.formatId(productId, true);

        String mfr = FormatUtil.manufacturer(false);
        mfr += " (" + Build.MODEL + ")";
        final String contact = "feedback@mail.example";
        // Fields are joined with " • ". The userId loses its GPA. prefix and .SUB suffix, so
        // GPA.1234.SUB becomes 1234.
        final String subject = tierMark + getString(R.string.app_name) +
                " • " + versionName + " • " + mfr + " • " +
                Build.VERSION.RELEASE + " • " + formattedProductId + " • " +
                prefStore.getString("userId").replace("GPA.", "").replace(".SUB", "");
        final String mailUri = "mailto:" + contact + "?subject=" + subject;
        // The result is dropped; a failed launch is only logged inside openUri.
        openUri(mailUri);
    }

    boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            // A NameNotFoundException from the lookup is the only way a package is reported as not
            // installed.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    boolean openUriResource(int uriResource) {
        return openUri(getString(uriResource));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate first, so the store is loaded before their own setup
        // reads it.
        prefStore = PrefStore.obtain(this);
        prefStore.load();
    }

    @Override
    protected void onDestroy() {
        // The null check makes a repeated onDestroy skip the close.
        if (prefStore != null) {
            prefStore.close();
            prefStore = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true once an activity was started. It returns false when no activity handles the URI
     * or a NullPointerException is thrown. Preference click handlers pass this boolean on as their
     * result.
     */
    boolean openUri(String uri) {
        AppLog.log("openUri(" + uri + ")");
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(uri));
        try {
            startActivity(myIntent);
            return true;
        } catch (ActivityNotFoundException | NullPointerException e) {
            AppLog.logException("aioAnalog", e);
            return false;
        }
    }

    boolean showEmailReportDialog() {
        // With no stored productId no dialog appears, but true is still returned so the click
        // counts as handled.
        if (prefStore.getString("productId").isEmpty()) return true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.checkMailReportMessage);
        alertDialogBuilder.setPositiveButton("OK",
                this::sendFeedbackEmail);
        alertDialogBuilder.setNegativeButton("Cancel",
                this::dismissReportDialog);
        // The dialog is shown without a reference being kept; Cancel does nothing beyond closing
        // it.
        alertDialogBuilder.show();
        return true;
    }
    private void dismissReportDialog(DialogInterface dialog, int which) {
    }
}
