/*
 * Runs the TVR30 actions of DVRPlugin end to end against a Tvr30Device that listens on port 80
 * with four channels. The device is started in the constructor and stopped after each test, once
 * all videos have been stopped. Each test builds a fresh app with Page and sends device and camera
 * JSON descriptions. It then checks the results sent to the page, the native views in the camera
 * layout, and snapshots decoded from the running stream. Some tests stop and restart the device
 * mid-test to cause login failures and ended streams, and playerStreams looks for live DVRPlayer
 * threads to tell whether a stream still runs.
 */
package styx.mobile.video.TVR30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static styx.mobile.video.Page.assertFrame;
import static styx.mobile.video.Page.assertThumbnails;
import static styx.mobile.video.Page.camera;
import static styx.mobile.video.Page.decode;
import static styx.mobile.video.Page.okObject;

import android.graphics.Bitmap;

import dvr.Tvr30Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import styx.mobile.video.Page;

/**
 * The TVR30 family's jobs through DVRPlugin, DVRPlugin30 and DVRPlayer against the TVR30 device
 * stand-in (4 channels; channel 0 red, 1 green, 2 blue) and the decoder library's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DVRPlugin30Test {
	/**
	 * DEVICE's credentials match those the Tvr30Device is built with. WRONG_PASSWORD uses a
	 * different host string, so the login-again request and any player for it are kept apart from
	 * DEVICE's.
	 */
	private static final String DEVICE = device("http://127.0.0.1", "viewer");
	private static final String WRONG_PASSWORD = device("http://localhost", "wrong");
	/**
	 * The colour expected for channel 2, compared by isColour with a tolerance of 24 per colour
	 * channel.
	 */
	private static final int BLUE = 0x3050d0;

	private final Page page = Page.start();
	/**
	 * Port, username and password must agree with what device() writes into each description.
	 */
	private final Tvr30Device tvr30 = new Tvr30Device(80, "operator", "viewer", 4);

	public DVRPlugin30Test() throws Exception {
		tvr30.start();
	}

	@After
	public void stopAllVideos() throws Exception {
		// Ends all players before the device goes down, so no DVRPlayer thread from this test is
		// left for playerStreams in a later one.
		page.call("stopAllVideos", "stopAll", "[]");
		tvr30.stop();
	}

	@Test
	public void commandsThatTheDeviceRefusesOrCannotTakeAnswerErrors() throws Exception {
		startVideo("v0", DEVICE, 0, false, "");
		// A brightness of 150 is refused by the device, which the plugin reports as a failed
		// update.
		page.exec("DVRPlugin", "setCameraOptions", "set",
				"[" + DEVICE + "," + camera(0) + ",{\"brightness\":\"150\",\"contrast\":\"30\",\"saturation\":\"80\",\"hue\":\"20\"}]");
		page.await(Page.result("set", "ERROR", "\"Update settings command failed\""));

		// With the device stopped, the PTZ command cannot reach it and the plugin answers the PTZ
		// error.
		tvr30.stop();
		page.exec("DVRPlugin", "doPtzControl", "move", "[" + DEVICE + "," + camera(0) + ",\"move=left\"]");
		page.await(Page.result("move", "ERROR", "\"PTZ command failed\""));
	}

	@Test
	public void doCameraFirstFrameAnswersAThumbnailOfEachCamera() throws Exception {
		// TVR30 thumbnails come back at 40x30, one for each requested camera.
		assertThumbnails(okObject(page.call("doCameraFirstFrame", "first", "[" + DEVICE + ",[" + camera(0) + "," + camera(1) + "]]")), 40, 30);
	}

	@Test
	public void doCameraFirstFrameLeavesTheLiveViewsOfEveryHostPlaying() throws Exception {
		startVideo("v0", DEVICE, 0, true, "");
		page.snapshot();
		assertThumbnails(okObject(page.call("doCameraFirstFrame", "other", "[" + device("http://localhost", "viewer") + ",[" + camera(0) + "," + camera(1) + "]]")), 40, 30);
		// the host's running player can't take thumbnails, which answers none
		assertEquals(0, okObject(page.call("doCameraFirstFrame", "same", "[" + DEVICE + ",[" + camera(0) + "," + camera(1) + "]]")).length());
		// After both thumbnail calls, camera 0's view is still there and its stream still shows
		// red.
		page.awaitCameraViews(1);
		assertTrue(Page.isColour(0xd03030, decode(page.snapshot()).getPixel(160, 120)));
	}

	@Test
	public void aPlayerWhoseLoginFailedStartsLaterAndOneWhoseStreamEndedIsRefused() throws Exception {
		tvr30.stop();
		// The device is down, so the login fails and the page is asked to log in again for that
		// host.
		startVideo("v0", DEVICE, 0, true, "");
		page.await("handleLoginTimeout(\"http://127.0.0.1\")");
		tvr30.start();
		// Once the device is back, a new start on the same host plays, which the snapshot waits
		// for.
		startVideo("v1", DEVICE, 1, true, "");
		page.snapshot();

		tvr30.stop();
		// Waits until the player's thread has seen the stream end after the device stopped.
		while (playerStreams()) {
			Thread.sleep(20);
		}
		tvr30.start();
		// Clears the sent scripts so the next await cannot match the handleLoginTimeout from
		// earlier in this test.
		synchronized (page.app.appView.sentJavascript) {
			page.app.appView.sentJavascript.clear();
		}
		startVideo("v2", DEVICE, 2, true, "");
		// A start on the host whose stream ended is refused with a login-again request instead of
		// playing.
		page.await("handleLoginTimeout(\"http://127.0.0.1\")");
	}

	@Test
	public void doPtzControlSendsTheCommandToTheDevice() {
		startVideo("v0", DEVICE, 0, false, "");
		page.exec("DVRPlugin", "doPtzControl", "move", "[" + DEVICE + "," + camera(0) + ",\"move=left\"]");
		// The command answers twice on the same callback, first "sent" and then "executed"; await
		// returns only the first, so the second is looked up in the sent list.
		page.await(Page.result("move", "OK", "\"PTZ command was successfully sent\""));
		assertTrue(page.sent().contains(Page.result("move", "OK", "\"PTZ command has been executed!\"")));

		String unknown = page.call("doPtzControl", "unknown", "[" + DEVICE + "," + camera(0) + ",\"spin=1\"]");
		// Only the fixed start of the message up to its line break is checked; the rest is not
		// compared.
		assertTrue(unknown, unknown.startsWith("cordova.callback('unknown','ERROR',\"Unrecognized PTZ command requested.\\n"));
	}

	@Test
	public void getDVRInformationListsTheDevicesCameras() throws Exception {
		JSONObject info = okObject(page.call("getDVRInformation", "info", "[" + DEVICE + "]"));
		assertEquals(4, info.getInt("maxChannels"));
		assertEquals("[\"Camera 1\",\"Camera 2\",\"Camera 3\",\"Camera 4\"]", info.getJSONArray("cameraTitles").toString());
		assertEquals("TVR30", info.getString("deviceType"));
		assertEquals("[\"1\",\"1\",\"1\",\"1\"]", info.getJSONArray("supportsPTZ").toString());
	}

	@Test
	public void setCameraOptionsSendsTheSettingsToTheDevice() {
		startVideo("v0", DEVICE, 0, false, "");
		page.exec("DVRPlugin", "setCameraOptions", "set",
				"[" + DEVICE + "," + camera(0) + ",{\"brightness\":\"57\",\"contrast\":\"30\",\"saturation\":\"80\",\"hue\":\"20\"}]");
		page.await(Page.result("set", "OK", "\"Update settings command was successfully sent\""));
		// Like PTZ, the settings call answers "sent" first and then a second OK.
		assertTrue(page.sent().contains(Page.result("set", "OK", "\"setCameraOptions OK\"")));
		// The values read back are not the ones just set; the test pins what the device reports.
		assertEquals(Page.result("get", "OK", "{\"brightness\":60,\"contrast\":70,\"saturation\":60,\"hue\":60}"),
				page.call("getCameraOptions", "get", "[" + DEVICE + "," + camera(0) + "]"));
	}

	@Test
	public void startVideoShowsEachCameraWithItsFrames() throws Exception {
		// The tap script is what the page receives when that camera's view is tapped.
		JSONObject first = okObject(startVideo("v0", DEVICE, 0, false, "tapped(0)"));
		assertEquals("v0", first.getString("viewId"));
		assertEquals("cam0", first.getString("cameraId"));
		JSONObject second = okObject(startVideo("v2", DEVICE, 2, true, "tapped(2)"));
		assertEquals("v2", second.getString("viewId"));
		assertEquals("cam2", second.getString("cameraId"));

		assertEquals(2, page.cameraLayout().getChildCount());
		assertFrame(page.cameraLayout().getChildAt(0), 0, 0, 160, 120);
		assertFrame(page.cameraLayout().getChildAt(1), 0, 130, 160, 120);
		Bitmap snapshot = decode(page.snapshot());
		// The snapshot is 320x240 whatever the view's 160x120 frame, and either running camera may
		// supply it, so red or blue is accepted.
		assertEquals(320, snapshot.getWidth());
		assertEquals(240, snapshot.getHeight());
		int pixel = snapshot.getPixel(160, 120);
		assertTrue(Integer.toHexString(pixel), Page.isColour(0xd03030, pixel) || Page.isColour(BLUE, pixel));

		// The second view is camera 2's, so its tap script must arrive.
		page.cameraLayout().getChildAt(1).performClick();
		assertEquals("tapped(2)", page.await("tapped("));
	}

	@Test
	public void stopVideoStopsOneCameraThenThePlayer() throws Exception {
		startVideo("v0", DEVICE, 0, false, "");
		startVideo("v2", DEVICE, 2, true, "");
		page.snapshot();

		assertEquals(Page.result("stop0", "OK", "\"Camera stopped successfully\""), page.call("stopVideo", "stop0", "[" + DEVICE + "," + camera(0) + "]"));
		page.idle();
		assertEquals(1, page.cameraLayout().getChildCount());
		// With camera 0 stopped, the player keeps streaming camera 2, so the snapshot is blue and
		// a DVRPlayer thread is still alive.
		assertTrue(Page.isColour(BLUE, decode(page.snapshot()).getPixel(160, 120)));
		assertTrue("the stream ended", playerStreams());

		assertEquals(Page.result("stop2", "OK", "\"Camera stopped successfully\""), page.call("stopVideo", "stop2", "[" + DEVICE + "," + camera(2) + "]"));
		page.idle();
		assertEquals(0, page.cameraLayout().getChildCount());
		// Stopping the last camera of the player also ends its thread.
		assertTrue("the stream still runs", !playerStreams());

		startVideo("v1", DEVICE, 1, false, "");
		startVideo("v3", DEVICE, 3, false, "");
		assertEquals(Page.result("stopAll", "OK", "\"stopAll\""), page.call("stopAllVideos", "stopAll", "[]"));
		assertEquals(0, page.cameraLayout().getChildCount());

		startVideo("v1", DEVICE, 1, false, "");
		assertEquals(Page.result("remove", "OK", "\"device removed\""), page.call("removeDevice", "remove", "[" + DEVICE + "]"));
		// After removeDevice, the plugin no longer knows the camera started before it, so
		// stopVideo answers an error.
		assertEquals(Page.result("forgotten", "ERROR", "\"Camera stopped error happened\""),
				page.call("stopVideo", "forgotten", "[" + DEVICE + "," + camera(1) + "]"));
	}

	@Test
	public void updateLayoutMovesAViewAndHideNativeViewsHidesThemAll() {
		startVideo("v0", DEVICE, 0, false, "");
		startVideo("v2", DEVICE, 2, false, "");
		page.assertUpdateLayoutMovesTheSecondViewAndHideNativeViewsHidesBoth("v2");
	}

	@Test
	public void wrongPasswordFailsGetDVRInformation() {
		assertEquals(Page.result("bad", "ERROR", "\"Failed to get player info!\""),
				page.call("getDVRInformation", "bad", "[" + WRONG_PASSWORD + "]"));
	}

	@Test
	public void wrongPasswordMakesStartVideoAskThePageToLogInAgain() {
		// startVideo still answers OK; the failed login arrives later as handleLoginTimeout, and
		// no view is left.
		okObject(startVideo("bad", WRONG_PASSWORD, 0, true, ""));
		page.await("handleLoginTimeout(\"http://localhost\")");
		page.awaitCameraViews(0);
	}

	@Test
	public void failedLoginStillLetsThePageStopAllVideosAndRemoveTheDevice() throws Exception {
		startVideo("v0", DEVICE, 0, false, "");
		assertEquals(Page.result("bad", "ERROR", "\"Failed to get player info!\""),
				page.call("getDVRInformation", "bad", "[" + WRONG_PASSWORD + "]"));
		assertEquals(Page.result("stopAll", "OK", "\"stopAll\""), page.call("stopAllVideos", "stopAll", "[]"));
		assertEquals(0, page.cameraLayout().getChildCount());

		// stopAllVideos forgot every player, so removeDevice gets a failed one of its own
		page.call("getDVRInformation", "bad", "[" + WRONG_PASSWORD + "]");
		assertEquals(Page.result("remove", "OK", "\"device removed\""), page.call("removeDevice", "remove", "[" + WRONG_PASSWORD + "]"));
		// A correct login through localhost still works afterwards.
		JSONObject info = okObject(page.call("getDVRInformation", "info", "[" + device("http://localhost", "viewer") + "]"));
		assertEquals(4, info.getInt("maxChannels"));
	}

	private static String device(String host, String password) {
		return "{\"type\":\"TVR30\",\"host\":\"" + host + "\",\"port\":80,\"username\":\"operator\",\"password\":\"" + password
				+ "\",\"deviceChannel\":\"1.0\"}";
	}

	/**
	 * Starts a camera in a 160x120 frame, one row of two frames for each pair of cameras.
	 */
	private String startVideo(String viewId, String device, int camera, boolean restart, String tapScript) {
		// Example: camera 3 gives x=3%2*180=180 and y=3/2*130=130; camera 2 gives x=0 and y=130,
		// leaving a 20 px gap between columns and 10 px between rows.
		String frame = "x=" + (camera % 2 * 180) + "&y=" + (camera / 2 * 130) + "&width=160&height=120";
		return page.startVideo(viewId, device, camera, frame, restart, tapScript);
	}

	/**
	 * Whether a player's thread is still reading its live stream.
	 */
	private static boolean playerStreams() {
		// The test holds no reference to the player, so it scans every thread the JVM knows of.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DVRPlayer && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
