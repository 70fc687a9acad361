/*
 * Feeds raw envelopes to WebSocketClient.dispatch. Only an envelope whose MESSAGE_TYPE has a
 * registered Handler and whose MESSAGE_DATA string parses as a JSON object may reach that handler,
 * as the data object's text. Other types, non-object data, a missing type and text that is not
 * JSON must be dropped without throwing.
 */
package com.sydefen.apps.activeselling.websocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sydefen.apps.activeselling.BackOfficeTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Extends BackOfficeTestCase for its ending of the process-wide client. */
public class WebSocketClientTest extends BackOfficeTestCase {
    @Test
    public void dispatchRoutesByTypeAndDropsMalformedInput() {
        final List<String> received = new ArrayList<String>();
        WebSocketClient client = WebSocketClient.getInstance(RuntimeEnvironment.getApplication());
        client.addHandler("NOTIFICATION", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.obj.toString());
            }
        });

        client.dispatch("{\"MESSAGE_TYPE\":\"NOTIFICATION\",\"MESSAGE_DATA\":\"{\\\"NOTIFICATION\\\":\\\"SYNC_SALES\\\"}\"}");
        client.dispatch("{\"MESSAGE_TYPE\":\"SALES_COUNTER_CHANGED\",\"MESSAGE_DATA\":\"{}\"}");
        client.dispatch("{\"MESSAGE_TYPE\":\"NOTIFICATION\",\"MESSAGE_DATA\":\"no object\"}");
        client.dispatch("{\"MESSAGE_DATA\":\"{}\"}");
        client.dispatch("not json");
        // Handler messages queue on the main looper, and idling it runs them so that received is
        // filled before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"NOTIFICATION\":\"SYNC_SALES\"}"), received);
    }
}
