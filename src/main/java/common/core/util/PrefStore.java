/*
 * Wraps the default SharedPreferences with one long-lived editor and a snapshot map of all values.
 * Reads go through the snapshot, so a caller calls load or refresh before getString, and again to
 * see later writes. Puts stay in the editor until commit. isBillingCheckDue reads the stored time
 * straight from prefs, not from the snapshot. After close, getString gives "" and every other call
 * fails on the dropped references.
 */
package common.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Map;

/**
 * The app's settings store over the default SharedPreferences. getString reads the values that
 * load or refresh read last; what is put is written by commit.
 */
public class PrefStore {
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private static final long BILLING_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final String BILLING_CHECKED = "billingChecked";

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Empty until load, so getString on a fresh store gives "" for every key.
     */
    private Map<String, ?> values = Collections.emptyMap();

    private PrefStore(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    public static PrefStore obtain(Context context) {
        return new PrefStore(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public void load() {
        values = prefs.getAll();
    }

    public void refresh() {
        load();
    }

    /**
     * A missing key reads as "".
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    public void savePeer(String profileVersion, String productId) {
        editor.putString("profileVersion", profileVersion);
        editor.putString("productId", productId);
    }

    /**
     * Stores the owned product (empty for none) and the order id of its purchase.
     */
    public void savePurchase(String sku, String orderId) {
        editor.putString("sku", sku);
        // The order id goes under the key "userId", not "orderId".
        editor.putString("userId", orderId);
    }

    public void commit() {
        editor.commit();
    }

    public boolean isBillingCheckDue() {
        // A missing time reads as 0, so the check is due on the first run. After that it is due
        // once a full day has passed: a check 23 hours ago is not due, one 24 hours ago is.
        return System.currentTimeMillis() - prefs.getLong(BILLING_CHECKED, 0) >= BILLING_CHECK_INTERVAL;
    }

    public void markBillingChecked() {
        // Committing here also writes anything else that was put on this editor since the last
        // commit.
        editor.putLong(BILLING_CHECKED, System.currentTimeMillis());
        commit();
    }

    public void close() {
        prefs = null;
        editor = null;
        values = Collections.emptyMap();
    }
}
