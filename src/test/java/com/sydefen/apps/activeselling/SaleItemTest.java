/*
 * Traces SaleItem's counters with a day target of 2: one failure leaves 2 remaining, and three
 * successes make 3 of 4 attempts, a 75% rate and -1 remaining, so overshooting goes below zero.
 * resetCounts sets the rate back to 0 but keeps the remaining figure at -1.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaleItemTest {
    @Test
    public void rateAndDayTargetProgress() {
        SaleItem item = new SaleItem("Kaffee", "", "1");
        item.setDayTarget(2);
        assertEquals(0.0, item.getSuccessRate(), 0);

        item.recordFailure();
        assertEquals(Integer.valueOf(2), item.getRemainingSales());
        item.recordSuccess();
        item.recordSuccess();
        item.recordSuccess();
        assertEquals(75.0, item.getSuccessRate(), 1e-9);
        assertEquals(Integer.valueOf(-1), item.getRemainingSales());

        item.resetCounts();
        assertEquals(0.0, item.getSuccessRate(), 0);
        assertEquals(Integer.valueOf(-1), item.getRemainingSales());
    }
}
