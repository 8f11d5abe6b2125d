/*
 * Ties one camera channel on one host to a native view and its frame. The constructor asks the
 * container to create the view, sets its visibility and stacking, and wires a tap handler for
 * non-full-screen views. DVRPlugin60 keeps these objects by view id and matches them to players by
 * host and channel. The active flag is guarded by the object's own lock; only removeView posts its
 * work to the UI thread.
 */
package styx.mobile.video.TVR60;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import org.apache.cordova.api.CordovaPlugin;

import styx.mobile.video.CameraView;
import styx.mobile.video.CameraViewContainer;

public class VideoPlayerCallback {

	private final static String LOG_TAG = "StyxMobileApp.TVR60.VideoPlayerCallback";

	private int channel = 0;

	private String host;
	private CordovaPlugin plugin;
	private boolean isActive = true;
	private boolean isFullScreen = false;
	private Rect frame;
	private boolean isHidden;
	private CameraView view;

	private String tapJS;
	private CameraViewContainer viewContainer;


	public VideoPlayerCallback(CordovaPlugin plugin, CameraViewContainer cameraViewContainer, 
			int channel, String host, String viewId,
			boolean isFullScreen, Rect rect, boolean hidden, String tapJS, String type) {
		this.plugin = plugin;
		this.channel = channel;
		this.host = host;
		this.isFullScreen = isFullScreen;
		this.frame = rect;
		this.isHidden = hidden;
		this.tapJS = tapJS;
		this.viewContainer = cameraViewContainer;

		// Any view that is not full screen is cast to CameraSurfaceView below, so the container
		// must return that class for such a view.
		this.view = cameraViewContainer.addView(type, rect, hidden);
		this.view.setVisibility(this.isHidden ? View.INVISIBLE : View.VISIBLE);

		// A full-screen view stays behind the web view. A thumbnail is raised first, and then the
		// web view is raised above it again.
		if(isFullScreen) {
			plugin.webView.bringToFront();
		} else {
			((CameraSurfaceView)this.view).setOnClickListener(onThumbFrameTap);
			((CameraSurfaceView)this.view).bringToFront();
			plugin.webView.bringToFront();
		}
	}

	public String getHost() {
		return this.host;
	}

	public int getFrameWidth() {
		return this.frame.width();
	}

	public int getFrameHeight() {
		return this.frame.height();
	}

	public int getChannel() {
		return channel;
	}

	public void setIsActive(boolean value) {
		synchronized (this)
		{
			isActive = value;
		}
	}

	public boolean getIsActive() {
		synchronized (this)
		{
			return isActive;
		}
	}

	/**
	 * Uses GONE rather than the INVISIBLE set at construction, so the view also gives up its
	 * layout space.
	 */
	public void hideView() {
		this.view.setVisibility(View.GONE);
		this.isHidden = true;
	}

	public void showView() {
		this.view.setVisibility(View.VISIBLE);
		this.isHidden = false;
	}

	public CameraView getView() {
		return this.view;
	}

	/**
	 * Visibility is applied before the container moves the view to rect.
	 */
	public void updateViewFrame(CameraViewContainer cameraViewContainer, Rect rect, Boolean hidden) {
		this.frame = rect;

		if (hidden) {
			this.hideView();
		} else {
			this.showView();
		}

		cameraViewContainer.updateViewFrame(this.view, rect);
	}

	public void removeView() {

		// Removal is posted to the UI thread, so this can be called from worker threads; the
		// callback's own fields and active flag are left as they are.
		this.plugin.cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// call UI Code here

				CameraSurfaceView csv = (CameraSurfaceView) getView();

				viewContainer.removeView(csv);

			}
		});

	}

	private View.OnClickListener onThumbFrameTap = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "onThumbFrameTap");
			// Runs the tap script given at construction. Full-screen views never get this
			// listener.
			plugin.webView.sendJavascript(tapJS);
		}
	};

}
