/*
 * Dialog fragment that lets a staff member log in by picking their name and entering a PIN. Once
 * its view exists it starts a background POST that fetches the device's staff, then fills the list
 * on the main thread. Tapping a row, or a reply with exactly one staff member, opens a PIN prompt.
 * Confirming the PIN starts SaleActivity with a comma-joined login code and removes this fragment.
 * An authentication error from the server clears the stored device credentials and restarts at
 * AuthenticationActivity.
 */
package com.sydefen.apps.activeselling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.sydefen.apps.activeselling.util.MapAdapter;
import com.sydefen.apps.activeselling.util.StreamUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own item-click listener for the staff list, which onViewCreated wires up.
 */
public class PinLoginFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * These views are bound in onViewCreated before the search task starts, and the task's
     * onPostExecute relies on that when it hides loadingBar and sets the adapter.
     */
    private EditText staffNameInput;
    private ListView staffList;
    private ProgressBar loadingBar;

    /**
     * Factory that attaches an empty arguments Bundle; the fragment reads no arguments.
     */
    public static PinLoginFragment newInstance() {
        PinLoginFragment fragment = new PinLoginFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prompts for the PIN of the given staff member and, on confirm, hands off to SaleActivity.
     * Both a row tap and the single-staff case of the search result call it.
     */
    private void showPinDialog(final String staffId, final String staffName) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        View dialogView = layoutInflaterAndroid.inflate(R.layout.alert_dialog_edittext, null);
        final EditText pinInput = (EditText) dialogView.findViewById(R.id.setPIN);
        pinInput.setTextColor(Color.parseColor("#000000"));
        pinInput.selectAll();

        new AlertDialog.Builder(getContext())
        .setTitle(staffName + ": " + getString(R.string.insert_pin_title))
        .setView(dialogView)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {

                // The PIN is trimmed but not checked here, so an empty PIN still produces a login
                // code.
                String pin = pinInput.getText().toString().trim();
                // The login code is name, ID and PIN joined by commas. For example, name "A B", ID
                // "17" and PIN "1234" give "A B,17,1234".
                String loginCode = staffName + "," + staffId + "," + pin;
                Intent launchSale = new Intent(getContext(), SaleActivity.class);
                launchSale.putExtra("BARCODE_RESULT", loginCode);
                startActivity(launchSale);
                // Removes this fragment through the hosting activity's fragment manager after the
                // sale screen is started. getActivity() must still be attached when the button is
                // pressed.
                getActivity().getSupportFragmentManager().beginTransaction().remove(PinLoginFragment.this).commit();
            }
        })
        .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            // Cancel only closes the PIN dialog, and the staff list stays open for another choice.
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireDialog throws if the fragment has no dialog, so this fragment must be displayed
        // with show() rather than embedded.
        requireDialog().setTitle("Login");

        staffList = (ListView)view.findViewById(R.id.lvUserLogin);
        loadingBar = (ProgressBar)view.findViewById(R.id.pbLoadingStaff);
        staffNameInput = (EditText) view.findViewById(R.id.staffNameInput);
		staffList.setOnItemClickListener(this);
        // Starts the staff lookup with an empty search term right after the views are bound, so
        // the task's onPostExecute can use them.
        StaffSearchTask task = new StaffSearchTask(getContext(), "");
        task.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_login, parent, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up/home item is consumed without any action, so the default handling does not run.
        if (id == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
    public void onItemClick(AdapterView<?> parentAdapter, View rowView, int position, long id) {
		// The display name comes from the adapter's item at the position and the staff ID from the
		// row view's tag. Both casts rely on MapAdapter supplying Strings there.
		String staffName = (String) staffList.getAdapter().getItem(position);
		showPinDialog((String) rowView.getTag(), staffName);
	}

    /**
     * Posts the search term with the stored device credentials and turns the JSON reply into the
     * staff list or an error reaction.
     */
    private class StaffSearchTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private String searchTerm;

        public StaffSearchTask(Context context, String searchTerm){
            this.context = context;
            this.searchTerm = searchTerm;
        }

        @Override
        protected String doInBackground(Void... params) {
            String uri = context.getString(R.string.server_path) + "/api/searchStaffByDevice";
            SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            // Either credential is null when it is absent from the config preferences.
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
                // A connect or read that takes longer than 10 seconds times out, which sends the
                // task to the catch and so to the failure toast.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();

                JSONObject jsonParam = new JSONObject();
                JSONObject auth = new JSONObject();
                auth.put("USER", deviceId);
                auth.put("PASSWD", wsKey);
                jsonParam.put("AUTH", auth);
                jsonParam.put("STAFFSEARCH", searchTerm);

                OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(jsonParam.toString());
                wr.flush();
                wr.close();

                Boolean compressed = urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().
                    equalsIgnoreCase("gzip");

                String result = StreamUtils.readStream(urlConnection.getInputStream(), compressed);

                // The body is returned only on HTTP 200; any other status, or any exception, falls
                // through to the empty string.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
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
                // An empty string from doInBackground fails to parse here and ends in the catch,
                // which reports the failed search.
                JSONObject data = new JSONObject(resultJson);
                // getString and getJSONObject throw on missing keys, so a reply lacking RESPONSE,
                // STATUS or AUTH ends in the catch.
                JSONObject responseHeader = data.getJSONObject("RESPONSE");
                // Success needs STATUS to be exactly SUCCESS and AUTH exactly OK; compareTo
                // returning 0 means the strings are equal.
                if (responseHeader.getString("STATUS").compareTo("SUCCESS") == 0
                        && responseHeader.getString("AUTH").compareTo("OK") == 0) {
                        loadingBar.setVisibility(View.GONE);
                        // Insertion-ordered and keyed by staff ID, so the list shows staff in the
                        // server's order. A repeated ID keeps its first position but takes the
                        // later name.
                        LinkedHashMap<String, String> listData = new LinkedHashMap<String, String>();
                        JSONObject resultData = data.getJSONObject("DATA");
                        JSONArray staffArray = resultData.getJSONArray("STAFFS");
                        // With no staff the list stays empty, and the alert's only button removes
                        // this fragment.
                        if (staffArray.length() == 0) {
                            new AlertDialog.Builder(getContext())
                            .setTitle("Keine Mitarbeiter gefunden")
                            .setMessage("Bitte legen Sie in Ihrem StationGuide mindestens einen Mitarbeiter an um mit dem \"Aktiven Verkaufen\" starten zu können")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(PinLoginFragment.this).commit();
                                }
                            })
                            .show();
                        }
                        else {
                            for (int i = 0; i < staffArray.length(); i++) {
                                JSONObject staff = staffArray.getJSONObject(i);
                                // Missing fields read as empty strings through optString. For
                                // example, FIRSTNAME "A" and no LASTNAME give "A ".
                                listData.put(staff.optString("ID"), staff.optString("FIRSTNAME") + " " + staff.optString("LASTNAME"));
                                // With exactly one staff member the PIN prompt opens at once,
                                // without a tap, and the list is still filled afterwards.
                                if (staffArray.length() == 1) {
                                    showPinDialog(staff.optString("ID"), staff.optString("FIRSTNAME") + " " + staff.optString("LASTNAME"));
                                }
                            }
                            MapAdapter mapAdapter = new MapAdapter(listData, getContext());
                            staffList.setAdapter(mapAdapter);
                        }
                } else {
                    // getString throws if ERR_CODE is absent, which also reaches the catch and its
                    // message.
                    if (responseHeader.getString("ERR_CODE") != null && responseHeader.getString("ERR_CODE").equals("AUTH_ERROR")) {

                        // Clearing both keys makes SplashActivity route to authentication on the
                        // next start.
                        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("DEVICE_ID");
                        editor.remove("WS_KEY");
                        editor.commit();

                        Intent launchAuth = new Intent(context, AuthenticationActivity.class);
                        // NEW_TASK with CLEAR_TASK starts authentication in a fresh task and
                        // finishes the activities already in it.
                        launchAuth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(launchAuth);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A failed search (no connection, timeout, error status) ends the wait with a message.
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(context, "Verbindung fehlgeschlagen", Toast.LENGTH_LONG).show();
            }
        }
    }
}
