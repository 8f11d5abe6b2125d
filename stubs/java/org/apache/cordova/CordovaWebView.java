/*
 * Stand-in for Cordova 2.x (org.apache.cordova.CordovaWebView), which no registry serves: the web
 * view of the page, with the plugin bridge. Every statement sent to the page is kept in
 * sentJavascript, in the order sent.
 */
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;
import org.apache.cordova.api.PluginResult;

public class CordovaWebView extends WebView {
	public final PluginManager pluginManager;
	public final List<String> sentJavascript = Collections.synchronizedList(new ArrayList<String>());
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public CordovaWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		pluginManager = new PluginManager(this, (CordovaInterface) context);
	}

	/**
	 * Hands the result to the page's callback for callbackId.
	 */
	public void sendPluginResult(PluginResult result, String callbackId) {
		sendJavascript("cordova.callback('" + callbackId + "','" + result.getStatus() + "'," + result.getMessage() + ");");
	}

	/**
	 * Runs statement in the page; callable from any thread.
	 */
	public void sendJavascript(final String statement) {
		sentJavascript.add(statement);
		uiHandler.post(new Runnable() {
			public void run() {
				// Each statement runs here as a javascript: URL; Cordova queues it in its bridge.
				loadUrl("javascript:" + statement);
			}
		});
	}
}
