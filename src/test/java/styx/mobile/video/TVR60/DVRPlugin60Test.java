package styx.mobile.video.TVR60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static styx.mobile.video.Page.assertFrame;
import static styx.mobile.video.Page.assertThumbnails;
import static styx.mobile.video.Page.camera;
import static styx.mobile.video.Page.decode;
import static styx.mobile.video.Page.okObject;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import styx.mobile.video.Page;

/**
 * The TVR60 family's jobs through DVRPlugin, DVRPlugin60 and DVRPlayer60 against the DVR SDK
 * stand-in's simulated device (4 channels; channel 0 red, channel 1 green).
 */
@RunWith(RobolectricTestRunner.class)
public class DVRPlugin60Test {
	private static final String DEVICE = device("TVR60", "127.0.0.1", "12345");
	private static final String WRONG_PASSWORD = device("TVR60", "127.0.0.2", "wrong");

	private final Page page = Page.start();

	@After
	public void stopAllVideos() {
		// The after-test step asserts as well, so a test that leaves a view behind or breaks
		// stopAllVideos fails here.
		assertEquals(Page.result("stopAll", "OK", "\"stopAll\""), page.call("stopAllVideos", "stopAll", "[]"));
		assertEquals(0, page.cameraLayout().getChildCount());
	}

	@Test
	public void getDVRInformationListsTheDevicesChannels() throws Exception {
		JSONObject info = okObject(page.call("getDVRInformation", "info", "[" + DEVICE + "]"));
		assertEquals(4, info.getInt("maxChannels"));
		JSONArray titles = info.getJSONArray("cameraTitles");
		// 36 titles: the 4 cameras first, then entries up to "Recording 32" at index 35;
		// supportsPTZ has the same length, and ipChannelEnabled has 32 entries.
		assertEquals(36, titles.length());
		assertEquals("TVR60 Camera 1", titles.getString(0));
		assertEquals("TVR60 Camera 4", titles.getString(3));
		assertEquals("TVR60 Recording 32", titles.getString(35));
		assertEquals(36, info.getJSONArray("supportsPTZ").length());
		assertEquals("[\"true\",\"true\",\"true\",\"true\"]", info.getJSONArray("channelEnabled").toString());
		assertEquals(32, info.getJSONArray("ipChannelEnabled").length());
		assertEquals("false", info.getJSONArray("ipChannelEnabled").getString(0));

		assertEquals(Page.result("bad", "ERROR", "\"Failed to get player info!\""),
				page.call("getDVRInformation", "bad", "[" + WRONG_PASSWORD + "]"));
	}

	@Test
	public void startVideoShowsAndPlaysEachCamera() throws Exception {
		JSONObject first = okObject(page.startVideo("v0", DEVICE, 0, "x=10&y=20&width=160&height=120", false, "tapped(0)"));
		assertEquals("v0", first.getString("viewId"));
		assertEquals("cam0", first.getString("cameraId"));
		JSONObject second = okObject(page.startVideo("v1", DEVICE, 1, "x=180&y=20&width=160&height=120", true, "tapped(1)"));
		assertEquals("v1", second.getString("viewId"));
		assertEquals("cam1", second.getString("cameraId"));

		assertEquals(2, page.cameraLayout().getChildCount());
		assertFrame(page.cameraLayout().getChildAt(0), 10, 20, 160, 120);
		assertFrame(page.cameraLayout().getChildAt(1), 180, 20, 160, 120);
		// snapshot retries until the stream delivers a picture, which shows that both starts
		// reached play.
		page.snapshot();

		page.cameraLayout().getChildAt(1).performClick();
		assertEquals("tapped(1)", page.await("tapped("));
	}

	@Test
	public void startVideoWithAWrongPasswordAsksThePageToLogInAgain() {
		okObject(page.startVideo("bad", WRONG_PASSWORD, 0, "x=0&y=0&width=80&height=60", true, ""));
		// startVideo answers OK although the login fails; the failure arrives as
		// handleLoginTimeout and no view remains.
		page.await("handleLoginTimeout(\"127.0.0.2\")");
		page.awaitCameraViews(0);
	}

	@Test
	public void doCameraSnapshootAnswersThePlayersNewestFrame() {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", true, "");
		Bitmap picture = decode(page.snapshot());
		// The picture is 320x240 while the view is 160x120, so its size is the stream's and not
		// the view's.
		assertEquals(320, picture.getWidth());
		assertEquals(240, picture.getHeight());
		assertTrue(Page.isColour(0xd03030, picture.getPixel(160, 120)));
	}

