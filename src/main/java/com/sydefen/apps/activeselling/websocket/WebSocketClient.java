/*
 * Keeps one WebSocket connection alive from a background thread and routes incoming messages to
 * Android Handlers by message type. The constructor registers NetworkReceiver for connectivity
 * changes and starts run(). run() calls connect() whenever the network is up and neither the
 * connected nor the connecting flag is set. OkHttp's callbacks set those flags: onOpen stores the
 * socket and sends the login, and onMessage passes each text frame to dispatch. Handlers
 * registered through addHandler get the parsed MESSAGE_DATA object as Message.obj.
 */
package com.sydefen.apps.activeselling.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sydefen.apps.activeselling.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketClient extends WebSocketListener implements Runnable {

	private static WebSocketClient instance                            = null;

	private BroadcastReceiver receiver;
	
	private volatile HashMap<String,LinkedList<Handler>> handlers        = new HashMap<String,LinkedList<Handler>>();

	private WebSocket socket;
	
	private LinkedList<JSONObject> messageQueue;
	
	private HandlerMap handlerMap;
	
	private Context context;
	private Thread thread;
	private volatile boolean connected                                   = false;
	private volatile boolean connecting                                  = false;
	private boolean stopped                                              = false;
	
	/**
	 * Stays false until NetworkReceiver first reports a connected network, so run() waits in
	 * 10-second steps until then.
	 */
	private boolean networkAvailable                                     = false;

	private WebSocketClient(Context context) {
		super();
		this.context = context;

		receiver = new NetworkReceiver();
		this.context.registerReceiver(receiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		messageQueue = new LinkedList<JSONObject>();
		handlerMap = new HandlerMap();
		thread = new Thread(this);
		thread.start();
	}
	
	private void connect() {
		// Set first so run() starts no second attempt; onOpen, onFailure or onClosing clear it again, and
		// run() does when connect() throws.
		connecting = true;
		OkHttpClient client = new OkHttpClient();
		// The server URL comes from the api_wsocket_path string resource.
		String path = context.getString(R.string.api_wsocket_path);
		Request.Builder builder = new Request.Builder().url(path);
		Request request = builder.build();
		client.newWebSocket(request, this);
		// Shutting down the executor stops it from accepting new tasks; work already submitted to
		// it still runs.
		client.dispatcher().executorService().shutdown();
	}

	public static WebSocketClient getInstance(Context context) {
		// The first call builds the only client, which registers the receiver and starts the
		// thread. Later calls return that client and ignore their context.
		if (instance == null) {
			synchronized (WebSocketClient.class) {
				if (instance == null) {
					instance = new WebSocketClient(context);
				}
			}
		}
		return instance;
	}
	
	private void login() {
		SharedPreferences sp     = context
				.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		// Missing preferences give null for the device id and the key.
		String deviceId = sp.getString("DEVICE_ID", null);
		String password = sp.getString("WS_KEY", null);

		//Build login message
		JSONObject login = new JSONObject();
		// The message sent has the shape
		// {"ACTION":"LOGIN_DEVICE","LISTNERS":[...],"AUTH":{"USER":...,"PASSWD":...}}, and any
		// exception while building or sending it is swallowed.
		JSONObject auth  = new JSONObject();
		
		try {
			auth.put("USER", deviceId);
			auth.put("PASSWD", password);
			
			JSONArray listeners = new JSONArray();
			listeners.put("SALES_COUNTER_CHANGED");
			listeners.put("SALES_ARTICLE_CHANGED");
			
			login.put("ACTION", "LOGIN_DEVICE");
			login.put("LISTNERS", listeners);
			login.put("AUTH", auth);
			
			// send() writes through socket, so login must run only after onOpen has stored it.
			send(login.toString());
			
		}catch (Exception e) {
		}
	
	}
	private void pause(long millis){
		try {
			// An interrupt just ends the wait early; the loop goes on.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onOpen(WebSocket webSocket, Response response) {
		connecting = false;
		connected = true;
		socket = webSocket;
		login();
		
	}

	@Override
	public void onMessage(WebSocket webSocket, String text) {
		Log.d("WEBSOCKET", text);
		dispatch(text);
	}

	@Override
	public void onFailure(WebSocket webSocket, Throwable t, Response response) {
		// Clearing both flags lets run() start a new connect() on its next pass.
		connected = false;
		connecting = false;
	}
	
	@Override
	protected void finalize() {
		context.unregisterReceiver(receiver);
	}

	@Override
	public void onClosing(WebSocket webSocket, int code, String reason) {
		// Answers the server's close with code 1000 and clears the flags, so run() reconnects.
		webSocket.close(1000, null);
		connected = false;
		connecting = false;
	}
	
	public void dispatch(String data){
		try {
			JSONObject obj = new JSONObject(data);
			String type = obj.getString("MESSAGE_TYPE");
			// MESSAGE_DATA is read as a string and parsed a second time as its own JSON object.
			String content = obj.getString("MESSAGE_DATA");
			JSONObject jObj = new JSONObject(content);
			// Locked like addHandler, so a registration cannot change the list while it is walked.
			synchronized (this) {
				LinkedList<Handler> list = handlers.get(type);
				// For a type with no registered handler, list is null; the resulting
				// NullPointerException is caught below and the message is dropped.
				for(Handler h : list){
					Message msg = h.obtainMessage();
					// Each handler gets its own Message, all carrying the same parsed object.
					msg.obj = jObj;
					h.sendMessage(msg);
				}
			}
			
		} catch (Exception e) {

		}
	}


	public void addHandler(String type, Handler handler) {
		synchronized (this) {
			LinkedList<Handler> list = handlers.get(type);
			// The first registration of a type creates its list; later ones append, so handlers
			// run in registration order and a handler added twice is called twice.
			if(list == null){
				list = new LinkedList<Handler>();
				handlers.put(type, list);
			}
			
			list.add(handler);
		}
		

	}
	
	public void send(String message){
		// Before onOpen has run, socket is still null.
		socket.send(message);
	}

	@Override
	public void run() {
		while(!stopped){
			if(networkAvailable){
				// Only one attempt is in flight at a time: connecting stays set until a callback
				// or the catch below clears it.
				if(!connected && !connecting){
					try {
						connect();
					} catch (Exception e) {
						// A connect() that throws leaves no callback to clear connecting, so it is
						// cleared here and the retry waits 10 seconds.
						connecting = false;
						pause(10000);
						continue;
					}
				}
				// Drain the pending message queue
				synchronized(this){
					if(!messageQueue.isEmpty()){
						JSONObject data = messageQueue.pop();
						while(data != null){
							if(!messageQueue.isEmpty()){
								data = messageQueue.pop();
							}else{
								data = null;
							}
						}
					}
				}
				// With the network up, each pass waits 1 second, so a lost connection is retried
				// about a second after its flags clear.
				pause(1000);
			}else{
				pause(10000);
			}	
		}
		
	}

	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A missing active network counts as disconnected.
			if (netInfo != null && netInfo.isConnected()) {
				networkAvailable = true;
			} else {
				networkAvailable = false;
				if(socket != null){
					// Code 1001 is sent when connectivity is lost.
					socket.close(1001, "");
				}
			}

		}

	}

}
