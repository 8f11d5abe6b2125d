package styx.mobile.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the web page's part: starts the app as its launcher does, calls the plugins through the
 * Cordova bridge and waits for what they send back to the page.
 */
public final class Page {
	/**
	 * Every wait gives up after 20 seconds, because streams and logins run on threads of their
	 * own.
	 */
	private static final long TIMEOUT_MS = 20000;

	public final ActivityController<StyxMobileAppMain> controller;
	public final StyxMobileAppMain app;
	private int snapshots;

	Page(ActivityController<StyxMobileAppMain> controller) {
		this.controller = controller;
		this.app = controller.get();
	}

	public static Page start() {
		// setup() runs create, start, postCreate, resume and visible, the same steps as a launch.
		return new Page(Robolectric.buildActivity(StyxMobileAppMain.class).setup());
	}

	public void exec(String service, String action, String callbackId, String args) {
		app.appView.pluginManager.exec(service, action, callbackId, args);
	}

	/**
	 * Calls a DVRPlugin action and waits for its first result.
	 */
	public String call(String action, String callbackId, String args) {
		exec("DVRPlugin", action, callbackId, args);
		return awaitResult(callbackId);
	}

	/**
	 * Starts a camera of a device in a frame ("x=..&y=..&width=..&height=..") and waits for the answer.
	 */
	public String startVideo(String viewId, String device, int camera, String frame, boolean restart, String tapScript) {
		// Arguments in order are device, camera, frame, restart and tap script; e.g.
		// "x=0&y=0&width=160&height=120" is sent as
		// "x=0&y=0&width=160&height=120&hidden=false&fullscreenVideo=false".
		return call("startVideo", viewId, "[" + device + "," + camera(camera) + ",\"" + frame
				+ "&hidden=false&fullscreenVideo=false\"," + restart + ",\"" + tapScript + "\"]");
	}

	/**
	 * Asks for camera snapshots until one has a picture, and answers its base64 JPEG.
	 */
	public String snapshot() {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			// Each round needs a fresh callback id, since awaitResult answers the first statement
			// sent for an id and an old answer would match again.
			String callbackId = "snapshot" + snapshots++;
			String answer = call("doCameraSnapshoot", callbackId, "[]");
			String ok = "cordova.callback('" + callbackId + "','OK',\"";
			// The closing "); is 3 characters, so an answer longer than the prefix plus 3 carries
			// a non-empty picture.
			if (answer.startsWith(ok) && answer.length() > ok.length() + 3) {
				// runs what the stream posted before this frame, such as the start of play
				idle();
				// Drops the prefix and the closing "); to leave only the base64.
				return answer.substring(ok.length(), answer.length() - 3);
			}
			if (System.currentTimeMillis() > deadline) {
				// fail throws, which ends the loop.
				fail(answer);
			}
			idle();
		}
	}

	/**
	 * With two camera views open, updateLayout moves the second (viewId) to a new frame, and
	 * hideNativeViews then hides both.
	 */
	public void assertUpdateLayoutMovesTheSecondViewAndHideNativeViewsHidesBoth(String viewId) {
		assertEquals(result("layout", "OK", "\"Layout updated\""), call("updateLayout", "layout",
				"[{\"" + viewId + "\":{\"x\":40,\"y\":50,\"width\":200,\"height\":150,\"hidden\":\"false\"}}]"));
		assertFrame(cameraLayout().getChildAt(1), 40, 50, 200, 150);

		assertEquals(result("hide", "OK", "\"Native views were hidden\""), call("hideNativeViews", "hide", "[]"));
		assertEquals(View.GONE, cameraLayout().getChildAt(0).getVisibility());
		assertEquals(View.GONE, cameraLayout().getChildAt(1).getVisibility());
	}

	/**
	 * The layout that holds the native camera views, below the web view.
	 */
	public ViewGroup cameraLayout() {
		return (ViewGroup) ((ViewGroup) app.appView.getParent()).getChildAt(0);
	}

	/**
	 * Waits until the camera layout holds count views.
	 */
	public void awaitCameraViews(int count) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		// Sleeps 20 ms between checks so that other threads get time to post their views.
		while (cameraLayout().getChildCount() != count && System.currentTimeMillis() < deadline) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertEquals(count, cameraLayout().getChildCount());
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
		// Other threads add to sentJavascript; copying it under its lock lets callers iterate over
		// the copy without holding the lock.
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
			// Posted UI work runs on every round, because many answers are sent from there.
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
		// Never reached, because fail throws; the return is only there for the compiler.
		return null;
	}

	/**
	 * Waits for the first result sent to callbackId.
	 */
	public String awaitResult(String callbackId) {
		return await("cordova.callback('" + callbackId + "',");
	}

	public static String result(String callbackId, String status, String messageJson) {
		// E.g. result("x", "OK", "\"done\"") gives cordova.callback('x','OK',"done");
		return "cordova.callback('" + callbackId + "','" + status + "'," + messageJson + ");";
	}

	public static String camera(int number) {
		return "{\"id\":\"cam" + number + "\",\"cameraNumber\":" + number + ",\"title\":\"Camera " + number + "\"}";
	}

	/**
	 * The message of an OK result that carries an object.
	 */
	public static JSONObject okObject(String statement) {
		int start = statement.indexOf("','OK',");
		assertTrue(statement, start > 0);
		try {
			// start + 7 skips the 7 characters of "','OK',", and length - 2 drops the closing
			// ");".
			return new JSONObject(statement.substring(start + 7, statement.length() - 2));
		} catch (Exception e) {
			throw new AssertionError(statement, e);
		}
	}

	/**
	 * doCameraFirstFrame's answer for cameras 0 and 1: a thumbnail of the given size for each.
	 */
	public static void assertThumbnails(JSONObject thumbnails, int width, int height) throws Exception {
		assertEquals(2, thumbnails.length());
		// Keys are the camera numbers written as strings.
		for (String key : new String[] { "0", "1" }) {
			Bitmap thumbnail = decode(thumbnails.getString(key));
			assertEquals(width, thumbnail.getWidth());
			assertEquals(height, thumbnail.getHeight());
		}
	}

	public static void assertFrame(View view, int x, int y, int width, int height) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		// All four values are compared as one string, so a failure shows every number at once.
		assertEquals(x + "," + y + " " + width + "x" + height, params.x + "," + params.y + " " + params.width + "x" + params.height);
	}

	public static Bitmap decode(String base64) {
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertTrue("not a picture", picture != null);
		return picture;
	}

	/**
	 * Compares an RGB colour with a pixel of a JPEG, which may be a little off.
	 */
	public static boolean isColour(int expected, int pixel) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each may
		// be off by up to 23, e.g. 0xd03030 matches 0xc83a28.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((expected >> shift) & 0xff) - ((pixel >> shift) & 0xff)) >= 24) {
				return false;
			}
		}
		return true;
	}
}
