/*
 * Binds to the Play billing service on create. When the connection comes up, load reads the
 * premium price into the public price field, replaces the stored owned product with what
 * getPurchases reports, and calls the listener's updateData. purchase launches the buy flow,
 * handleActivityResult stores the bought product from the returned data, and resume reloads while
 * connected. The static isPremium, isTopTier and isLowTier checks read the stored product through
 * a fresh PrefStore, so they work without a connection. dispose unbinds only if the bind
 * succeeded.
 */
package shu.gear.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import common.core.util.AppLog;
import common.core.util.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service: reads the purchases the user owns and the price
 * of the premium product, buys it, and stores the owned product with PrefStore.
 */
public class BillingHelper implements ServiceConnection {
    private static final String PREMIUM = "premium";
    private static final String TOP_TIER = "premium_top";
    private static final String LOW_TIER = "low_tier";
    private static final int API_VERSION = 3;
    private static final int REQUEST_PURCHASE = 10001;

    /**
     * Empty until a load finds details for the premium product; after that it holds the price of
     * the last entry in DETAILS_LIST.
     */
    public String price = "";
    private final BillingListener listener;
    private final Context context;
    private IInAppBillingService service;
    /**
     * Records whether bindService succeeded, so that dispose unbinds only a real binding.
     */
    private boolean bound;

    private BillingHelper(BillingListener listener) {
        this.listener = listener;
        // The listener's context is used for binding and for every PrefStore, so getContext must
        // not return null here.
        this.context = listener.getContext();
    }

    public static BillingHelper create(BillingListener listener) {
        BillingHelper helper = new BillingHelper(listener);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing answers the intent. The helper is still returned,
        // but service stays null, so purchase gives false and resume does nothing.
        helper.bound = helper.context.bindService(intent, helper, Context.BIND_AUTO_CREATE);
        return helper;
    }

    private static String ownedSku(Context context) {
        PrefStore prefStore = PrefStore.obtain(context);
        prefStore.load();
        String sku = prefStore.getString("sku");
        // The sku comes from the snapshot just loaded, so it reflects the latest commit by any
        // store.
        prefStore.close();
        return sku;
    }

    public static boolean isPremium(Context context) {
        String sku = ownedSku(context);
        // Both premium and the top tier count as premium; an empty or unknown sku does not.
        return sku.equals(PREMIUM) || sku.equals(TOP_TIER);
    }

    public static boolean isTopTier(Context context) {
        return ownedSku(context).equals(TOP_TIER);
    }

    /**
     * Whether sku is the low tier; null checks the product the user owns.
     */
    public static boolean isLowTier(Context context, String sku) {
        // A given sku is checked directly, so isLowTier(ctx, "low_tier") is true without reading
        // the store.
        return LOW_TIER.equals(sku != null ? sku : ownedSku(context));
    }

    private static void savePurchase(PrefStore prefStore, JSONObject purchase) throws JSONException {
        // Only purchaseState 0 is stored; any other state leaves the store as it was.
        if (purchase.getInt("purchaseState") == 0) {
            prefStore.savePurchase(purchase.getString("productId"), purchase.getString("orderId"));
        }
    }

    /**
     * Reads the price of the premium product and stores the product the user owns, then tells the
     * listener.
     */
    private void load() {
        try {
            Bundle skus = new Bundle();
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(PREMIUM);
            skus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), "inapp", skus);
            // Each entry overwrites price, so with several entries the last one wins; only the
            // premium product is asked for.
            for (String item : details.getStringArrayList("DETAILS_LIST")) {
                price = new JSONObject(item).getString("price");
            }

            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
            PrefStore prefStore = PrefStore.obtain(context);
            // Clears the owned product first, so a product no longer listed stops counting. If
            // several purchases with state 0 are listed, the last one wins.
            prefStore.savePurchase("", "");
            for (String purchase : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                savePurchase(prefStore, new JSONObject(purchase));
            }
            // Nothing reaches disk before this commit; an exception earlier skips it and leaves
            // the old stored product.
            prefStore.commit();
            prefStore.close();
        } catch (RemoteException | JSONException e) {
            AppLog.logException("BillingHelper", e);
            // On failure the listener is not told, and price keeps whatever was set before the
            // failure.
            return;
        }
        listener.updateData();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface gives null for a null binder, in which case nothing loads.
        service = IInAppBillingService.Stub.asInterface(binder);
        if (service != null) {
            load();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * Starts the purchase of the premium product for result 10001.
     */
    public boolean purchase(Activity activity) {
        if (service == null) {
            return false;
        }
        try {
            PendingIntent buyIntent = service.getBuyIntent(API_VERSION, activity.getPackageName(), PREMIUM, "inapp", "")
                    .getParcelable("BUY_INTENT");
            // The result comes back with request code 10001, which is how handleActivityResult
            // recognises it.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
            return true;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            AppLog.logException("BillingHelper", e);
            return false;
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with code 10001 is reported as handled (true), even when it is cancelled or
        // fails. Only RESULT_OK with RESPONSE_CODE 0 stores the purchase.
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            try {
                PrefStore prefStore = PrefStore.obtain(context);
                // Unlike load, this does not clear first: the purchase is put over the stored
                // values, and the listener is told even if the state was not 0.
                savePurchase(prefStore, new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")));
                prefStore.commit();
                prefStore.close();
                listener.updateData();
            } catch (JSONException e) {
                AppLog.logException("BillingHelper", e);
            }
        }
        return true;
    }

    public void resume(Activity activity) {
        if (service != null) {
            load();
        }
    }

    public void dispose() {
        // unbindService on a context that was never bound would throw, which is why bound is
        // checked first.
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        // Clearing service makes later purchase calls return false and resume do nothing.
        service = null;
    }

    /**
     * updateData is called only after the store has been committed, so reads made inside it see
     * the new product.
     */
    public interface BillingListener {
        void updateData();

        Context getContext();
    }
}
