/*
 * Covers staff login and selling on the board. A scanned code reaches the activity as a
 * BARCODE_RESULT extra through onNewIntent; the tests call that directly with text of the form
 * "name,id,code", and the PIN login builds the same extra. A login shows as the welcome text, and
 * recordings are checked on the board and on the server. A failed save or a logout clears the
 * login and the counts.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sydefen.apps.activeselling.scanner.SimpleScannerActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Staff login by QR code and by PIN, sale and no sale, logout. */
public class StaffSellingTest extends BackOfficeTestCase {
    /**
     * The welcome text expected after the QR login in loggedInBoard.
     */
    static final String WELCOME_ANNA = "Herzlich Willkommen, Anna Muster";

    static void scan(SaleActivity activity, String code) {
        // Delivers the extra a finished scan would send, so no camera or scanner activity is
        // needed.
        activity.onNewIntent(new Intent(activity, SaleActivity.class).putExtra("BARCODE_RESULT", code));
    }

    static SaleActivity loggedInBoard() throws Exception {
        final SaleActivity activity = openBoard(QR_DEVICE, QR_KEY);
        scan(activity, "Anna Muster,17,x7k9");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, "tvLoginStatus").equals(WELCOME_ANNA);
            }
        });
        return activity;
    }

    /** A view of the open PIN login dialog, or null while it is not shown. */
    static View pinLoginView(SaleActivity activity, int id) {
        PinLoginFragment fragment = (PinLoginFragment) activity.getSupportFragmentManager().findFragmentByTag("pin_login");
        // Returns null until the fragment tagged pin_login has been added; views are then looked
        // up in its dialog.
        return fragment == null ? null : fragment.requireDialog().findViewById(id);
    }

    @Test
    public void qrLogin() throws Exception {
        final SaleActivity activity = openBoard(QR_DEVICE, QR_KEY);
        activity.findViewById(R.id.product_1_sale).performClick();
        // Without camera permission, the first click asks for it with request code 3 and starts no
        // scanner; after granting, the same click opens SimpleScannerActivity.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(started(SimpleScannerActivity.class));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.product_1_sale).performClick();
        assertNotNull(started(SimpleScannerActivity.class));

        scan(activity, "Anna Muster;17;x7k9");
        // Semicolons instead of commas make the code unreadable to the app, which answers with the
        // error toast at once.
        assertEquals("Fehler im QR-Code! Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());

        scan(activity, "Anna Muster,17,wrong1");
        // A wrong code part is refused with the wrong-login dialog, and the logout button stays
        // hidden because no one is logged in.
        waitForDialog(activity.getString(R.string.wrong_user_login_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logoutButton).getVisibility());

        scan(activity, "Anna Muster,17,x7k9");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, "tvLoginStatus").equals(WELCOME_ANNA);
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoutButton).getVisibility());
    }

    @Test
    public void pinLogin() throws Exception {
        final SaleActivity activity = openBoard(PIN_DEVICE, PIN_KEY);
        activity.findViewById(R.id.product_1_sale).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) pinLoginView(activity, R.id.lvUserLogin);
                // The dialog's list fills only after the staff list for the PIN device arrives
                // from the server; it holds two entries.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        ListView list = (ListView) pinLoginView(activity, R.id.lvUserLogin);
        assertEquals("Ben Beispiel", list.getAdapter().getItem(1));
        // performItemClick is given the row view, position and id of the second entry.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pinDialog.findViewById(R.id.setPIN)).setText("4711");
        clickYes(pinDialog);
        Intent login = started(SaleActivity.class);
        // Confirming the PIN starts SaleActivity with "name,id,PIN" as BARCODE_RESULT, the same
        // format a scan gives; the test then delivers that intent itself.
        assertEquals("Ben Beispiel,23,4711", login.getStringExtra("BARCODE_RESULT"));
        activity.onNewIntent(login);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, "tvLoginStatus").equals("Herzlich Willkommen, Ben Beispiel");
            }
        });
    }

    @Test
    public void pinLoginWithoutServer() throws Exception {
        final SaleActivity activity = openBoard(PIN_DEVICE, PIN_KEY);
        // With the server stopped, loading staff for the PIN login fails: the toast appears and
        // the loading spinner is hidden again.
        server.shutdown();
        activity.findViewById(R.id.product_1_sale).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Verbindung fehlgeschlagen".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.GONE, pinLoginView(activity, R.id.pbLoadingStaff).getVisibility());
    }

    @Test
    public void saleAndNoSale() throws Exception {
        final SaleActivity activity = loggedInBoard();
        final int slot = slotOf(activity, "Kaffee");
        view(activity, "product_" + slot + "_sale").performClick();
        view(activity, "product_" + slot + "_nosale").performClick();
        // One sale and one no-sale give counts of 1 and 1 and a 50% rate, formatted in the default
        // locale.
        assertEquals("1 1 " + String.format("%.1f%%", 50.0), text(activity, "productstats_sale_" + slot) + " "
                + text(activity, "productstats_nosale_" + slot) + " " + text(activity, "successRate_" + slot));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvCountdown).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until the server has stored the recordings and its targetSalesDone figure
                // for "1" reaches 4.
                return server.targetSalesDone("1") == 4;
            }
        });

        // With the server gone, the next sale fails; confirming the "Fehler" dialog logs the staff
        // member out and clears the item's counts to 0 0.
        server.shutdown();
        view(activity, "product_" + slot + "_sale").performClick();
        clickYes(waitForDialog("Fehler"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logoutButton).getVisibility());
        assertEquals("0 0", text(activity, "productstats_sale_" + slot) + " " + text(activity, "productstats_nosale_" + slot));
    }

    @Test
    public void logout() throws Exception {
        SaleActivity activity = loggedInBoard();
        // A sale recorded before logout is dropped: after the logout is confirmed, both counts of
        // slot 1 read 0.
        activity.findViewById(R.id.product_1_sale).performClick();
        activity.findViewById(R.id.logoutButton).performClick();
        clickYes(waitForDialog(activity.getString(R.string.confirm_logout_title)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logoutButton).getVisibility());
        assertEquals("0 0", text(activity, "productstats_sale_1") + " " + text(activity, "productstats_nosale_1"));
    }
}
