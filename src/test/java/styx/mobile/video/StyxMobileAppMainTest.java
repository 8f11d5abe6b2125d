/*
 * Checks the main activity's own behaviour. On create it stacks the web view above an
 * AbsoluteLayout that holds camera views; on resume and pause it sends scripts to the page; on a
 * connectivity broadcast it reacts according to which networks are connected. Scripts sent to the
 * page are read through Page from the web view's sentJavascript list.
 */
package styx.mobile.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StyxMobileAppMainTest {
	/**
	 * The exact script sent when no network is connected; one test waits for it and another checks
	 * that a connected Wi-Fi does not send it.
	 */
	private static final String STOP_ALL = "window.plugins.dvrPlugin.stopAllVideos(function(){}, function(){})";

	@Test
	public void startLayersThePageAboveTheCameraLayoutAndResumeAndPauseTellThePage() {
		// Only create runs at first, so the layer order and the first loaded URL are checked
		// before resume has sent anything.
		ActivityController<StyxMobileAppMain> controller = Robolectric.buildActivity(StyxMobileAppMain.class).create();
		StyxMobileAppMain app = controller.get();
		ViewGroup root = (ViewGroup) app.appView.getParent();
		// The root holding both layers is the first child of the content view.
		assertSame(root, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(2, root.getChildCount());
		assertTrue(root.getChildAt(0) instanceof AbsoluteLayout);
		assertSame(app.appView, root.getChildAt(1));
		assertEquals(app.getString(R.string.app), shadowOf(app.appView).getLastLoadedUrl());

		// The remaining lifecycle steps run on the same controller, and Page wraps it instead of
		// calling Page.start, which would build a second activity.
		controller.start().postCreate(null).resume().visible();
		Page page = new Page(controller);
		// The resume script is both recorded as sent and loaded as a javascript: URL.
		assertEquals("hideKeyboard(); recoverVideo();", page.await("hideKeyboard"));
		assertEquals("javascript:hideKeyboard(); recoverVideo();", shadowOf(app.appView).getLastLoadedUrl());

		controller.pause();
		assertEquals("Ext.Viewport.unmask();", page.await("Ext.Viewport"));
		// On pause, the stop-all call is wrapped in a condition on the page's active item, so the
		// test only checks that the script contains it.
		assertTrue(page.await("if (Ext.Viewport.getActiveItem()").contains("window.plugins.dvrPlugin.stopAllVideos(null, null);"));
	}

	@Test
	public void losingWifiAndMobileStopsAllVideosAndAlerts() {
		Page page = Page.start();
		// Wi-Fi and mobile both disconnected is the case that makes the receiver stop videos and
		// show an alert.
		setNetworks(page, false, false);
		page.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(STOP_ALL, page.await("window.plugins"));
		assertTrue(page.await("Ext.Msg.alert(").contains("A network connection is required"));
	}

	@Test
	public void aConnectedWifiSendsNothing() throws InterruptedException {
		Page page = Page.start();
		setNetworks(page, true, false);
		// Counts the scripts sent before the broadcast; afterwards, with posted work run before
		// and after a short pause, the count must not have grown.
		int before = page.sent().size();
		page.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		page.idle();
		Thread.sleep(300);
		page.idle();
		assertEquals(before, page.sent().size());
		assertFalse(page.sent().contains(STOP_ALL));
	}

	private static void setNetworks(Page page, boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) page.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
	}

	private static NetworkInfo network(int type, String typeName, boolean connected) {
		// The info is marked available in both cases and connected only as asked; the subtype is
		// left at 0.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected);
		// Robolectric's NetworkInfo leaves the type name unset.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}
}
