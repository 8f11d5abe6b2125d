/*
 * Runs as the app's Cordova activity, stacking a transparent web view above a layer of native
 * camera views. It implements CameraViewContainer, so device handlers can add, move and remove
 * camera views by absolute rectangles, and after each change the web view is brought back to the
 * front. The static activity field exposes the instance to DVRPlugin. Lifecycle hooks call into
 * the page's JavaScript: resume recovers video, pause stops all videos when the tab panel is
 * active, and losing every Wi-Fi and mobile connection stops videos and shows an alert.
 */
package styx.mobile.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.DroidGap;

public class StyxMobileAppMain extends DroidGap implements CameraViewContainer {
	private ViewGroup rootLayout;
	private ViewGroup adjustLayout;
	/**
	 * Tracks only views created by addView, so removeView ignores views it did not add.
	 */
	private Set<View> embeddedCameraViews = new HashSet<View>();
	private BroadcastReceiver networkStateReceiver;
	/**
	 * Null until onCreate runs; DVRPlugin reads it to get display metrics and the container.
	 */
	public static Activity activity;

	@Override
	public void onResume() {
		// Queued before the superclass resumes the web view.
		sendJavascript("hideKeyboard(); recoverVideo();");
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		activity = this;		
		super.onCreate(savedInstanceState);
		super.loadUrl(this.getString(R.string.app));
		// Detach the web view so it can be layered above the camera views
		ViewGroup webviewParent = (ViewGroup) appView.getParent();
		// A view that already has a parent cannot be added to another, so appView is detached
		// before being placed in rootLayout.
		webviewParent.removeAllViews();
		// rootLayout holds adjustLayout with the camera views underneath, and appView on top; the
		// transparent web view background lets the cameras show through.
		rootLayout = new AbsoluteLayout(this);
		adjustLayout = new AbsoluteLayout(this);
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0);
		rootLayout.setLayoutParams(params);
		adjustLayout.setLayoutParams(params);
		appView.setBackgroundColor(Color.TRANSPARENT);
		adjustLayout.setBackgroundColor(Color.TRANSPARENT);
		
        int[] colors = { Color.WHITE, Color.rgb(189, 190, 190) };
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        rootLayout.setBackgroundDrawable(gradientDrawable);
		rootLayout.addView(adjustLayout);
		rootLayout.addView(appView);
		setContentView(rootLayout);
		// appView must stay the front child; every later add, move or remove repeats this call.
		rootLayout.bringChildToFront(appView);
		// Registered for the lifetime of the activity; onDestroy unregisters it.
		networkStateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the loss of all connections acts; regaining a connection does nothing here.
                if (!haveNetworkConnection())
                {
                    // The shutdown runs on a new thread, and its exceptions are dropped.
                    Thread t = new Thread(){
                    	@Override
				    	public void run(){
                    		try {
		                    	callShutdownInFront();			        
						    } catch (Exception e) {
						    }
                        }
                    };
                    t.start();                    
        		}
            }

            private boolean haveNetworkConnection() 
            {
                boolean haveConnectedWifi = false;
                boolean haveConnectedMobile = false;

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                // Counts only entries typed WIFI or MOBILE, so another connected type alone still
                // reads as offline.
                for (NetworkInfo ni : netInfo) 
                {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected())
                            haveConnectedWifi = true;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (ni.isConnected())
                            haveConnectedMobile = true;
                }
                return haveConnectedWifi || haveConnectedMobile;
            }
        };

        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkStateReceiver, intentFilter);
	}
	
	/**
	 * Stops all videos through the plugin's JavaScript API, then shows the notification; both
	 * scripts are queued in that order.
	 */
	public void callShutdownInFront(){
		String js = String.format("window.plugins.dvrPlugin.stopAllVideos(function(){}, function(){})");
		sendJavascript(js);
		js = String.format("Ext.Msg.alert('Notification', 'A network connection is required to use this application', Ext.emptyFn)");
		sendJavascript(js);
	}
	
	public CameraView addView(String deviceType, Rect pFrame, Boolean hidden) {
		// For a rect (10, 20, 110, 80) the view is 100 wide and 60 high, placed at (10, 20) inside
		// adjustLayout.
		View view = CameraViewFactory.getCameraView(deviceType, this.getActivity(), pFrame, hidden);
		embeddedCameraViews.add(view);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(pFrame.width(), pFrame.height(), pFrame.left, pFrame.top);
		view.setLayoutParams(params);
		adjustLayout.addView(view);
		rootLayout.bringChildToFront(appView);
		// The factory's view must implement CameraView, or this cast throws ClassCastException.
		return (CameraView) view;
	}

	public void updateViewFrame(CameraView pView, Rect pFrame) {
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(pFrame.width(), pFrame.height(), pFrame.left, pFrame.top);
		((View) pView).setLayoutParams(params);
		rootLayout.bringChildToFront(appView);
	}

	public void updateRootFrame(Rect pFrame, boolean hidden) {
		// Shows or hides the whole camera layer at once; its layout is reset to fill the parent on
		// each call.
		adjustLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0);
		adjustLayout.setLayoutParams(params);
	}

	public void removeView(CameraView pView) {
		// Views not in the set are left alone, but appView is still brought to the front.
		if (embeddedCameraViews.contains(pView)) {
			embeddedCameraViews.remove(pView);
			((View) pView).setVisibility(View.GONE);
			adjustLayout.removeView((View) pView);
		} 
		rootLayout.bringChildToFront(appView);
	}

	public void invalidate(Rect pFrame) {
		// postInvalidate may be called from any thread, so only the redraw of the given area is
		// requested here.
		adjustLayout.postInvalidate(pFrame.left, pFrame.top, pFrame.right, pFrame.bottom);
		// Frames arrive on the stream's thread, and only the UI thread may reorder the views.
		runOnUiThread(new Runnable() {
			public void run() {
				rootLayout.bringChildToFront(appView);
			}
		});
	}
	
    @Override
    public void onDestroy()
    {
        // Matches the registration in onCreate.
        unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
    	sendJavascript("Ext.Viewport.unmask();");
		// Videos are stopped on pause only when the active viewport item has the id
		// 'tab-panel-id'.
		String js = String.format("if (Ext.Viewport.getActiveItem().getId()=='tab-panel-id') {" +
				"     window.plugins.dvrPlugin.stopAllVideos(null, null);" +
				"     } \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ");
		sendJavascript(js);
        super.onPause();
    }
    
}
