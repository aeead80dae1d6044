/*
 * Answers data requests from the watch and, when a billing check is due, starts billing in the
 * background. The constructor keeps its PrefStore open only in that case. updateData, called back
 * through the billing listener, then marks the check done and releases both the store and the
 * billing helper. processData replies to a "d" request over the shared ServiceConnection with the
 * premium flag and the battery level.
 */
package shu.gear.aio.analog;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import common.core.util.AppLog;
import common.core.util.PrefStore;

import java.util.ArrayList;
import java.util.List;

import shu.gear.billing.BillingHelper;

/**
 * ClientDataProcessor.java
 * <p/>
 * Processes the data the provider service receives from the watch.
 */
public class ClientDataProcessor implements DataProcessor, BillingHelper.BillingListener {
    private Context context;
    /**
     * Non-null only while a billing check is pending; updateData closes it.
     */
    private PrefStore prefStore;
    /**
     * Created on the background thread and disposed in updateData.
     */
    private BillingHelper billing;

    /**
     * Instantiates a new Client data processor.
     *
     * @param context the context
     */
    public ClientDataProcessor(Context context) {
        AppLog.log("DataProcessor()");
        this.context = context;
        this.prefStore = PrefStore.obtain(context);

        // Billing is created on a new thread so the constructor returns at once; when no check is
        // due, the store is not needed and is closed immediately.
        if (prefStore.isBillingCheckDue()) {
            new Thread(this::initBilling).start();
        } else {
            prefStore.close();
            prefStore = null;
        }
    }

    private static byte readBatteryLevel(Context context) {
        // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // subscribing. A missing level reads as 0.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return (byte) level;
    }

    private void initBilling() {
        // Passes this object as the BillingListener, so updateData and getContext are served here.
        billing = BillingHelper.create(this);
    }

    @Override
    public void processData(byte[] data) {
        AppLog.log("Data.processData(...)");

        // Decodes with the platform default charset; only the exact text "d" gets a reply.
        String msg = new String(data);
        if (msg.equals("d")) {  // Requesting all data
            // Without an open connection there is nowhere to send the reply.
            if (ServiceConnection.Instance == null){
                return;
            }
            char premiumPart = BillingHelper.isPremium(context) ? '1' : '0';
            List<String> answers = new ArrayList<>(2);
            // Two messages are sent, for example p1 for premium and then b85 for an 85 percent
            // battery.
            answers.add("p" + premiumPart);
            answers.add("b" +
                    String.valueOf(readBatteryLevel(context)));

            // Send the premium state and the battery level back
            ServiceConnection.Instance.sendMessages(answers);
        }
    }

    @Override
    public void updateData() {
        AppLog.log("Data.updateData()");
        // Runs only on the first callback; later calls find the store already released.
        if (prefStore != null) {
            prefStore.markBillingChecked();
            prefStore.close();
            prefStore = null;
        }
        if (billing != null) {
            billing.dispose();
            billing = null;
        }

    }

    @Override
    public Context getContext() {
        AppLog.log("Data.getContext()");
        return this.context;
    }

}
