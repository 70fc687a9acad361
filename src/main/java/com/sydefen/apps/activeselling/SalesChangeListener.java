/*
 * Callback that SalesManager invokes after each successful sales refresh.
 */
package com.sydefen.apps.activeselling;

import java.util.EventListener;

public interface SalesChangeListener extends EventListener {
    public void onSalesChanged(SalesChangedEvent e);
}