	@Test
	public void cameraOptionsAreSetAndReadBackInStepsOfTen() {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", true, "");
		page.snapshot();
		// Unlike TVR30, the TVR60 settings call answers a single OK with a null message.
		assertEquals(Page.result("set", "OK", "null"), page.call("setCameraOptions", "set",
				"[" + DEVICE + "," + camera(0) + ",{\"brightness\":\"57\",\"contrast\":\"30\",\"saturation\":\"80\",\"hue\":\"20\"}]"));
		// Worked example: brightness 57 reads back as 50, while 30, 80 and 20 are already
		// multiples of ten and come back unchanged.
		assertEquals(Page.result("get", "OK", "{\"brightness\":50,\"contrast\":30,\"saturation\":80,\"hue\":20}"),
				page.call("getCameraOptions", "get", "[" + DEVICE + "," + camera(0) + "]"));
		// 150 is beyond what the device accepts, so the update is refused with the library's
		// reason appended.
		String refused = page.call("setCameraOptions", "refused",
				"[" + DEVICE + "," + camera(0) + ",{\"brightness\":\"150\",\"contrast\":\"30\",\"saturation\":\"80\",\"hue\":\"20\"}]");
		assertTrue(refused, refused.startsWith("cordova.callback('refused','ERROR',\"Failed to update camera setting"));
	}

	@Test
	public void ptzCommandsReachTheDeviceAndBandwidthRestartsTheVideo() {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", true, "");
		page.snapshot();
		assertEquals(Page.result("move", "OK", "\"PTZ command has been executed!\""), ptz("move", "move=left"));
		assertEquals(Page.result("stop", "OK", "\"PTZ command has been executed!\""), ptz("stop", "stop=1"));
		assertEquals(Page.result("preset", "OK", "\"PTZ command has been executed!\""), ptz("preset", "goPreset=3"));
		// Setting the bandwidth restarts the video; the snapshot that follows waits until the
		// stream plays again.
		assertEquals(Page.result("bw", "OK", "\"PTZ command has been executed!\""), ptz("bw", "bandwidthSet=0"));
		page.snapshot();
		// The message text is matched exactly as the plugin spells it.
		assertEquals(Page.result("unknown", "ERROR", "\"Urecognized PTZ command requested.\""), ptz("unknown", "spin=1"));
	}

	@Test
	public void commandsThatCannotRunAnswerErrors() {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", false, "");
		// Asked right after a start without restart, before any snapshot, the options call is
		// refused until the player has logged in.
		assertEquals(Page.result("early", "ERROR", "\"Please login first\""), page.call("setCameraOptions", "early",
				"[" + DEVICE + "," + camera(0) + ",{\"brightness\":\"57\",\"contrast\":\"30\",\"saturation\":\"80\",\"hue\":\"20\"}]"));

		page.startVideo("v1", DEVICE, 1, "x=0&y=130&width=160&height=120", true, "");
		page.snapshot();
		// ptz() always targets camera 0, which here was started without restart; in that state
		// even stop=1 is refused.
		assertEquals(Page.result("stop", "ERROR", "\"Urecognized PTZ command requested.\""), ptz("stop", "stop=1"));
		// Preset 300 is refused by the device, with its reason appended after the fixed text.
		String refused = ptz("preset", "setPreset=300");
		assertTrue(refused, refused.startsWith("cordova.callback('preset','ERROR',\"Failed to execute ptz command"));
	}

	@Test
	public void updateLayoutMovesAViewAndHideNativeViewsHidesThemAll() {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", false, "");
		page.startVideo("v1", DEVICE, 1, "x=0&y=130&width=160&height=120", false, "");
		page.assertUpdateLayoutMovesTheSecondViewAndHideNativeViewsHidesBoth("v1");
	}

