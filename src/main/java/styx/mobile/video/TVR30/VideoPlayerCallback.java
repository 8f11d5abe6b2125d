/*
 * Links decoded video frames for one channel to an on-screen camera view. The constructor adds the
 * view to the container and sets its stacking against the web view. onFrameDecoded stores the
 * latest frame and pushes it into the view. doSnapshootOnNextUpdate encodes that stored frame as
 * base64 JPEGs. Frame storage, the active flag and snapshots share this object's monitor, so a
 * snapshot never mixes pixels and sizes from different frames.
 */
package styx.mobile.video.TVR30;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONObject;

import styx.mobile.video.CameraView;
import styx.mobile.video.CameraViewContainer;

public class VideoPlayerCallback {
	private static final String LOG_TAG = "StyxMobileApp.TVR30.VideoPlayerCallback";
	
	private CordovaPlugin plugin;
	
	private CameraViewContainer viewContainer;
	private CameraView view;
	private boolean isActive = true;

	private int[] imageData;
	private int imageWidth, imageHeight, imageStride;
	private int channel = 0;
	private String host;
	private Rect frame;
	private boolean isFullScreen = false;
	private boolean isHidden;
	private String tapJS;
	
	/**
	 * A full-screen view sits under the web view, which is brought to the front. Otherwise the
	 * view gets a tap listener and is raised, then the web view is raised again above it. In that
	 * case the view must be a CameraSurfaceView, or the cast throws.
	 */
	public VideoPlayerCallback(CordovaPlugin plugin, CameraViewContainer viewContainer, int channel, String host, String callbackId, boolean isFullScreen, Rect frame, boolean isHidden, String tapJS, String viewClass) {
		this.plugin = plugin;
		this.channel = channel;		
		this.host = host;
		this.isFullScreen = isFullScreen;
		this.frame = frame;
		this.isHidden = isHidden;		
		this.tapJS = tapJS;
		
		this.viewContainer = viewContainer;
        this.view = viewContainer.addView(viewClass, frame, isHidden);
        view.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        
        if ( isFullScreen ) {
        	// If we're below the WebView, bring WebView to front
        	plugin.webView.bringToFront();
        } 
        
        else {
        	// If we're above the WebView, bring WebView infront of us
        	((CameraSurfaceView)view).setOnClickListener(onThumbFrameTap);
        	((CameraSurfaceView)view).bringToFront();
        	plugin.webView.bringToFront();               	
        }
	}
	
	/**
	 * Runs the tapJS script in the web view each time a thumbnail view is tapped.
	 */
	private View.OnClickListener onThumbFrameTap = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            Log.d(LOG_TAG, "onThumbFrameTap");         
           	plugin.webView.sendJavascript(tapJS);         
        }  
    };
    
	
	/**
	 * Frames are dropped once setIsActive(false) has run. The image array is kept by reference,
	 * and only the frame rectangle is invalidated, so the container redraws just that area.
	 */
	public void onFrameDecoded (int[] image, int width, int height, int stride) {
		synchronized (this) {  
			if (isActive) {
				this.imageData = image;
				this.imageWidth = width;
				this.imageHeight = height;
				this.imageStride = stride;

				view.updateContents(image, width, height, stride);
				
				viewContainer.invalidate(frame);
	        }		
		}
	}

	public String getHost()
	{
		return host;
	}
	
	public int getFrameWidth() {
		return this.frame.width();
	}
	
	public int getFrameHeight() {
		return this.frame.height();
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	public void setIsActive(boolean isActive) {
		synchronized (this) {
			this.isActive = isActive;
		}
	}
	
	public boolean getIsActive() {
		synchronized (this) {
			return isActive;
		}
	}
	
	public void hideView() {
		this.view.setVisibility(View.GONE);
		this.isHidden = true;
	}
	
	public void showView() {
		this.view.setVisibility(View.VISIBLE);
		this.isHidden = false;
	}
	
	public CameraView getView() {
		return view;
	}
	
	public String snapshootCallbackId;
	
	/**
	 * The stored rectangle is replaced first, so getFrameWidth and getFrameHeight match the new
	 * frame. A null isHidden throws when it is unboxed.
	 */
	public void updateViewFrame(CameraViewContainer viewContainer, Rect frame, Boolean isHidden) {		
		this.frame = frame;
		
		if ( isHidden ) {
			this.hideView();
		}
		else {
			this.showView();
		}
		
		viewContainer.updateViewFrame(this.view, frame);
	}
	
	/**
	 * Encodes the frame already stored, not a later one. The image and thumbnail are empty strings
	 * when no frame has arrived or the 320x240 encode fails, and the 40x30 thumbnail is tried only
	 * after the image succeeds. On an exception the error goes through callbackContext, and the
	 * partly filled object is still returned.
	 */
	public JSONObject doSnapshootOnNextUpdate(CallbackContext callbackContext) {
		synchronized (this) {
			JSONObject jsonObject = new JSONObject();
			
			try {
				if (this.imageData == null || this.imageWidth == 0 || this.imageHeight == 0) {
					jsonObject.put("image", "");
					jsonObject.put("thumbnail", "");
				}
				else {
					// The stored stride is used as the row length, so it may exceed the width.
					// Both scaled copies ignore the frame's aspect ratio.
					Bitmap bitmap = Bitmap.createBitmap(imageData, 0, imageStride, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

					ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 1024);
					if (Bitmap.createScaledBitmap(bitmap, 320, 240, false).compress(Bitmap.CompressFormat.JPEG, 70, baos)) {
						baos.flush();
						baos.close();
						jsonObject.put("image", Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP));

						
						baos = new ByteArrayOutputStream(256 * 1024);
						if (Bitmap.createScaledBitmap(bitmap, 40, 30, false).compress(Bitmap.CompressFormat.JPEG, 70, baos)) {
							baos.flush();
							baos.close();
							jsonObject.put("thumbnail", Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP));
						}
						else {
							jsonObject.put("thumbnail", "");
						}						
					}					
					else {
						jsonObject.put("image", "");
						jsonObject.put("thumbnail", "");						
					}
				}
			}
			catch (Exception e) {
				callbackContext.error("Snapshot failed");
			}
			
			return jsonObject;
		}
	}
	
	/**
	 * Removal is posted to the UI thread because Android views may only be changed there. This
	 * call returns before the view is actually removed.
	 */
	public void removeView() {
		plugin.cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewContainer.removeView(getView());
			}			
		});
	}
}
