/*
 * Runs the sales screen: each of up to four product slots records a sale or a no-sale, which
 * updates local counts, plays a sound and posts the result to the server. Taps and swipes go
 * through sellProduct. If nobody is logged in, they start a PIN or QR login instead, and
 * LoginStaffTask sets the shared loggedIn, staffId and staffName state. A java.util.Timer posts to
 * ReminderHandler after ten idle minutes to sound a reminder and show a dialog. A restricted mode,
 * kept on by a stored PIN, blocks Back, re-fronts the app when focus is lost and toggles two app
 * components.
 */
package com.sydefen.apps.activeselling;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.sydefen.apps.activeselling.util.StreamUtils;
import com.sydefen.apps.activeselling.receiver.BootReceiver;
import com.sydefen.apps.activeselling.scanner.SimpleScannerActivity;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as click listener for the eight sale/no-sale buttons, as the SalesManager listener that
 * triggers redraws, and as the navigation drawer's item listener.
 */
public class SaleActivity extends AppCompatActivity implements View.OnClickListener,SalesChangeListener, NavigationView.OnNavigationItemSelectedListener
{

	/* Local fLag */
	private boolean loggedIn = false;

	/* Staff Id */
	private String staffId = "";

	/* Restricted Mode */
	private boolean restrictedMode = false;

	/* Staff Name */
	private String staffName = "";

	/* Media Manager */
	private MediaPlayer beepPlayer;
	private MediaPlayer beepNoPlayer;
	private MediaPlayer beepErrorPlayer;
	private MediaPlayer successPlayer;

	/* Handler for Reminder */
	private Handler reminderHandler;

	/**
	 * One Timer for the activity's lifetime; only its tasks are cancelled and replaced, never the
	 * Timer itself.
	 */
	private final Timer idleTimer = new Timer();

	/**
	 * Built once in onCreate and non-cancelable, so the reminder has to be confirmed with its
	 * button; showReminderDialog reuses it rather than building a new one.
	 */
	private AlertDialog reminderDialog;
	/**
	 * Latest scheduled reminder task; a cancelled TimerTask cannot be scheduled again, so each
	 * start creates a fresh one.
	 */
	private TimerTask idleTask;

	/* Sale Manager */
	private SalesManager saleManager;
	/**
	 * Read by the swipe listeners at swipe time, so updating it in onConfigurationChanged is
	 * enough to switch between vertical and horizontal swipes.
	 */
	private int orientation;

	private NavigationView navigationView;

	private DrawerLayout drawerLayout;

	/* Update Manager */
	private AppUpdateManager updateManager = null;

	/* Pin Code building values  */
	int pinStep = 0;
	/**
	 * pinStep is 0 while the first PIN entry is expected and 1 while its repeat is expected;
	 * pinCode holds the first entry and is what enableRestrictedMode stores.
	 */
	String pinCode = new String();

	/**
	 * Schedules one reminder, not a repeating one; ReminderHandler reschedules after each reminder
	 * fires.
	 */
	private void startIdleTimer()
	{
		idleTask = new TimerTask()
		{
			public void run()
			{
				// TimerTask runs on the Timer's background thread, so it only posts a message and
				// the handler, created on the UI thread in onCreate, does the sound and dialog
				// work.
				reminderHandler.sendEmptyMessage(0);
			}
		};
		// 10 * 60 * 1000 = 600000 ms, so the reminder fires ten minutes after the last sale, login
		// or restart.
		idleTimer.schedule(idleTask, 10*60*1000);
	}

	/**
	 * Cancels only the pending task; with no task yet scheduled it does nothing.
	 */
	private void cancelIdleTimer()
	{
		if(idleTask != null) {
			idleTask.cancel();
		}
	}

	/**
	 * Called on every recorded sale and after each reminder, so the ten minutes always count from
	 * the latest activity.
	 */
	private void restartIdleTimer()
	{
		cancelIdleTimer();
		startIdleTimer();
	}