	@Test
	public void stopVideoStopsOneCameraThenThePlayerAndRemoveDeviceForgetsIt() throws Exception {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", false, "");
		page.startVideo("v1", DEVICE, 1, "x=0&y=130&width=160&height=120", true, "");
		page.snapshot();

		assertEquals(Page.result("stop0", "OK", "\"Camera stopped successfully\""), page.call("stopVideo", "stop0", "[" + DEVICE + "," + camera(0) + "]"));
		page.idle();
		assertEquals(1, page.cameraLayout().getChildCount());
		// With camera 0 stopped, the remaining stream is camera 1's green.
		assertTrue(Page.isColour(0x30a030, decode(page.snapshot()).getPixel(160, 120)));

		assertEquals(Page.result("stop1", "OK", "\"Camera stopped successfully\""), page.call("stopVideo", "stop1", "[" + DEVICE + "," + camera(1) + "]"));
		page.idle();
		assertEquals(0, page.cameraLayout().getChildCount());
		// Stopping the last camera must also end the library's play threads.
		awaitNoRealPlay();

		page.startVideo("v2", DEVICE, 2, "x=0&y=0&width=160&height=120", false, "");
		assertEquals(Page.result("remove", "OK", "\"device removed\""), page.call("removeDevice", "remove", "[" + DEVICE + "]"));
		// After removeDevice the device is forgotten, so reading camera 2's options ends in an
		// exception message.
		String forgotten = page.call("getCameraOptions", "forgotten", "[" + DEVICE + "," + camera(2) + "]");
		assertTrue(forgotten, forgotten.startsWith("cordova.callback('forgotten','ERROR',\"Exception happened"));
	}

	@Test
	public void doCameraFirstFrameAnswersAThumbnailPerCamera() throws Exception {
		String cameras = "[" + camera(0) + "," + camera(1) + "]";
		JSONObject dvr = okObject(page.call("doCameraFirstFrame", "dvr", "[" + DEVICE + "," + cameras + "]"));
		assertThumbnails(dvr, 80, 60);

		// The TVN20 type on the same host also answers 80x60 thumbnails, and fetching them adds no
		// view to the camera layout.
		String nvr = device("TVN20", "127.0.0.1", "12345");
		JSONObject frames = okObject(page.call("doCameraFirstFrame", "nvr", "[" + nvr + "," + cameras + "]"));
		assertThumbnails(frames, 80, 60);
		page.idle();
		assertEquals(0, page.cameraLayout().getChildCount());
	}

	@Test
	public void doCameraFirstFrameOfAnotherDeviceLeavesTheLiveViewPlaying() throws Exception {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", true, "");
		page.snapshot();
		String cameras = "[" + camera(0) + "," + camera(1) + "]";
		// Thumbnails from another host leave DEVICE's live view in place and still showing red.
		assertThumbnails(okObject(page.call("doCameraFirstFrame", "nvr", "[" + device("TVN20", "127.0.0.2", "12345") + "," + cameras + "]")), 80, 60);
		page.idle();
		assertEquals(1, page.cameraLayout().getChildCount());
		assertTrue(Page.isColour(0xd03030, decode(page.snapshot()).getPixel(160, 120)));
	}

	@Test
	public void aCameraTheDeviceCannotPlayStopsThePlaysOpenedBeforeIt() throws Exception {
		page.startVideo("v0", DEVICE, 0, "x=0&y=0&width=160&height=120", false, "");
		// Channel 5 is beyond the device's four, so the page is asked to log in again and camera
		// 0's play, opened before it, is stopped too.
		page.startVideo("v5", DEVICE, 5, "x=0&y=130&width=160&height=120", true, "");
		page.await("handleLoginTimeout(\"127.0.0.1\")");
		awaitNoRealPlay();
	}

	private static String device(String type, String host, String password) {
		return "{\"type\":\"" + type + "\",\"host\":\"" + host + "\",\"port\":8000,\"username\":\"admin\",\"password\":\""
				+ password + "\",\"deviceChannel\":\"1.0\"}";
	}

	private String ptz(String callbackId, String command) {
		return page.call("doPtzControl", callbackId, "[" + DEVICE + "," + camera(0) + ",\"" + command + "\"]");
	}

	/**
	 * Waits until every real-play stream thread of the SDK stand-in has ended.
	 */
	private static void awaitNoRealPlay() throws InterruptedException {
		// Polls every 50 ms for up to 5 seconds.
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			boolean playing = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Threads are matched by their name prefix because the test has no other handle on
				// the library's play threads.
				playing |= thread.isAlive() && thread.getName().startsWith("HCNetSDK real play");
			}
			if (!playing) {
				return;
			}
			assertFalse("a real play still runs", System.currentTimeMillis() > deadline);
			Thread.sleep(50);
		}
	}
}
