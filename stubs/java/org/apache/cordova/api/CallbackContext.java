/*
 * Stand-in for Cordova 2.x (org.apache.cordova.api.CallbackContext), which no registry serves:
 * each call sends one result for its callback id through the web view.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class CallbackContext {
	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void success(String message) {
		// Sends on every call; Cordova drops results after the first.
		webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, message), callbackId);
	}

	public void success(JSONObject message) {
		webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, message), callbackId);
	}

	public void error(String message) {
		webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message), callbackId);
	}
}
