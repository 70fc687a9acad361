/*
 * Each test gets a fresh in-process back office loaded from the JSON fixture. Afterwards the
 * server is stopped and the SalesManager and WebSocketClient singletons are cleared by reflection,
 * so the next test creates new ones. The helpers sign a device in by writing the preferences
 * directly, pump the main looper while real background threads talk to the server, and read the
 * board's four slots back as strings from views found by ID name.
 */
package com.sydefen.apps.activeselling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import com.sydefen.apps.activeselling.websocket.WebSocketClient;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;

import okhttp3.WebSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against the back-office replacement from stubs/server, started in-process, and
 * ends the app's process-wide singletons afterwards, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackOfficeTestCase {
    /**
     * Two device credential pairs known to the fixture; the tests use the first for QR login and
     * the second for PIN login and the brand change.
     */
    static final String QR_DEVICE = "device-qr", QR_KEY = "ab12cd34ef56ab78";
    static final String PIN_DEVICE = "device-pin", PIN_KEY = "fe98dc76ba54fe32";

    BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackOfficeServer(new File("stubs/server/backoffice.json"));
        server.start();
    }

    @After
    public void stopServerAndSingletons() throws Exception {
        server.shutdown();
        SalesManager manager = ReflectionHelpers.getStaticField(SalesManager.class, "instance");
        if (manager != null) {
            // The manager's Timer runs its own thread and would keep firing into later tests;
            // cancel discards its scheduled tasks.
            Timer timer = ReflectionHelpers.getField(manager, "timer");
            timer.cancel();
            ReflectionHelpers.setStaticField(SalesManager.class, "instance", null);
        }
        WebSocketClient client = ReflectionHelpers.getStaticField(WebSocketClient.class, "instance");
        if (client != null) {
            // stopped is set before the socket is cancelled, so it is already true when the
            // cancellation is reported back to the client.
            ReflectionHelpers.setField(client, "stopped", true);
            WebSocket socket = ReflectionHelpers.getField(client, "socket");
            if (socket != null) {
                socket.cancel();
            }
            // With the static field null, the next use creates a new client as a new process
            // would.
            ReflectionHelpers.setStaticField(WebSocketClient.class, "instance", null);
        }
    }

    static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    static void signIn(String deviceId, String key) {
        // commit stores synchronously, so the activity built next already sees the credentials.
        config().edit().putString("DEVICE_ID", deviceId).putString("WS_KEY", key).commit();
    }

    /** Opens the sales board of a signed-in device and waits until the server's items are shown. */
    static SaleActivity openBoard(String deviceId, String key) throws Exception {
        signIn(deviceId, key);
        // setup drives the activity through create, start and resume, which starts the loading
        // from the server.
        final SaleActivity activity = Robolectric.buildActivity(SaleActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Four filled slots means the item list has arrived from the server and is bound
                // to the views.
                return board(activity).size() == 4;
            }
        });
        return activity;
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds; the loop polls every 20 ms and fails with an AssertionError
        // once it has passed.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs every task queued on the main looper, including results posted from network
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in time");
            }
            Thread.sleep(20);
        }
    }

    static AlertDialog waitForDialog(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest dialog counts, and its title must match exactly and the dialog
                // must still be showing.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString().equals(title);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click hands the dialog's handling to the main looper; idling runs it before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(Activity activity, String idName) {
        // IDs are looked up by name so the helpers can build names such as "productlabel_" + n;
        // getIdentifier returns 0 for an unknown name.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }

    /** Each filled slot as "name target sales nosales rate". */
    static Set<String> board(Activity activity) {
        // A set, so slot order is ignored and tests compare contents no matter which slot shows
        // which item; two identical slot strings would merge into one.
        Set<String> slots = new HashSet<String>();
        for (int n = 1; n <= 4; n++) {
            // Slots with an empty label are unfilled and left out; an untouched item gives a
            // string such as "Kaffee 7/10 0 0 0.0%".
            if (!text(activity, "productlabel_" + n).isEmpty()) {
                slots.add(text(activity, "productlabel_" + n) + " " + text(activity, "daytarget_" + n) + " "
                        + text(activity, "productstats_sale_" + n) + " " + text(activity, "productstats_nosale_" + n)
                        + " " + text(activity, "successRate_" + n));
            }
        }
        return slots;
    }

    /** The slot number (1 to 4) that shows the item with this name. */
    static int slotOf(Activity activity, String name) {
        for (int n = 1; n <= 4; n++) {
            if (text(activity, "productlabel_" + n).equals(name)) {
                return n;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** The latest activity of this class started since the last call, or null. */
    static Intent started(Class<?> activityClass) {
        Intent found = null;
        Intent intent;
        // Drains the whole queue of started activities, so the next call sees only activities
        // started after this one; it keeps the first matching intent it dequeues and skips intents
        // without a component.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (found == null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activityClass.getName())) {
                found = intent;
            }
        }
        return found;
    }
}
