/*
 * Process-wide keeper of the sale items shown by the app, loaded from the server. The constructor
 * starts a timer that refreshes at once and then every two minutes, and a websocket SYNC_SALES
 * notification triggers an extra refresh. Each refresh posts the device credentials and app
 * version. On the main thread it then updates the login mode, reacts to a brand change, merges the
 * returned sales into salesById and notifies listeners. An authentication error clears the
 * credentials, opens AuthenticationActivity and discards this instance and its timer.
 */
package com.sydefen.apps.activeselling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.sydefen.apps.activeselling.websocket.WebSocketClient;
import com.sydefen.apps.activeselling.util.StreamUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesManager {
	private Context context;
	private String appVersion = "";
	private static SalesManager instance = null;
	/**
	 * Keyed by sale ID. Values are reused across refreshes, so their counts and bitmaps persist.
	 */
	private HashMap<String, SaleItem> salesById = new HashMap<String, SaleItem>();
	/**
	 * Listeners are never removed and are called in the order they were added.
	 */
	private List<SalesChangeListener> listeners = new ArrayList<SalesChangeListener>();
	private WebSocketClient messageHub;
	private Timer timer = new Timer();
	/**
	 * Stays QRCODE until a refresh reports PIN.
	 */
	private String loginMode = "QRCODE";
	
	private SalesManager(Context context) {
		this.context = context;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pInfo != null) {
				// appVersion stays empty if the package lookup fails.
				appVersion = pInfo.versionName;
			}
		}
		catch (PackageManager.NameNotFoundException e) {}
		// Delay 0 and period 120000 ms mean the first refresh runs immediately, then every two
		// minutes on the timer thread.
		this.timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				refreshSales();
			}
		}, 0, 120000);
		messageHub = WebSocketClient.getInstance(context);
		messageHub.addHandler("NOTIFICATION", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					JSONObject obj = (JSONObject)msg.obj;
					// Only the SYNC_SALES value triggers a refresh; the empty catch ignores a
					// message without a NOTIFICATION string.
					if (obj.getString("NOTIFICATION").equals("SYNC_SALES")) {
						refreshSales();
					}
				}
				catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Lazy singleton. The context given on the first call is kept and later contexts are ignored.
	 * The instance is rebuilt only after an authentication error nulls it.
	 */
	public static SalesManager getInstance(Context context) {
		if (instance == null) {
			instance = new SalesManager(context);
		}
		return instance;
	}
	
	private void notifyListeners() {
        for (SalesChangeListener listener : listeners) {
            // Each listener gets its own event with this manager as source.
            listener.onSalesChanged(new SalesChangedEvent(this));
        }
    }
	
	public void addListener(SalesChangeListener toAdd) {
		listeners.add(toAdd);
	}

	public String getLoginMode() {
		return loginMode;
	}

	public SaleItem getSale(int position){
		// Position indexes a list built in HashMap value order, not server order. Past the end it
		// returns null, and a negative position throws.
		ArrayList<SaleItem> salesList = new ArrayList<SaleItem>(salesById.values());
		if (position >= salesList.size()) {
			return null;
		}
		return salesList.get(position);
	}
	
	public void refreshSales() {
		SalesLoadTask task = new SalesLoadTask(this.context);
		task.execute();
	}

	public void resetSalesCounts() {
		ArrayList<SaleItem> salesList = new ArrayList<SaleItem>(salesById.values());
		Iterator<SaleItem> salesItr = salesList.iterator();
		while (salesItr.hasNext()) {
            SaleItem sale = salesItr.next();
			// Clears the success and failure counts of every sale without notifying listeners.
			sale.resetCounts();
		}
	}
	
	public List<SaleItem> getSales(){
		// Returns a new list on each call, holding the same SaleItem objects.
		return new ArrayList<SaleItem>(salesById.values());
	}

	private class SalesLoadTask extends AsyncTask<Void, Void, String> {
	    private Context context;

	    public SalesLoadTask(Context context){
	        this.context = context;
	    }

		@Override
		protected String doInBackground(Void... params) {
			String uri = SalesManager.this.context.getString(R.string.server_path) + "/api/loadSales";
			SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			String deviceId = prefs.getString("DEVICE_ID", null);
			String wsKey = prefs.getString("WS_KEY", null);
			
			try {
				URL url = new URL(uri);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.connect();

				JSONObject jsonParam = new JSONObject();
				JSONObject auth = new JSONObject();
				auth.put("USER", deviceId);
				auth.put("PASSWD", wsKey);
				jsonParam.put("AUTH", auth);
				jsonParam.put("VERSION", appVersion);

				OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
				wr.write(jsonParam.toString());
				wr.flush();
				wr.close();

				Boolean compressed = urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equalsIgnoreCase("gzip");
				String result = StreamUtils.readStream(urlConnection.getInputStream(), compressed);

                // Only a 200 reply returns the body. Otherwise the empty string fails to parse in
                // onPostExecute, and the catch ends the refresh with nothing changed.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		            return result;
		        }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return new String();
		}

		@Override
		protected void onPostExecute(String resultJson) {
			try {
				JSONObject data = new JSONObject(resultJson);
				JSONObject responseHeader = data.getJSONObject("RESPONSE");
				if (responseHeader.getString("STATUS").compareTo("SUCCESS") == 0
						&& responseHeader.getString("AUTH").compareTo("OK") == 0) {
						JSONObject resultData = data.getJSONObject("DATA");
						// The check ignores case, so "pin" or "PIN" selects PIN, and any other or
						// missing value selects QRCODE.
						String authMode = resultData.optString("AUTH", "QRCODE").toUpperCase();
						if (authMode.equals("PIN")) {
							loginMode = "PIN";
						}
						else {
							loginMode = "QRCODE";
						}

						String brand = "";
						SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
						String oldBrand = prefs.getString("BRAND", "");
						brand = resultData.optString("BRAND", "");
						// A changed BRAND is stored and SaleActivity is started in a fresh task.
						// The same brand, including both being empty, leaves the screen alone.
						if (!brand.equals(oldBrand)) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("BRAND", brand);
							editor.commit();

							Intent launchMain = new Intent(context, SaleActivity.class);
						    launchMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						    SalesManager.this.context.startActivity(launchMain);
						}

                        // Records which IDs the reply contained, for the removal pass below.
                        Map<String, Boolean> salesFound = new HashMap<String, Boolean>();
            			JSONArray salesArray = resultData.getJSONArray("SALES");
            			for (int i = 0; i < salesArray.length(); i++) {
            				JSONObject currentSale = salesArray.getJSONObject(i);
                            // getString throws on a missing NAME or ID. That ends the update in
                            // the catch after earlier entries were already merged, and listeners
                            // are not notified.
                            String name = currentSale.getString("NAME");
                            String id = currentSale.getString("ID");
                            String imagePath = currentSale.optString("IMAGEPATH");

                            SaleItem sale = salesById.get(id);
                            if (sale == null) {
                                sale = new SaleItem(name, imagePath, id);
                                salesById.put(id, sale);
                            }

                            // A changed path goes through setImagePath, which drops the cached
                            // bitmap; an unchanged path keeps it.
                            if (!sale.getImagePath().equals(imagePath)) {
                                sale.setImagePath(imagePath);
                            }
                            // optInt gives 0 for a missing target or count.
                            sale.setDayTarget(currentSale.optInt("DAYTARGET"));
                            sale.setTargetSalesDone(currentSale.optInt("TARGETSALESDONE"));
                            salesFound.put(id, true);
            			}

                        // Iterating a clone lets entries be removed from salesById without a
                        // ConcurrentModificationException. For example, stored A and B with a
                        // reply of B and C leaves B updated, C added and A removed.
                        HashMap<String, SaleItem> originalSales = (HashMap<String, SaleItem>)salesById.clone();
                        for (String key : originalSales.keySet()) {
                            if (salesFound.get(key) == null) {
                                salesById.remove(key);
                            }
                        }

            			notifyListeners();
				} else {
					if (responseHeader.getString("ERR_CODE") != null && responseHeader.getString("ERR_CODE").equals("AUTH_ERROR")) {
						SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("DEVICE_ID");
						editor.remove("WS_KEY");
						editor.commit();

						Intent launchAuth = new Intent(context, AuthenticationActivity.class);
					    launchAuth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    SalesManager.this.context.startActivity(launchAuth);

					    // Stops the periodic refresh and drops the singleton, so the next
					    // getInstance builds a fresh manager with a new timer.
					    SalesManager.this.timer.cancel();
					    SalesManager.this.timer = null;
					    SalesManager.instance = null;
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
