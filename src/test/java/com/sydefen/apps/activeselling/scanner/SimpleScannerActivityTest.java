/*
 * Starts SimpleScannerActivity under Robolectric, reaches the camera behind its BarcodeView by
 * reflection and feeds preview frames straight into the shadow camera's preview callback. A blank
 * frame must start nothing. A frame carrying a QR code must start SaleActivity with the decoded
 * text and finish the scanner, and the cancel button must lead to the same activity.
 */
package com.sydefen.apps.activeselling.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sydefen.apps.activeselling.R;
import com.sydefen.apps.activeselling.SaleActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** QR login, scanner part: the camera's preview frames are decoded and the code goes to SaleActivity. */
@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {
    /** An NV21 preview frame of the camera's size, white, with the QR code of text in its middle. */
    private static byte[] frame(String text) throws Exception {
        int width = 640, height = 480;
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so 640 x 480 takes 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Chroma 128 is neutral, leaving a grey image whose brightness comes only from the luma
        // bytes, all set to 255 above.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Offsets 170 and 90 centre the 300-pixel code, as (640 - 300) / 2 and (480 -
                    // 300) / 2, and dark modules become luma 0.
                    frame[(y + 90) * width + x + 170] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    @Test
    public void decodedCodeGoesToTheSalesBoard() throws Exception {
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        // Reads the private fields named scanner and camera, so renaming either field in the
        // activity or the view breaks this test.
        BarcodeView view = ReflectionHelpers.getField(scanner, "scanner");
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(view, "camera"));

        camera.invokePreviewCallback(frame(null));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        camera.invokePreviewCallback(frame("Anna Muster,17,x7k9"));
        Intent sale = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals("Anna Muster,17,x7k9", sale.getStringExtra("BARCODE_RESULT"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cancelReturnsToTheSalesBoard() {
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        scanner.findViewById(R.id.cancelButton).performClick();
        assertEquals(SaleActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scanner.isFinishing());
    }
}
