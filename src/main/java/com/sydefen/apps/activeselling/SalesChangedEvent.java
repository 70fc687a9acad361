/*
 * Event with only a source; SalesManager passes itself as source.
 */
package com.sydefen.apps.activeselling;

import java.util.EventObject;

public class SalesChangedEvent extends EventObject{         
    public SalesChangedEvent(Object source) {
        super(source);
    }
}