	/**
	 * Asks Play Core for update info asynchronously; nothing happens if the query fails, since
	 * only a success listener is attached.
	 */
	private void checkForAppUpdate() {
		Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
			@Override
			public void onSuccess(AppUpdateInfo result) {
				// if not finished then check in foreground and finish changed
				if(result.updateAvailability() == 2|| result.updateAvailability() == 3)
				{
					try {
						// In Play Core, availability 2 means an update is available and 3 means a
						// developer-triggered update is already in progress; type 1 is an
						// immediate update, and request code 1000 is what onActivityResult checks
						// to retry if the user leaves the flow.
						updateManager.startUpdateFlowForResult(result, 1, SaleActivity.this, 1000);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * productId is the slot index 0 to 3 from onClick or a swipe. The item's counts change locally
	 * and the server call is started without waiting for its answer, so a failed save does not
	 * roll the counts back.
	 */
	private void sellProduct(int productId, final boolean success)
	{
		// get sale item
		SaleItem si = saleManager.getSale(productId);

		if(loggedIn)
		{
			if(si != null)
			{
				// reset the idle timer
				restartIdleTimer();

				if(success)
				{
					// Beep on success (sale)
					playBeep();

					// Update Counts
					si.recordSuccess();
				}
				else
				{
					// Beep on failure (no sale)
					playBeepNo();

					// Update counts
					si.recordFailure();
				}

				// Save sale
				new SaveSaleTask(getApplicationContext(),si,success).execute();

				// Redraws the slot so the new counts and success rate appear at once.
				refreshProductView();
			}

			// Shows a five-second countdown after every tap made while logged in, even when the
			// slot has no sale item.
			countdownText.setVisibility(View.VISIBLE);
			countdownText.setText("5");

			new CountDownTimer(5000, 100) {

				public void onTick(long millisUntilFinished) {
					countdownText.setVisibility(View.VISIBLE);
					// Rounds up so the display never shows 0 before finishing, e.g. 4350 ms left
					// gives 4.35, shown as 5, and 900 ms gives 1.
					countdownText.setText("" + (int) Math.ceil((Double.valueOf(millisUntilFinished) / 1000)));
				}

				public void onFinish() {
					countdownText.setVisibility(View.GONE);
				}
			}.start();

		}
		else
		{
			// Not logged in: the tap is not recorded; it only opens the PIN login fragment or, for
			// any other mode, the camera scanner for a staff QR code.
			String loginMode = saleManager.getLoginMode();
			if(loginMode.equals("PIN")) {
				showPinLoginFragment();
			}else{
				requestCameraScan();
			}
		}

	}

	/**
	 * Sets the drawer item title to match restrictedMode; must run after setupViews has fetched
	 * navigationView.
	 */
	private void updateRestrictedModeItem()
	{
		MenuItem mi = navigationView.getMenu().findItem(R.id.nav_blocked_mode);

		if(restrictedMode)
		{
			mi.setTitle(R.string.deactivate_restriced_mode);
		}
		else
		{
			mi.setTitle(R.string.activate_restriced_mode);
		}
	}

	/**
	 * Redraws the login banner and up to four product slots from the SalesManager list, then hides
	 * the slots without items. Items beyond the fourth are not shown.
	 */
	private void refreshProductView()
	{
		// Log out button - only visible while a user is logged in
		final Button logoutUserButton = (Button)findViewById(R.id.logoutButton);

		if(loggedIn)
		{
			logoutUserButton.setVisibility(View.VISIBLE);
			loginStatusText.setBackgroundColor(Color.parseColor("#00ff00"));
			loginStatusText.setText("Herzlich Willkommen, "+ staffName);
		}
		else
		{
			logoutUserButton.setVisibility(View.INVISIBLE);
			loginStatusText.setBackgroundColor(Color.parseColor("#ff8000"));
			loginStatusText.setText("Klicken Sie zum Einloggen auf ein Produkt, um mit dem aktiven Verkauf zu beginnen!");
		}

		List<SaleItem> salesItems = saleManager.getSales();

		// An empty list stops the reminder, because there is nothing to sell.
		if(salesItems.size() < 1)
		{
			noActiveSellingText.setVisibility(View.VISIBLE);
			// stop the reminder timer
			cancelIdleTimer();
		}
		else
		{
			// The timer is restarted only when the list goes from empty to non-empty, and only for
			// a logged-in user.
			if(noActiveSellingText.getVisibility() == View.VISIBLE)
			{
				noActiveSellingText.setVisibility(View.INVISIBLE);

				// start the reminder timer
				if(loggedIn)
				{
					restartIdleTimer();
				}
			}
		}

		for(int i=0;i<salesItems.size();i++)
		{
			SaleItem si = salesItems.get(i);

			LinearLayout tableLayout = null;

			// The four cases differ only in which slot's widgets they fill; a change to one slot's
			// layout logic has to be repeated in all four.
			switch(i)
			{
				case 0:
					tableLayout = tableLayout1;

					productButton1Sale.setEnabled(true);
					productButton1NoSale.setEnabled(true);
					productLabel1.setText(si.getName());

					// With 5 of 20 still to sell the label reads "5/20"; once the target is
					// passed, e.g. remaining is -3, it reads "20 (+3)".
					if(si.getRemainingSales() <= 0)
					{
						dayTarget1.setText(String.format("%d (+%d)", si.getDayTarget(),si.getRemainingSales() * -1));
					}
					else
					{
						dayTarget1.setText(String.format("%d/%d", si.getRemainingSales(),si.getDayTarget()));
					}
					
					// Success rate is shown with one decimal, e.g. 66.666 becomes "66.7%".
					successRate1.setText(String.format("%.1f%%", si.getSuccessRate()));
					saleStats1.setText( si.getSuccessCount() + "");
					noSaleStats1.setText(si.getFailCount() + "");

					// A cached bitmap on the SaleItem is used directly; otherwise the placeholder
					// shows while ProductImageLoader downloads, scales and caches the image on the
					// item.
					if (!si.getImagePath().isEmpty())
					{
						if (si.getImage() != null)
							productImage1.setImageBitmap(si.getImage());
						else
						{
							productImage1.setImageResource(R.drawable.no_image);
							new ProductImageLoader(si.getImagePath(), si).execute(productImage1);
						}
					}
					else
					{
						productImage1.setImageResource(R.drawable.no_image);
					}

					productLabel1.setVisibility(View.VISIBLE);
					break;
				case 1:
					tableLayout = tableLayout2;

					productButton2Sale.setEnabled(true);
					productButton2NoSale.setEnabled(true);
					productLabel2.setText(si.getName());

					if(si.getRemainingSales() <= 0)
					{
						dayTarget2.setText(String.format("%d (+%d)", si.getDayTarget(),si.getRemainingSales() * -1));
					}
					else
					{
						dayTarget2.setText(String.format("%d/%d", si.getRemainingSales(),si.getDayTarget()));
					}
					
					successRate2.setText(String.format("%.1f%%", si.getSuccessRate()));
					saleStats2.setText(si.getSuccessCount() + "");
					noSaleStats2.setText(si.getFailCount() + "");

					if (!si.getImagePath().isEmpty())
					{
						if (si.getImage() != null)
							productImage2.setImageBitmap(si.getImage());
						else
						{
							productImage2.setImageResource(R.drawable.no_image);
							new ProductImageLoader(si.getImagePath(), si).execute(productImage2);
						}
					}
					else
					{
						productImage2.setImageResource(R.drawable.no_image);
					}

					productLabel2.setVisibility(View.VISIBLE);
					break;
				case 2:
					tableLayout = tableLayout3;

					productButton3Sale.setEnabled(true);
					productButton3NoSale.setEnabled(true);
					productLabel3.setText(si.getName());

					if(si.getRemainingSales() <= 0)
					{
						dayTarget3.setText(String.format("%d (+%d)", si.getDayTarget(),si.getRemainingSales() * -1));
					}
					else
					{
						dayTarget3.setText(String.format("%d/%d", si.getRemainingSales(),si.getDayTarget()));
					}
					
					successRate3.setText(String.format("%.1f%%", si.getSuccessRate()));
					saleStats3.setText(si.getSuccessCount() + "");
					noSaleStats3.setText(si.getFailCount() + "");

					if (!si.getImagePath().isEmpty())
					{
						if (si.getImage() != null)
							productImage3.setImageBitmap(si.getImage());
						else
						{
							productImage3.setImageResource(R.drawable.no_image);
							new ProductImageLoader(si.getImagePath(), si).execute(productImage3);
						}
					}
					else
					{
						productImage3.setImageResource(R.drawable.no_image);
					}

					productLabel3.setVisibility(View.VISIBLE);
					break;
				case 3:
					tableLayout = tableLayout4;

					productButton4Sale.setEnabled(true);
					productButton4NoSale.setEnabled(true);
					productLabel4.setText(si.getName());

					if(si.getRemainingSales() <= 0)
					{
						dayTarget4.setText(String.format("%d (+%d)", si.getDayTarget(),si.getRemainingSales() * -1));
					}
					else
					{
						dayTarget4.setText(String.format("%d/%d", si.getRemainingSales(),si.getDayTarget()));
					}
					
					successRate4.setText(String.format("%.1f%%", si.getSuccessRate()));
					saleStats4.setText(si.getSuccessCount() + "");
					noSaleStats4.setText(si.getFailCount() + "");

					if (!si.getImagePath().isEmpty())
					{
						if (si.getImage() != null)
							productImage4.setImageBitmap(si.getImage());
						else
						{
							productImage4.setImageResource(R.drawable.no_image);
							new ProductImageLoader(si.getImagePath(), si).execute(productImage4);
						}
					}
					else
					{
						productImage4.setImageResource(R.drawable.no_image);
					}

					productLabel4.setVisibility(View.VISIBLE);
					break;
				// Indexes above 3 have no slot and are skipped.
				default:
					break;
			}

			if(tableLayout != null) {
				tableLayout.setVisibility(View.VISIBLE);
			}
		}

		// Runs after filling, so the slots with no item are hidden again.
		hideEmptySlots(salesItems.size());
	}

	// convert String with hex digit to digit code
	private String convertKeyToDigits()
	{
		// Needs a WS_KEY of at least ten characters, since charAt reads indexes 0 to 9 without a
		// length check.
		SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		String key =  prefs.getString("WS_KEY","");

		StringBuffer outputString = new StringBuffer();

		// Letters a to f become digits 0 to 5 and any other character is copied unchanged, so
		// "a1fz" followed by six more characters starts with "015z".
		for(int i= 0; i < 10; i++)
		{
			char c = key.charAt(i);

			switch(c)
			{
				case 'a':
					outputString.append('0');
					break;
				case 'b':
					outputString.append('1');
					break;
				case 'c':
					outputString.append('2');
					break;
				case 'd':
					outputString.append('3');
					break;
				case 'e':
					outputString.append('4');
					break;
				case 'f':
					outputString.append('5');
					break;
				default:
					outputString.append(c);
					break;
			}
		}

		return  outputString.toString();
	}

	/**
	 * Slots 3 and 4 are set GONE, removing their space, while slots 1 and 2 are set INVISIBLE and
	 * keep theirs; e.g. with two items only slots 3 and 4 go away.
	 */
	private void hideEmptySlots(int amountOfSalesItems)
	{
		final LinearLayout tableLayout1 = (LinearLayout)findViewById(R.id.tablelayout_1);
		final LinearLayout tableLayout2 = (LinearLayout)findViewById(R.id.tablelayout_2);
		final LinearLayout tableLayout3 = (LinearLayout)findViewById(R.id.tablelayout_3);
		final LinearLayout tableLayout4 = (LinearLayout)findViewById(R.id.tablelayout_4);

		// The checks are cumulative: a count of 1 hides slots 2, 3 and 4.
		if(amountOfSalesItems < 4)
		{
			final TextView productLabel4 = (TextView)findViewById(R.id.productlabel_4);
			productLabel4.setText("");
			productLabel4.setVisibility(View.GONE);
			tableLayout4.setVisibility(View.GONE);
		}

		if(amountOfSalesItems < 3)
		{
			final TextView productLabel3 = (TextView)findViewById(R.id.productlabel_3);
			productLabel3.setText("");
			productLabel3.setVisibility(View.GONE);
			tableLayout3.setVisibility(View.GONE);
		}

		if(amountOfSalesItems < 2)
		{
			final TextView productLabel2 = (TextView)findViewById(R.id.productlabel_2);
			productLabel2.setText("");
			productLabel2.setVisibility(View.INVISIBLE);
			tableLayout2.setVisibility(View.INVISIBLE);
		}

		if(amountOfSalesItems < 1)
		{
			final TextView productLabel1 = (TextView)findViewById(R.id.productlabel_1);
			productLabel1.setText("");
			productLabel1.setVisibility(View.INVISIBLE);
			tableLayout1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Accepts only three comma-separated fields; anything else gets an error toast and no login
	 * request.
	 */
	private void handleScannedCode(String barcodeContent)
	{
		String digStaffId = "";
		String digStaffPW = "";

		// First field is any text without commas, second digits only, third lowercase letters and
		// digits; the first field is not used afterwards.
		String regexQR = "^([^,]+),([0-9]+),([a-z0-9]+)$";

		if(barcodeContent.matches(regexQR)) {
			// "shop,42,ab12" splits into the staff id "42" and the password "ab12", which are sent
			// to the login service.
			String[] splitValues = barcodeContent.split(",");
			digStaffId = splitValues[1];
			digStaffPW = splitValues[2];

			Bundle logmeinBundle = new Bundle();
			logmeinBundle.putString("STAFFID", digStaffId);
			logmeinBundle.putString("STAFFPW", digStaffPW);

			// Login runs in the background; its onPostExecute updates the logged-in state.
			new LoginStaffTask(getApplicationContext(), logmeinBundle).execute();
		}else{
			Toast.makeText(this, "Fehler im QR-Code! Bitte versuchen Sie es erneut.", Toast.LENGTH_SHORT).show();
		}
	}

	private TextView loginStatusText;
	private TextView noActiveSellingText;
	private ImageButton productButton1Sale;
	private ImageButton productButton2Sale;
	private ImageButton productButton3Sale;
	private ImageButton productButton4Sale;

	private ImageButton productButton1NoSale;
	private ImageButton productButton2NoSale;
	private ImageButton productButton3NoSale;
	private ImageButton productButton4NoSale;

	private ImageButton productImage1;
	private ImageButton productImage2;
	private ImageButton productImage3;
	private ImageButton productImage4;

	private TextView productLabel1;
	private TextView productLabel2;
	private TextView productLabel3;
	private TextView productLabel4;

	private TextView dayTarget1;
	private TextView dayTarget2;
	private TextView dayTarget3;
	private TextView dayTarget4;

	private TextView successRate1;
	private TextView successRate2;
	private TextView successRate3;
	private TextView successRate4;

	private TextView noSaleStats1;
	private TextView noSaleStats2;
	private TextView noSaleStats3;
	private TextView noSaleStats4;

	private TextView saleStats1;
	private TextView saleStats2;
	private TextView saleStats3;
	private TextView saleStats4;

	private TextView countdownText;

	private LinearLayout tableLayout1;
	private LinearLayout tableLayout2;
	private LinearLayout tableLayout3;
	private LinearLayout tableLayout4;


	/**
	 * Fetches every view into the fields and attaches all listeners. It runs again after each
	 * setContentView in onConfigurationChanged, because a new layout leaves the old references
	 * pointing at discarded views.
	 */
	private void setupViews() {

		navigationView = (NavigationView)findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// The device id is read from preferences on each layout of the drawer, so the header shows
		// the current value; a missing id shows as "null".
		navigationView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
				SharedPreferences pref = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
				String deviceId = pref.getString("DEVICE_ID", null);
				TextView tv1 = (TextView) view.findViewById(R.id.show_device_id);
				tv1.setText("Device-ID: " + deviceId);
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// to handle away when user hit hamburger icon
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar,R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle links the toolbar hamburger icon to the drawer; syncState sets the icon to
		// match the drawer's current open or closed state.
		drawerLayout.setDrawerListener(toggle);
		toggle.syncState();

		//Getting references to the Sale Action Buttons (Sale & No Sale)
		loginStatusText = (TextView)findViewById(R.id.tvLoginStatus);
		noActiveSellingText = (TextView)findViewById(R.id.noActiveSellingLabel);
		productButton1Sale = (ImageButton)findViewById(R.id.product_1_sale);
		productButton2Sale = (ImageButton)findViewById(R.id.product_2_sale);
		productButton3Sale = (ImageButton)findViewById(R.id.product_3_sale);
		productButton4Sale = (ImageButton)findViewById(R.id.product_4_sale);

		productButton1NoSale = (ImageButton)findViewById(R.id.product_1_nosale);
		productButton2NoSale = (ImageButton)findViewById(R.id.product_2_nosale);
		productButton3NoSale = (ImageButton)findViewById(R.id.product_3_nosale);
		productButton4NoSale = (ImageButton)findViewById(R.id.product_4_nosale);

		// only enable them when products are available
		productButton1Sale.setEnabled(false);
		productButton2Sale.setEnabled(false);
		productButton3Sale.setEnabled(false);
		productButton4Sale.setEnabled(false);

		productButton1NoSale.setEnabled(false);
		productButton2NoSale.setEnabled(false);
		productButton3NoSale.setEnabled(false);
		productButton4NoSale.setEnabled(false);

		productImage1 = (ImageButton)findViewById(R.id.product_1_image);
		productImage2 = (ImageButton)findViewById(R.id.product_2_image);
		productImage3 = (ImageButton)findViewById(R.id.product_3_image);
		productImage4 = (ImageButton)findViewById(R.id.product_4_image);

		productLabel1 = (TextView)findViewById(R.id.productlabel_1);
		productLabel2 = (TextView)findViewById(R.id.productlabel_2);
		productLabel3 = (TextView)findViewById(R.id.productlabel_3);
		productLabel4 = (TextView)findViewById(R.id.productlabel_4);

		dayTarget1 = (TextView)findViewById(R.id.daytarget_1);
		dayTarget2 = (TextView)findViewById(R.id.daytarget_2);
		dayTarget3 = (TextView)findViewById(R.id.daytarget_3);
		dayTarget4 = (TextView)findViewById(R.id.daytarget_4);

		successRate1 = (TextView)findViewById(R.id.successRate_1);
		successRate2 = (TextView)findViewById(R.id.successRate_2);
		successRate3 = (TextView)findViewById(R.id.successRate_3);
		successRate4 = (TextView)findViewById(R.id.successRate_4);

		saleStats1 = (TextView)findViewById(R.id.productstats_sale_1);
		saleStats2 = (TextView)findViewById(R.id.productstats_sale_2);
		saleStats3 = (TextView)findViewById(R.id.productstats_sale_3);
		saleStats4 = (TextView)findViewById(R.id.productstats_sale_4);

		noSaleStats1 = (TextView)findViewById(R.id.productstats_nosale_1);
		noSaleStats2 = (TextView)findViewById(R.id.productstats_nosale_2);
		noSaleStats3 = (TextView)findViewById(R.id.productstats_nosale_3);
		noSaleStats4 = (TextView)findViewById(R.id.productstats_nosale_4);

		countdownText = (TextView)findViewById(R.id.tvCountdown);

		// All eight buttons share this activity's onClick, which maps view ids to slot indexes.
		productButton1Sale.setOnClickListener(this);
		productButton2Sale.setOnClickListener(this);
		productButton3Sale.setOnClickListener(this);
		productButton4Sale.setOnClickListener(this);

		productButton1NoSale.setOnClickListener(this);
		productButton2NoSale.setOnClickListener(this);
		productButton3NoSale.setOnClickListener(this);
		productButton4NoSale.setOnClickListener(this);

		// Table layouts are fetched here so refreshProductView can show the filled slots.
		tableLayout1 = (LinearLayout)findViewById(R.id.tablelayout_1);
		tableLayout2 = (LinearLayout)findViewById(R.id.tablelayout_2);
		tableLayout3 = (LinearLayout)findViewById(R.id.tablelayout_3);
		tableLayout4 = (LinearLayout)findViewById(R.id.tablelayout_4);

		// swipe on the product image: up/right = sale, down/left = no sale, depending on orientation
		productImage1.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeUp() {
				// In landscape only vertical swipes count, in portrait only horizontal ones. The
				// same rule holds for all four slots.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(0, true);
				}
			}

			@Override
			public void onSwipeDown() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(0, false);
				}
			}

			@Override
			public void onSwipeLeft() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(0, false);
				}
			}

			@Override
			public void onSwipeRight() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(0, true);
				}
			}

		});

		// Same orientation rule as slot 1, for slot index 1; the next two blocks repeat it for
		// indexes 2 and 3.
		productImage2.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeUp() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(1, true);
				}
			}

			@Override
			public void onSwipeDown() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(1, false);
				}
			}

			@Override
			public void onSwipeLeft() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(1, false);
				}
			}

			@Override
			public void onSwipeRight() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(1, true);
				}
			}

		});

		productImage3.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeUp() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(2, true);
				}
			}

			@Override
			public void onSwipeDown() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(2, false);
				}
			}

			@Override
			public void onSwipeLeft() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(2, false);
				}
			}

			@Override
			public void onSwipeRight() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(2, true);
				}
			}

		});

		productImage4.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeUp() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(3, true);
				}
			}

			@Override
			public void onSwipeDown() {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sellProduct(3, false);
				}
			}

			@Override
			public void onSwipeLeft() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(3, false);
				}
			}

			@Override
			public void onSwipeRight() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					sellProduct(3, true);
				}
			}

		});

	}

	/**
	 * Same pattern for all four sounds. A new MediaPlayer is created per beep, and the old one is
	 * stopped and released first, whether it is still playing or has finished. Any exception, such
	 * as create returning null, is swallowed so a sound problem never blocks recording a sale.
	 */
	private void playBeep()
	{
		// MediaPlayer.create may return null, in which case start throws and the catch swallows
		// it.
		try
		{
			// new beep object
			if(beepPlayer != null)
			{
				beepPlayer.stop();
				beepPlayer.release();
			}
			beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
			beepPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Error sound for a failed staff login, following the same release-and-recreate pattern as
	 * playBeep.
	 */
	private void playBeepError()
	{
		try
		{
			// new beep object
			if(beepErrorPlayer != null)
			{
				beepErrorPlayer.stop();
				beepErrorPlayer.release();
			}
			beepErrorPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep_error);
			beepErrorPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Played after a successful login.
	 */
	private void playSuccessSound()
	{
		try
		{
			// new beep object
			if(successPlayer != null)
			{
				successPlayer.stop();
				successPlayer.release();
			}
			successPlayer = MediaPlayer.create(getApplicationContext(), R.raw.success);
			successPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * No-sale sound played from sellProduct.
	 */
	private void playBeepNo()
	{
		try
		{
			// new beep object
			if(beepNoPlayer != null)
			{
				beepNoPlayer.stop();
				beepNoPlayer.release();
			}
			beepNoPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep_no);
			beepNoPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ================== Middleware to deal with back end sales calls =======================
	// show Sale-Reminder dialogue from timer event
	private static class ReminderHandler extends Handler
	{
		/**
		 * The weak reference lets a pending reminder message outlive the activity without keeping
		 * it in memory; a collected activity makes the message a no-op.
		 */
		private final WeakReference<SaleActivity> activityRef;

		public ReminderHandler(SaleActivity activity)
		{
			this.activityRef = new WeakReference<SaleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the UI thread, so it may show the dialog and reschedule the timer directly.
			SaleActivity activity = activityRef.get();

			if (activity != null)
			{
				// Play Reminder Sound
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(activity, notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Restart the timer
				activity.restartIdleTimer();

				// Show Reminder Dialog
				activity.showReminderDialog();
			}
		}
	};

	/**
	 * Posts one sale or no-sale result to the server and, if that fails, offers to log the user
	 * out.
	 */
	private class SaveSaleTask extends AsyncTask<Void,Void,Boolean> {

		private Context context;
		private SaleItem sale;
		private boolean success;
		// The staff member logged in when the sale was recorded, kept for the queued send.
		private String staffId = SaleActivity.this.staffId;

		public SaveSaleTask(Context ctx,SaleItem sale, boolean success)
		{
			this.context = ctx;
			this.sale = sale;
			this.success = success;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The endpoint is built from the server_path string resource.
			String URL = context.getString(R.string.server_path) + "/api/saveSale";

			SharedPreferences pref = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
			String deviceId = pref.getString("DEVICE_ID", null);
			String wsKey = pref.getString("WS_KEY",null);

			try {
				Boolean ok = false;

				URL url = new URL(URL);

				// Timeouts of 10 seconds each apply to connecting and reading.
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

				conn.setDoOutput(true);
				conn.setDoInput(true);

				conn.setConnectTimeout(10000 /*milliseconds*/);
				conn.setReadTimeout(10000 /*milliseconds*/);

				conn.connect();

				// Request body looks like
				// {"AUTH":{"USER":deviceId,"PASSWD":wsKey},"SALE":{"STAFFID":id,"SALEID":saleId,"SUCCESS":"1"}},
				// with "0" for a no-sale.
				JSONObject authObj = new JSONObject();
				JSONObject saleObj = new JSONObject();
				JSONObject packObj = new JSONObject();

				authObj.put("USER",deviceId);
				authObj.put("PASSWD",wsKey);

				// The task's own staffId, taken when the task was created.
				saleObj.put("STAFFID",staffId);
				saleObj.put("SALEID",sale.getId());
				saleObj.put("SUCCESS",(success)?"1":"0");

				packObj.put("AUTH",authObj);
				packObj.put("SALE",saleObj);

				OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
				os.write(packObj.toString());
				os.flush();
				os.close();

				Boolean isGzipped = false;

				// Tells StreamUtils whether to gunzip the body, based on the Content-Encoding
				// response header.
				if(conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip")) {
					isGzipped = true;
				}

				// The body is read before the status is checked; for HTTP error statuses
				// getInputStream throws, and the catch turns that into false.
				String responseJSON = StreamUtils.readStream(conn.getInputStream(), isGzipped);

				// Success needs HTTP 200 plus RESPONSE.STATUS equal to "SUCCESS" and RESPONSE.AUTH
				// equal to "OK"; any missing key throws and is also treated as failure.
				if(conn.getResponseCode() ==  HttpURLConnection.HTTP_OK){
					JSONObject json = new JSONObject(responseJSON);

					JSONObject jResponse = json.getJSONObject("RESPONSE");

					if(jResponse.getString("STATUS").compareTo("SUCCESS") == 0 && jResponse.getString("AUTH").compareTo("OK") == 0)
					{
						ok = true;
					}
				}
				return ok;

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached only after an exception, so network, JSON and stream errors all end as
			// false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// if saving sale goes wrong - logout the user
			if(!result)
			{
				// The user picks between staying logged in (cancel) and logging out (yes); nothing
				// changes until a button is pressed.
				new AlertDialog.Builder(SaleActivity.this)
						.setTitle("Fehler")
						.setMessage("Verbindung fehlgeschlagen")
						.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// do nothing
							}
						})
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							// Same steps as the confirmed logout in logoutUser: stop the reminder,
							// clear the login and reset the counts before redrawing.
							public void onClick(DialogInterface dialog, int whichButton)
							{
								cancelIdleTimer();
								loggedIn = false;
								staffId = null;
								saleManager.resetSalesCounts();
								refreshProductView();
							}
						}).show();
			}
		}

	}

	/**
	 * Sends staff id and password to the login service, and on success makes that staff member the
	 * logged-in user.
	 */
	private class LoginStaffTask extends AsyncTask<Void,Void,Boolean>
	{

		/**
		 * These fields shadow the activity's fields of the same name; they are filled on the
		 * background thread and copied to the activity only in onPostExecute.
		 */
		private String staffId = "";
		private String staffName = "";

		private Context context;
		private Bundle loginData;

		public LoginStaffTask(Context ctx,Bundle extraBundle)
		{
			context = ctx;
			loginData = extraBundle;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			String URL = context.getString(R.string.server_path) + "/api/loginStaff";

			SharedPreferences pref = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
			String deviceId = pref.getString("DEVICE_ID", null);
			String wsKey = pref.getString("WS_KEY",null);

			try {
				Boolean ok = false;

				URL url = new URL(URL);

				HttpURLConnection conn = (HttpURLConnection)url.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

				conn.setDoOutput(true);
				conn.setDoInput(true);

				conn.setConnectTimeout(10000 /*milliseconds*/ );
				conn.setReadTimeout(10000 /*milliseconds*/ );

				conn.connect();

				JSONObject authObj = new JSONObject();
				JSONObject loginObj = new JSONObject();
				JSONObject packObj = new JSONObject();

				authObj.put("USER",deviceId);
				authObj.put("PASSWD",wsKey);

				// Values come from the Bundle built in handleScannedCode under the keys STAFFID
				// and STAFFPW.
				loginObj.put("STAFFID", loginData.get("STAFFID"));
				loginObj.put("STAFFPW", loginData.get("STAFFPW"));

				packObj.put("AUTH",authObj);
				packObj.put("LOGIN",loginObj);

				OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
				os.write(packObj.toString());
				os.flush();
				os.close();

				Boolean isGzipped = false;

				if(conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip")) {
					isGzipped = true;
				}

				// Read before the status check, so an error status throws and ends as false.
				String responseJSON = StreamUtils.readStream(conn.getInputStream(), isGzipped);

				// based on HTTP code we assume we logged in
				if(conn.getResponseCode() ==  HttpURLConnection.HTTP_OK){
					JSONObject json = new JSONObject(responseJSON);
					JSONObject jResponse = json.getJSONObject("RESPONSE");

					if(jResponse.getString("STATUS").compareTo("SUCCESS") == 0 && jResponse.getString("AUTH").compareTo("OK") == 0)
					{
						/**
						 * The user is logged in.
						 * In order to use the user's information in the current session (i.e. staff name and id),
						 * we get it from the JSON responseJSON object
						 */
						staffId = json.getJSONObject("DATA").getJSONObject("STAFF").getString("id");
						// Both the id and the name come from DATA.STAFF in the response; if either
						// key is missing the exception makes the login fail.
						staffName = json.getJSONObject("DATA").getJSONObject("STAFF").getString("staffname");
						ok = true;
					}
				}
				return ok;

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result)
			{
				// Runs on the UI thread, so the shared login state is written only here.
				loggedIn = true;
				SaleActivity.this.staffId = staffId;
				SaleActivity.this.staffName = staffName;

				refreshProductView();

				// start the reminder timer
				startIdleTimer();

				// play success sound
				playSuccessSound();

			}
			else
			{
				// show error message
				playBeepError();
				// Failed login leaves the user logged out; the dialog only informs.
				new AlertDialog.Builder(SaleActivity.this)
						.setTitle(R.string.wrong_user_login_title)
						.setMessage(R.string.wrong_user_login_message)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		}

	}

	/**
	 * Downloads a product image, scales it to each given button's width and caches the result on
	 * the SaleItem.
	 */
	private class ProductImageLoader extends AsyncTask<ImageButton, Void, Bitmap>

	{
		String imageUrl;
		SaleItem saleItem;
		/**
		 * Captured in doInBackground because the buttons arrive as execute arguments and are
		 * needed later in onPostExecute.
		 */
		ImageButton[] imageButtons;


		public ProductImageLoader(String imgUrl, SaleItem sItem) {
			imageUrl = imgUrl;
			saleItem = sItem;
		}

		/**
		 * Returns null on any failure, including an undecodable stream, and the caller then keeps
		 * the placeholder.
		 */
		private Bitmap downloadBitmap(String url) {
			Bitmap response = null;
			try {
				URL theUrl = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) theUrl.openConnection();

				InputStream stream = urlConnection.getInputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four and drops transparency.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				response = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				urlConnection.disconnect();
			} catch (Exception e) {
				// nothing
			}
			return response;
		}

		@Override
		protected Bitmap doInBackground(ImageButton... imageButtons) {
			// Only the URL download happens off the UI thread; the buttons are touched only in
			// onPostExecute.
			this.imageButtons = imageButtons;
			return downloadBitmap(imageUrl);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// download failed - keep the placeholder image
			if (result == null) {
				return;
			}
			for (ImageButton imageButton : imageButtons) {
				// The button size is read after layout, when the download has finished.
				int imageWidth = result.getWidth();
				int imageHeight = result.getHeight();

				int newImageWidth = imageButton.getWidth();
				int newImageHeight = imageButton.getHeight();

				// Height follows the width ratio, e.g. a 400x300 image for a 200-pixel-wide button
				// gives 0.5 and a height of 150.
				double imageRatio = newImageWidth * 1.0 /imageWidth;
				newImageHeight = (int) Math.floor(imageHeight * imageRatio);

				// scale to the button width, keeping the aspect ratio
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, newImageWidth, newImageHeight, true);
				// Caching the scaled bitmap lets the next refreshProductView show it without
				// another download.
				saleItem.setImage(scaledBitmap);
				imageButton.setImageBitmap(scaledBitmap);
			}
		}
	}


	/***********************************************************************************************
	 ************************************* SALE PINCODE **************************************
	 ***********************************************************************************************/

	private void showSetPinDialog() {
		// Two-step PIN entry for restricted mode. The first entry needs at least 4 characters and
		// the second must repeat it; a mismatch restarts at step one, and so does each new dialog.
		pinStep = 0;
		LayoutInflater li = LayoutInflater.from(this);
		final View dialogView = li.inflate(R.layout.alert_dialog_edittext, null);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.insert_code_title)
				.setMessage(R.string.insert_code_message1)
				.setView(dialogView)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				})
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				})
				.create();

		dialog.show();
		// Set after show() because getButton returns the button only once the dialog exists;
		// replacing the listener keeps the dialog open after a press, which the two-step entry
		// needs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextView parserError = (TextView)dialogView.findViewById(R.id.codeSetError);
				parserError.setText("");

				EditText dialogInput =  (EditText)dialogView.findViewById(R.id.setPIN);
				String currentInput = dialogInput.getText().toString();

				// Step 0 stores a valid first entry and switches the prompt to the repeat message;
				// a short entry is cleared with an error and the step stays 0.
				if (SaleActivity.this.pinStep == 0)
				{
					if (currentInput.length() < 4)
					{
						dialogInput.getText().clear();
						parserError.setText(R.string.insert_code_wrong_length);
						return;
					}

					SaleActivity.this.pinCode = currentInput;

					dialogInput.getText().clear();

					TextView messageTextView = (TextView)dialog.findViewById(android.R.id.message);
					messageTextView.setText(R.string.insert_code_message2);
					SaleActivity.this.pinStep++;
				}
				else
				{
					// A match with at least four characters stores the PIN and turns on restricted
					// mode; any mismatch clears the first entry and asks again from the start.
					if (SaleActivity.this.pinCode.equals(currentInput) && SaleActivity.this.pinCode.length() >= 4)
					{
						enableRestrictedMode();
						dialog.dismiss();
					}
					else
					{
						SaleActivity.this.pinStep = 0;
						SaleActivity.this.pinCode = "";

						dialogInput.getText().clear();

						TextView messageTextView = (TextView)dialog.findViewById(android.R.id.message);
						messageTextView.setText(R.string.insert_code_message1);
						parserError.setText(R.string.insert_code_not_same_pin);

					}
				}
			}
		});
	}

	/**
	 * Single-entry unlock; the builder's button closes the dialog after any press, so a wrong code
	 * just closes it with no message.
	 */
	private void showUnlockDialog() {

		LayoutInflater li = LayoutInflater.from(this);
		final View dialogView = li.inflate(R.layout.alert_dialog_edittext, null);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.check_code_title)
				.setMessage(R.string.check_code_title)
				.setView(dialogView)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences pref = getSharedPreferences("PIN_FOR_SAFE_MODE", Context.MODE_PRIVATE);
						String  storedUnlockPinCode = pref.getString("PIN_FOR_SAFE_MODE", "");

						EditText dialogInput =  (EditText)dialogView.findViewById(R.id.setPIN);
						String currentInput = dialogInput.getText().toString();

						// Besides the stored PIN, the digit form of WS_KEY also unlocks.
						String convertedKeyToDigits = convertKeyToDigits();

						if(currentInput.equals(storedUnlockPinCode) || currentInput.equals(convertedKeyToDigits))
						{
							deactivateRestrictedMode();
						}
					}
				})
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});

		dialog.create().show();

	}

	/**
	 * Shown under the tag "pin_login" when the login mode is "PIN".
	 */
	private void showPinLoginFragment() {
		FragmentManager fm = getSupportFragmentManager();
		PinLoginFragment plf = PinLoginFragment.newInstance();
		plf.show(fm, "pin_login");
	}

	/**
	 * Goes through the permission check; the scanner opens right away only if camera access is
	 * already granted.
	 */
	private void requestCameraScan() {
		requestCameraPermission();
	}

	/***********************************************************************************************
	 ******************************** OBSERVERS ************************************
	 ***********************************************************************************************/

	@Override
	public void onSalesChanged(SalesChangedEvent sce)
	{
		// Hides the loading bar shown in onCreate and redraws the slots with the new list.
		final ProgressBar pBar = (ProgressBar)findViewById(R.id.loadingProgressBar);
		pBar.setVisibility(View.GONE);
		refreshProductView();
	}

	/***********************************************************************************************
	 ************************************* USER MIDDLEWARE ***************************************
	 ***********************************************************************************************/

	public void logoutUser(View v)
	{
		// show an alert dialog asking whether or not he wants to logout
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_logout_title)
				.setMessage(R.string.confirm_logout_message)
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing staffId means later SaveSaleTask instances send no staff id,
						// while tasks already created keep the id they captured.
						cancelIdleTimer();
						loggedIn = false;
						staffId = null;
						saleManager.resetSalesCounts();
						refreshProductView();
					}
				}).show();
	}

	/***********************************************************************************************
	 ************************************* MENU MIDDLEWARE ***************************************
	 ***********************************************************************************************/

	private void startScanner() {
		// The scanner returns its result through onNewIntent with the extra BARCODE_RESULT.
		Intent i = new Intent(this, SimpleScannerActivity.class);
		startActivity(i);
	}

	/**
	 * will prompt user for camera permission
	 * if allowed - scanner will be started automatically
	 */
	private void requestCameraPermission() {
		// Request code 3 here must match the check in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// just ask for camera, if not allowed already
			int CAMERA_PERMISSION_CODE = 3;
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					CAMERA_PERMISSION_CODE);
		} else {
			startScanner();
		}
	}

	/**
	 * Rebuilds the whole screen from the layout instead of letting the system recreate the
	 * activity, so login state and timers survive rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		//Change Layout
		setContentView(R.layout.activity_sale);

		// brand specific toolbar logo
		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		String brand = pref.getString("BRAND", "");

		if (brand.equals("frischwerk")) {
			ImageView image = (ImageView) findViewById(R.id.toolbar_logo);
			image.setImageResource(R.drawable.brand_frischwerk);
		}

		// Stored before setupViews so the swipe listeners use the new orientation.
		orientation = newConfig.orientation;
		// The new views start with disabled buttons and empty slots, so the drawer item and
		// product view are refreshed right after.
		setupViews();

		updateRestrictedModeItem();
		refreshProductView();
	}

	/***********************************************************************************************
	 ************************************* LIFE CYCLE ***************************************
	 ***********************************************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code of the update flow; leaving it without RESULT_OK starts the
		// update check again.
		if (requestCode == 1000) {
			if (resultCode != RESULT_OK) {
				checkForAppUpdate();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In restricted mode Back only shows a toast; the drawer's exit item also goes through
		// here.
		if (restrictedMode) {
			Resources res = getResources();
			String restrictedWarning = res.getString(R.string.restricted_mode_active);
			Toast.makeText(this, restrictedWarning, Toast.LENGTH_LONG).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {

		// Sale and no-sale buttons map to slot indexes 0 to 3; any other id is ignored.
		switch (v.getId()) {
			case R.id.product_1_nosale:
				sellProduct(0, false);
				break;
			case R.id.product_1_sale:
				sellProduct(0, true);
				break;
			case R.id.product_2_nosale:
				sellProduct(1, false);
				break;
			case R.id.product_2_sale:
				sellProduct(1, true);
				break;
			case R.id.product_3_nosale:
				sellProduct(2, false);
				break;
			case R.id.product_3_sale:
				sellProduct(2, true);
				break;
			case R.id.product_4_nosale:
				sellProduct(3, false);
				break;
			case R.id.product_4_sale:
				sellProduct(3, true);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The below window flag will make the app in full screen
		Window window = getWindow();
		// Full-screen flag is set before setContentView so the first layout already fills the
		// screen.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Change Layout
		setContentView(R.layout.activity_sale);

		// brand specific toolbar logo
		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		String brand = pref.getString("BRAND", "");

		if (brand.equals("frischwerk")) {
			ImageView image = (ImageView) findViewById(R.id.toolbar_logo);
			image.setImageResource(R.drawable.brand_frischwerk);
		}

		// Restricted mode survives restarts through this stored PIN: any non-empty value turns it
		// on.
		SharedPreferences prefs = getSharedPreferences("PIN_FOR_SAFE_MODE", Context.MODE_PRIVATE);
		String storedPin = prefs.getString("PIN_FOR_SAFE_MODE", "");

		if (!storedPin.equals(""))
		{
			restrictedMode = true;
		}

		// Created here on the UI thread so reminder messages are handled there.
		reminderHandler = new ReminderHandler(this);

		final ProgressBar pBar = (ProgressBar)findViewById(R.id.loadingProgressBar);
		pBar.setVisibility(View.VISIBLE);

		// The same dialog instance is shown for every reminder.
		reminderDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sale_reminder_title)
				.setMessage(R.string.sale_reminder_message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// do nothing
					}
				})
				.create();

		// Registering as listener makes SalesManager call onSalesChanged, which hides the loading
		// bar and fills the slots.
		saleManager = SalesManager.getInstance(getApplicationContext());
		saleManager.addListener(this);

		setupViews();
		// get orientation Landscape vs. Potrait
		orientation = getResources().getConfiguration().orientation;

		updateRestrictedModeItem();

		// Needed before onResume, which calls checkForAppUpdate.
		updateManager = AppUpdateManagerFactory.create(this);
	}

	@Override
	public void onNewIntent(Intent intent) {

		// Only a warning toast; the intent's extras are still processed.
		if (restrictedMode) {
			Resources res = getResources();
			String restrictedWarning = res.getString(R.string.restricted_mode_active);
			Toast.makeText(this, restrictedWarning, Toast.LENGTH_LONG).show();
		}

		// intent from barcode scanner
		Bundle extras = intent.getExtras();

		// Intents without extras, such as a plain relaunch, are ignored.
		if (extras == null) {
			return;
		}

		// check the Message String for the format
		String content = extras.getString("BARCODE_RESULT");

		// Only a BARCODE_RESULT string triggers a login attempt.
		if (content != null) {
			handleScannedCode(content);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		// The same drawer item sets a PIN when restricted mode is off and asks for it when on.
		if (id == R.id.nav_blocked_mode) {
			if (!restrictedMode) {
				showSetPinDialog();
			} else {
				showUnlockDialog();
			}
		} else if (id == R.id.nav_exit_app) {
			// Exit goes through onBackPressed so restricted mode also blocks it.
			onBackPressed();
		}
		drawerLayout.closeDrawer(GravityCompat.START);
		// Returning false leaves the item unhighlighted in the drawer.
		return false;
	}

	/**
	 * Code 3 comes from requestCameraPermission: granted opens the scanner, denied shows a hint;
	 * an empty result array, as when the request is interrupted, does neither.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// this is key to start scanner when just granted permission
		if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startScanner();
		}

		if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
			Toast.makeText(this,"Kamerazugriff zum Fortfahren ben\u00f6tigt! Bitte erlauben Sie den Zugriff unter \"App-Berechtigungen\".", Toast.LENGTH_LONG).show();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so an in-progress or cancelled immediate update is offered again.
		checkForAppUpdate();
	}

	@Override
	protected void onStart() {
		// The list is reloaded on each start; the result arrives through onSalesChanged.
		super.onStart();
		// doing a fresh start
		saleManager.refreshSales();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No reminders fire while the screen is stopped; the next sale or login schedules a new
		// one.
		cancelIdleTimer();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Acts only when focus is lost while restricted mode is on.
		if (!hasFocus && restrictedMode)
		{
			// bring the app back to front if another app took over while in restricted mode
			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

			// Reads the top activity class of the first entry in the running task list.
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

			ActivityManager.RunningTaskInfo task = tasks.get(0);

			String currentActivity = task.topActivity.getClassName();

			// Any activity outside the app's package counts as another app taking over.
			if (!currentActivity.startsWith("com.sydefen.apps.activeselling"))
			{
				// Brings this task back to front and then broadcasts a request to close system
				// dialogs.
				activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);

				Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeIntent);
			}
		}
	}

	/**
	 * Skipped if the dialog is already up, so repeated reminders do not stack.
	 */
	public void showReminderDialog()
	{
		if(reminderDialog != null) {
			if (!reminderDialog.isShowing()) {
				// A BadTokenException, thrown when the activity's window is no longer valid, is
				// ignored and nothing is shown.
				try {
					reminderDialog.show();
				} catch (WindowManager.BadTokenException e) {
				}
			}
		}
	}
	/***********************************************************************************************
	 ************************************* RESTRICTED MODE ***************************************
	 ***********************************************************************************************/

	private void deactivateRestrictedMode() {
		// Removing the stored PIN is what keeps restricted mode off after a restart, since
		// onCreate checks for it.
		restrictedMode = false;
		SharedPreferences prefs = getSharedPreferences("PIN_FOR_SAFE_MODE", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit =  prefs.edit().remove("PIN_FOR_SAFE_MODE");
		prefEdit.commit();

		// Both components are disabled with DONT_KILL_APP so the running app keeps going.
		ComponentName helpDisableComponentName = new ComponentName(this, HelpForDisableHomeButtonActivity.class);
		getPackageManager().setComponentEnabledSetting(helpDisableComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		ComponentName bootReceiverComponentName = new ComponentName(this, BootReceiver.class);
		getPackageManager().setComponentEnabledSetting(bootReceiverComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		Toast.makeText(this, R.string.deactivated_restricted_mode, Toast.LENGTH_LONG).show();
		updateRestrictedModeItem();
	}

	private void enableRestrictedMode() {
		// The PIN from showSetPinDialog is committed synchronously, so it is stored before the
		// home intent is sent.
		restrictedMode = true;
		SharedPreferences prefs = getSharedPreferences("PIN_FOR_SAFE_MODE", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit =  prefs.edit();
		prefEdit.putString("PIN_FOR_SAFE_MODE", pinCode).commit();

		// Enabling the helper activity and the boot receiver happens before the home intent, so
		// that intent is resolved with them already enabled.
		ComponentName helpDisableComponentName = new ComponentName(this, HelpForDisableHomeButtonActivity.class);
		getPackageManager().setComponentEnabledSetting(helpDisableComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		ComponentName bootReceiverComponentName = new ComponentName(this, BootReceiver.class);
		getPackageManager().setComponentEnabledSetting(bootReceiverComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		// go to the home screen
		Toast.makeText(this, R.string.restricted_mode_activated, Toast.LENGTH_LONG).show();
		// Sends the user to the home screen once restricted mode is on.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		startActivity(i);
		// Updates the drawer title so the same item now opens the unlock dialog.
		updateRestrictedModeItem();
	}
}
