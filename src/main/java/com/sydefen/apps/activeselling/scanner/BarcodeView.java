/*
 * Callers set formats and a listener, then call startCamera and later stopCamera. Camera.open
 * claims the camera for this view until stopCamera releases it. The preview is attached to the
 * surface when the camera starts, or later in surfaceCreated if the surface is not ready yet.
 * Every frame goes through the same reader, so a code that stays in view is reported again on each
 * frame that decodes.
 */
package com.sydefen.apps.activeselling.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Preview of the back camera that decodes every preview frame with ZXing and hands each decoded
 * result to the listener. Preview callbacks arrive on the thread that opened the camera, here the
 * main thread.
 */
public class BarcodeView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface ResultListener {
		void onResult(Result result);
	}

	/**
	 * One reader for all frames keeps the hints from setFormats; reset in the finally block clears
	 * per-decode state after each frame, whether it decoded or not.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private ResultListener resultListener;
	private Camera camera;

	public BarcodeView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * The hint limits decoding to the given formats; until this is called the reader uses no
	 * hints.
	 */
	public void setFormats(List<BarcodeFormat> formats) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader.setHints(hints);
	}

	public void setResultHandler(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	public void startCamera() {
		// Camera.open() with no argument opens the first back-facing camera.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		startPreview();
	}

	public void stopCamera() {
		if (camera != null) {
			// The callback is cleared first so no more frames are delivered to a camera that is
			// about to be released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size is read from the camera on every frame, so the luminance source always matches
		// the delivered frame; the crop rectangle covers the whole frame and the image is not
		// mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			if (resultListener != null) {
				// Called on the thread that delivers preview frames, once for each frame that
				// decodes.
				resultListener.onResult(result);
			}
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface may come after startCamera; the preview is then shown on it.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
