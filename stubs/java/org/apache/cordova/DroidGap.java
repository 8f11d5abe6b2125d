/*
 * Stand-in for Cordova 2.x (org.apache.cordova.DroidGap), which no registry serves: the activity
 * that shows the page in a CordovaWebView and hosts its plugins.
 */
package org.apache.cordova;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {
	public CordovaWebView appView;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * Makes the web view on first use, inside a layout set as the content view, then loads url.
	 */
	public void loadUrl(String url) {
		if (appView == null) {
			appView = new CordovaWebView(this);
			LinearLayout root = new LinearLayout(this);
			root.addView(appView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			setContentView(root);
		}
		appView.loadUrl(url);
	}

	public void sendJavascript(String statement) {
		appView.sendJavascript(statement);
	}

	public Activity getActivity() {
		return this;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}
}
