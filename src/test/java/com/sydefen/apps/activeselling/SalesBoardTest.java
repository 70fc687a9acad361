/*
 * Runs the board against the in-process back office: the items the server sends for a device, a
 * live reload when another till records a sale, a refused key that signs the device out, and a
 * brand sent by the server that restarts the board with that brand's logo. Each test waits on the
 * main looper while the network calls run on real threads.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Sales board, live sync, refused credentials and brand. */
public class SalesBoardTest extends BackOfficeTestCase {
    @Test
    public void boardShowsTheServersItems() throws Exception {
        SaleActivity activity = openBoard(QR_DEVICE, QR_KEY);
        // The stats of an untouched slot: zero sales, zero no-sales and the rate formatted in the
        // default locale, e.g. "0.0%" or "0,0%".
        String noAttempts = " 0 0 " + String.format("%.1f%%", 0.0);
        // Day targets come in two forms: "7/10", whose first number falls to 6 after one more sale
        // below, and "5 (+2)".
        assertEquals(new HashSet<String>(Arrays.asList("Kaffee 7/10" + noAttempts, "Croissant 5 (+2)" + noAttempts,
                "Waschanlage 8/8" + noAttempts, "Zeitung 12 (+0)" + noAttempts)), board(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noActiveSellingLabel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingProgressBar).getVisibility());
    }

    @Test
    public void hubSyncReloadsTheBoard() throws Exception {
        final SaleActivity activity = openBoard(QR_DEVICE, QR_KEY);
        // After the connectivity broadcast the test waits until the server counts one connected
        // device, so the push triggered below has a receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.connectedDevices() == 1;
            }
        });
        // Another till records a sale of Kaffee.
        HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.server_path) + "/api/saveSale").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"AUTH\":{\"USER\":\"" + QR_DEVICE + "\",\"PASSWD\":\"" + QR_KEY + "\"},"
                    + "\"SALE\":{\"STAFFID\":\"23\",\"SALEID\":\"1\",\"SUCCESS\":\"1\"}}").getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The slot is looked up again on each poll, because the reload may place the item
                // in a different slot.
                return text(activity, "daytarget_" + slotOf(activity, "Kaffee")).equals("6/10");
            }
        });
    }

    @Test
    public void refusedKeySignsTheDeviceOut() throws Exception {
        // The server refuses this key, and the app has to act on the refusal without any user
        // input.
        signIn(QR_DEVICE, "0000000000");
        Robolectric.buildActivity(SaleActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both credentials are removed from config once the key is refused.
                return !config().contains("DEVICE_ID") && !config().contains("WS_KEY");
            }
        });
        Intent auth = started(AuthenticationActivity.class);
        // Sign-in opens in a new, cleared task so nothing of the board stays behind it, and the
        // SalesManager singleton has been dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, auth.getFlags());
        assertNull(ReflectionHelpers.getStaticField(SalesManager.class, "instance"));
    }

    @Test
    public void newBrandIsStoredAndShown() throws Exception {
        openBoard(PIN_DEVICE, PIN_KEY);
        // The brand sent for the PIN device is saved as BRAND in config, and the board restarts
        // itself in a new, cleared task.
        assertEquals("frischwerk", config().getString("BRAND", ""));
        Intent restart = started(SaleActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // A new activity is built from the restart intent and takes its logo from the stored
        // brand.
        SaleActivity restarted = Robolectric.buildActivity(SaleActivity.class, restart).setup().get();
        ImageView logo = (ImageView) restarted.findViewById(R.id.toolbar_logo);
        assertEquals(R.drawable.brand_frischwerk, Shadows.shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
