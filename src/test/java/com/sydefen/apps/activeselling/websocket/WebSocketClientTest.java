package com.sydefen.apps.activeselling.websocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
    @After
    public void endClient() {
        ReflectionHelpers.setField(WebSocketClient.getInstance(null), "stopped", true);
        ReflectionHelpers.setStaticField(WebSocketClient.class, "instance", null);
    }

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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"NOTIFICATION\":\"SYNC_SALES\"}"), received);
    }
}
