/*
 * Stand-in for Cordova 2.x (org.apache.cordova.api.CordovaPlugin), which no registry serves: the
 * base of a plugin; PluginManager sets cordova and webView before the first execute.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
	public CordovaInterface cordova;
	public CordovaWebView webView;

	/**
	 * Returns whether the action is known; its results go through callbackContext or webView.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}
}
