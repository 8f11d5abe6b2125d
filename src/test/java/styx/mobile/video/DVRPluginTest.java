/*
 * Checks DVRPlugin actions that only touch the activity: showing and hiding the camera layout, the
 * soft keyboard, the orientation lock and unknown actions. It also checks how getDVRInformation
 * fails for device descriptions that reach no working device. Each test gets its own app from Page
 * and sends actions through the Cordova bridge. Where an action answers nothing, the test runs
 * posted UI work with idle before looking at the result.
 */
package styx.mobile.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DVRPlugin's actions that need no device.
 */
@RunWith(RobolectricTestRunner.class)
public class DVRPluginTest {
	/**
	 * JUnit builds one instance per test method, so this initializer starts a fresh activity for
	 * each test.
	 */
	private final Page page = Page.start();

	@Test
	public void updateParentLayoutHidesAndShowsTheCameraLayout() {
		// The camera layout is the first child of the web view's parent, so it sits underneath the
		// page.
		View cameraLayout = ((ViewGroup) page.app.appView.getParent()).getChildAt(0);
		// "hidden" is sent as a JSON string, not a boolean; the same frame with "false" shows the
		// layout again.
		page.exec("DVRPlugin", "updateParentLayout", "hide", "[{\"cameras\":{\"x\":0,\"y\":10,\"width\":320,\"height\":240,\"hidden\":\"true\"}}]");
		assertEquals(Page.result("hide", "OK", "\"Layout updated\""), page.awaitResult("hide"));
		assertEquals(View.GONE, cameraLayout.getVisibility());

		page.exec("DVRPlugin", "updateParentLayout", "show", "[{\"cameras\":{\"x\":0,\"y\":10,\"width\":320,\"height\":240,\"hidden\":\"false\"}}]");
		assertEquals(Page.result("show", "OK", "\"Layout updated\""), page.awaitResult("show"));
		assertEquals(View.VISIBLE, cameraLayout.getVisibility());
	}

	@Test
	public void hideKeyboardHidesTheSoftInput() {
		InputMethodManager imm = (InputMethodManager) page.app.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(page.app.appView, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		page.exec("DVRPlugin", "hideKeyboard", "kb", "[]");
		// hideKeyboard sends no result to wait for, so posted UI work is run before the input
		// method is checked.
		page.idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void lockScreenHoldsPortraitUntilUnlockScreen() {
		page.exec("DVRPlugin", "lockScreen", "lock", "[]");
		page.idle();
		// Unlocking sets the orientation to unspecified, not back to whatever it was before
		// locking.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.app.getRequestedOrientation());
		page.exec("DVRPlugin", "unlockScreen", "unlock", "[]");
		page.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.app.getRequestedOrientation());
	}

	@Test
	public void getDVRInformationAnswersADeviceThatLacksAField() {
		// TVR30 needs no deviceChannel, so this one gets as far as its login, which nothing answers
		assertEquals(Page.result("noChannel", "ERROR", "\"Failed to get player info!\""), page.call("getDVRInformation", "noChannel",
				"[{\"type\":\"TVR30\",\"host\":\"http://127.0.0.1\",\"port\":1,\"username\":\"operator\",\"password\":\"viewer\"}]"));
		// A TVR60 description without a port fails with an exception message rather than the
		// player-info error, so only the message's start is checked.
		String noPort = page.call("getDVRInformation", "noPort",
				"[{\"type\":\"TVR60\",\"host\":\"127.0.0.1\",\"username\":\"admin\",\"password\":\"12345\",\"deviceChannel\":\"1.0\"}]");
		assertTrue(noPort, noPort.startsWith("cordova.callback('noPort','ERROR',\"Exception happened "));
	}

	@Test
	public void anUnknownActionIsAnError() {
		page.exec("DVRPlugin", "rewind", "bad", "[]");
		// Unlike the gallery plugin, this error message does not name the action.
		assertEquals(Page.result("bad", "ERROR", "\"Invalid method \""), page.awaitResult("bad"));
	}
}
