/*
 * Checks PrefStore against Robolectric's default preferences. It tests that committed values reach
 * another store only once that store loads, that a snapshot stays stale until refresh, and that
 * the one-day billing interval behaves right on both sides of its edge.
 */
package common.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the check time directly, as if the last check happened age ago.
     */
    private void checkedAgo(Duration age) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("billingChecked", System.currentTimeMillis() - age.toMillis()).commit();
    }

    @Test
    public void savedPeerIsReadBackUnderProductIdByANewStore() {
        PrefStore store = PrefStore.obtain(context);
        store.savePeer("2.0", "watch-7");
        store.commit();
        store.close();

        PrefStore other = PrefStore.obtain(context);
        other.load();
        assertEquals("watch-7", other.getString("productId"));
        // userId was never put, so the missing key reads as "".
        assertEquals("", other.getString("userId"));
    }

    @Test
    public void refreshSeesWhatAnotherStoreCommittedAfterLoad() {
        PrefStore reader = PrefStore.obtain(context);
        reader.load();
        PrefStore writer = PrefStore.obtain(context);
        writer.savePeer("2.0", "watch-7");
        writer.commit();

        // reader loaded before the commit, so its snapshot still lacks productId.
        assertEquals("", reader.getString("productId"));
        reader.refresh();
        assertEquals("watch-7", reader.getString("productId"));
    }

    @Test
    public void billingCheckIsDueAtFirstAndAgainADayAfterTheLast() {
        PrefStore store = PrefStore.obtain(context);
        assertTrue(store.isBillingCheckDue());
        store.markBillingChecked();
        store.close();

        // A new store reads the time that was just marked, so the check is not due.
        assertFalse(PrefStore.obtain(context).isBillingCheckDue());
        checkedAgo(Duration.ofHours(23));
        assertFalse(PrefStore.obtain(context).isBillingCheckDue());
        // A check exactly 24 hours ago, plus the milliseconds that have passed since, meets the >=
        // test and is due again.
        checkedAgo(Duration.ofDays(1));
        assertTrue(PrefStore.obtain(context).isBillingCheckDue());
    }
}
