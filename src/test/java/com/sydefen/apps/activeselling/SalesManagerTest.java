/*
 * Uses SalesManager directly, without an activity, to check that a reload keeps the same SaleItem
 * objects and with them the locally counted successes and failures. The remaining-sales figure,
 * however, comes from the server again. loads counts change notifications, and waitForLoad blocks
 * until the count rises past its value at the call.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SalesManagerTest extends BackOfficeTestCase {
    /**
     * A one-element array so the anonymous listener can increment it; a local int could not be
     * changed from there.
     */
    private final int[] loads = {0};

    private static SaleItem named(SalesManager manager, String name) {
        for (SaleItem item : manager.getSales()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    private void waitForLoad() throws Exception {
        // The count is captured before waiting, so each call needs one notification more than had
        // arrived when it was made.
        final int before = loads[0];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loads[0] > before;
            }
        });
    }

    @Test
    public void reloadKeepsLocalCountsOfItemsReusedById() throws Exception {
        signIn(QR_DEVICE, QR_KEY);
        SalesManager manager = SalesManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addListener(new SalesChangeListener() {
            public void onSalesChanged(SalesChangedEvent e) {
                loads[0]++;
            }
        });
        waitForLoad();
        SaleItem kaffee = named(manager, "Kaffee");
        kaffee.recordSuccess();
        kaffee.recordFailure();

        // refreshSales only starts the reload, and the wait that follows blocks until its
        // notification arrives.
        manager.refreshSales();
        waitForLoad();
        assertSame(kaffee, named(manager, "Kaffee"));
        assertEquals(1, kaffee.getSuccessCount());
        assertEquals(1, kaffee.getFailCount());
        // The day target progress is the server's again.
        assertEquals(Integer.valueOf(7), kaffee.getRemainingSales());
    }
}
