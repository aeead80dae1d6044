/*
 * Answers from memory. getSkuDetails carries no price until setPrice is called, and getPurchases
 * lists only purchases completed here, without the signature list Google Play returns. The
 * apiVersion, package and type arguments are ignored.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service. It answers unpaid: no purchases and no price,
 * until a test's own call gives it a price or completes a purchase.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<String> purchases = new ArrayList<>();
    private String price;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /**
     * For tests only: the price of every product.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * For tests only: the user buys the product. Returns the result of the purchase screen.
     */
    public Intent completePurchase(String sku) {
        String purchase = "{\"orderId\":\"GPA." + (purchases.size() + 1) + "\",\"productId\":\"" + sku +
                "\",\"purchaseState\":0}";
        purchases.add(purchase);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase);
    }

    private static Bundle response() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        if (price != null) {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\"}");
            }
        }
        Bundle bundle = response();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response();
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        return bundle;
    }
}
