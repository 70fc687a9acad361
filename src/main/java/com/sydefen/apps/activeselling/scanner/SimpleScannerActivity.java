/*
 * Full-screen activity that scans QR codes with a BarcodeView placed inside the pin-dialog layout,
 * and hands the first QR text to SaleActivity as the BARCODE_RESULT extra before finishing. The
 * camera runs only between onResume and onPause, and onResume sets the result handler before it
 * starts the camera. Cancel returns to SaleActivity with no extra. When a non-empty
 * PIN_FOR_SAFE_MODE preference is stored, losing window focus pulls the task back to the front and
 * closes system dialogs.
 */
package com.sydefen.apps.activeselling.scanner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sydefen.apps.activeselling.R;
import com.sydefen.apps.activeselling.SaleActivity;

import java.util.ArrayList;
import java.util.List;

public class SimpleScannerActivity extends Activity implements BarcodeView.ResultListener {

	private BarcodeView scanner;
	private boolean safeMode = false;
	@Override
	public void onResult(Result result) {
		// Results in any other format are ignored, so the activity stays open and scanning
		// continues.
		if(result.getBarcodeFormat() == BarcodeFormat.QR_CODE){
			String code = result.getText();
			Intent intent = new Intent(this, SaleActivity.class);
			intent.putExtra("BARCODE_RESULT", code);
			startActivity(intent);
			this.finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scanner = new BarcodeView(this);
		SharedPreferences sp = getSharedPreferences("PIN_FOR_SAFE_MODE", Context.MODE_PRIVATE);
		String storedPin = sp.getString("PIN_FOR_SAFE_MODE", "");
		// Any non-empty stored PIN turns on safeMode; the PIN's value is not used here.
		if(!storedPin.equals("")){
			safeMode = true;
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN);
	
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_pin_dialog, null);
		LinearLayout container = (LinearLayout)view.findViewById(R.id.container);
		// The scanner must be in the layout's container before setContentView shows the inflated
		// view.
		container.addView(scanner);
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QR_CODE);
		if(scanner != null){
			scanner.setFormats(formats);
		}
		Button cancel = (Button) view.findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike onResult, this leaves BARCODE_RESULT unset, so SaleActivity gets no code.
				Intent intent = new Intent(SimpleScannerActivity.this, SaleActivity.class);
				startActivity(intent);
				SimpleScannerActivity.this.finish();
			}
		});
		setContentView(view);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		scanner.stopCamera();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		scanner.setResultHandler(this);
		scanner.startCamera();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus does nothing; only a focus loss while safeMode is on brings the task
		// back.
		if (!hasFocus && safeMode) {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}

}
