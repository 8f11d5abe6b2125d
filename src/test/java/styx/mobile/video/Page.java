package styx.mobile.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the web page's part: starts the app as its launcher does, calls the plugins through the
 * Cordova bridge and waits for what they send back to the page.
 */
public final class Page {
	private static final long TIMEOUT_MS = 20000;

	public final ActivityController<StyxMobileAppMain> controller;
	public final StyxMobileAppMain app;

	Page(ActivityController<StyxMobileAppMain> controller) {
		this.controller = controller;
		this.app = controller.get();
	}

	public static Page start() {
		return new Page(Robolectric.buildActivity(StyxMobileAppMain.class).setup());
	}

	public void exec(String service, String action, String callbackId, String args) {
		app.appView.pluginManager.exec(service, action, callbackId, args);
	}

	/**
	 * Runs the work that the app posted to the UI thread.
	 */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The statements sent to the page so far.
	 */
	public List<String> sent() {
		synchronized (app.appView.sentJavascript) {
			return new ArrayList<String>(app.appView.sentJavascript);
		}
	}

	/**
	 * Waits for the first statement that starts with prefix.
	 */
	public String await(String prefix) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			idle();
			for (String statement : sent()) {
				if (statement.startsWith(prefix)) {
					return statement;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("nothing starting with " + prefix + " was sent; sent: " + sent());
		return null;
	}

	/**
	 * Waits for the first result sent to callbackId.
	 */
	public String awaitResult(String callbackId) {
		return await("cordova.callback('" + callbackId + "',");
	}

	public static String result(String callbackId, String status, String messageJson) {
		return "cordova.callback('" + callbackId + "','" + status + "'," + messageJson + ");";
	}
}
