/*
 * Connects fake SAPeerAgent watches to ProviderService and checks what the service stores and
 * sends. That covers the watch's product id in preferences, the ServiceConnection instance it
 * keeps, the replies "p" (premium flag) and "b" (battery level) to a data request, and when the
 * billing check time gets recorded.
 */
package shu.gear.aio.analog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.InAppBillingService;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import common.core.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private long initializations() {
        // Counts the service's init log lines, which are written under AppLog's "aioAnalog" tag
        // and captured by ShadowLog.
        return ShadowLog.getLogsForTag("aioAnalog").stream().filter(log -> log.msg.equals("Provider.initAccessory()")).count();
    }

    @Test
    public void watchConnectionIsAcceptedRetriedReinitializedAndDisposed() throws Exception {
        SAPeerAgent watch = new SAPeerAgent("watch-7", "2.0");
        ProviderService agent = (ProviderService) watch.connect(app);
        // The watch's product id is stored on connect, before any data is asked for.
        assertEquals("watch-7", PreferenceManager.getDefaultSharedPreferences(app).getString("productId", ""));
        ServiceConnection first = ServiceConnection.Instance;
        assertTrue(first.isConnected());

        // After this response with code 1280, the service is expected to hold a new, non-null
        // ServiceConnection.
        agent.onServiceConnectionResponse(watch, null, 1280);
        assertNotSame(first, ServiceConnection.Instance);
        assertNotNull(ServiceConnection.Instance);

        long before = initializations();
        // Of the two errors only code 2049 re-initializes the accessory and 2048 does not, so the
        // count grows by exactly one.
        agent.onError(watch, "framework restarted", 2049);
        agent.onError(watch, "other", 2048);
        assertEquals(before + 1, initializations());

        watch.disconnect(0);
        assertNull(ServiceConnection.Instance);
        // After the disconnect a data request gets no reply.
        watch.send(104, "d");
        assertTrue(watch.getReceived().isEmpty());
    }

    @Test
    public void watchAsksForDataAndGetsPremiumStateAndBattery() throws Exception {
        // A sticky battery broadcast supplies the level 57 that the reply must carry.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        SAPeerAgent older = new SAPeerAgent("watch-6", "2.0");
        older.connect(app);
        SAPeerAgent watch = new SAPeerAgent("watch-7", "2.0");
        watch.connect(app);
        // Losing an older connection leaves the newer one answering.
        older.disconnect(0);
        watch.send(104, "x");
        // The unknown request "x" gets no reply; "d" gets p0, since the app is unpaid, and b57.
        watch.send(104, "d");
        assertEquals(Arrays.asList("p0", "b57"), watch.getReceived());
    }

    @Test
    public void dueBillingCheckIsRecordedOnlyOnceBillingReports() throws Exception {
        PrefStore prefStore = PrefStore.obtain(app);
        new SAPeerAgent("watch-7", "2.0").connect(app);
        // With no billing service to bind, the check time is never marked, even after waiting and
        // idling.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefStore.isBillingCheckDue());

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"),
                new InAppBillingService(app));
        new SAPeerAgent("watch-7", "2.0").connect(app);
        // Polls for up to about five seconds, idling the main looper each time so that the service
        // connection gets delivered.
        SettingsActivityTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !prefStore.isBillingCheckDue();
        });
    }
}
