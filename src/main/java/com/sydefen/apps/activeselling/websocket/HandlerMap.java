/*
 * Holds a map from string keys to lists of Android Handler objects, created empty with each
 * instance.
 */
package com.sydefen.apps.activeselling.websocket;

import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedList;

public class HandlerMap {

	private volatile HashMap<String, LinkedList<Handler>>handlers;
	
	public HandlerMap() {
		handlers = new HashMap<String, LinkedList<Handler>>();
	}
	
	
}
