/*
 * Routes JavaScript calls on this Cordova plugin to one of two device handlers: devices whose
 * "type" is TVR30 or TVR31 go to DVRPlugin30, and any other type goes to DVRPlugin60. Each action
 * reads its arguments by position from the JSONArray and runs its work on the UI thread or on
 * Cordova's thread pool. The result is reported later through the captured callbackId or
 * callbackContext. Both handlers are static, so every plugin instance shares them, and calls that
 * take no device, such as stopAllVideos, act on both handlers together.
 */
package styx.mobile.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.util.Iterator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import styx.mobile.video.TVR30.DVRPlugin30;
import styx.mobile.video.TVR60.DVRPlugin60;

public class DVRPlugin extends CordovaPlugin
{
	final static private String LOG_TAG = "DVRPlugin";
	/**
	 * Static, so one pair of handlers outlives and is shared by every DVRPlugin instance.
	 */
	final private static DVRPlugin30 dvrPlugin30 = new DVRPlugin30();
	final private static DVRPlugin60 dvrPlugin60 = new DVRPlugin60();

	/**
	 * Each new instance rebinds both shared handlers to itself, so the handlers always point at
	 * the most recently constructed plugin.
	 */
	public DVRPlugin()
	{
		dvrPlugin30.setPlugin(this);
		dvrPlugin60.setPlugin(this);
	}
	
	/**
	 * Returns as soon as the work is queued, true for every known action. The real reply reaches
	 * JavaScript later from the runnable, so callers must not treat the return value as success of
	 * the operation.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		boolean result = true;
		// Captured here so the runnables can address their reply after execute has already
		// returned.
		final String callbackId = callbackContext.getCallbackId();

		if (action.equals("startVideo"))
		{			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Positions are fixed: 0 device, 1 camera, 2 playerType, 3 isAdjustable, 4
						// tapFunction; any missing or mistyped entry throws and ends in the error
						// callback.
						final JSONObject device = args.getJSONObject(0);					
						final JSONObject camera = args.getJSONObject(1);
						final String playerType = args.getString(2);
						final boolean isAdjustable = args.getBoolean(3);
						final String tapFunction = args.getString(4);						
						PluginResult presult;						
						// A missing "type" key throws here and is reported as an error; "tvr31"
						// matches case-insensitively, while something like "TVR60" falls through
						// to the other handler.
						if (isDVR30Type(device.getString("type")))
							presult = dvrPlugin30.startVideo((CameraViewContainer) cordova, callbackId, device, camera, playerType, tapFunction, isAdjustable);
						else
							presult = dvrPlugin60.startVideo((CameraViewContainer) cordova, callbackId, device, camera, playerType, tapFunction, isAdjustable);
						
						// A null result sends nothing from here; the handler already holds
						// callbackId and the container.
						if (presult != null)
							webView.sendPluginResult(presult, callbackId);
					}
					catch (Exception e)
					{
						callbackContext.error("Exception happened" + e.getMessage());
					}
				}
			});
		}
		else if (action.equals("stopVideo"))
		{			
			// Runs on a pool thread rather than the UI thread, unlike startVideo.
			cordova.getThreadPool().execute(new Runnable()
			{
				public void run()
				{
					try
					{
						final JSONObject device = args.getJSONObject(0);
						final JSONObject camera = args.getJSONObject(1);						
						PluginResult presult;						
						if (isDVR30Type(device.getString("type")))
							presult = dvrPlugin30.stopVideo(device, camera, callbackId);
						else
							presult = dvrPlugin60.stopVideo(device, camera, callbackId);							
												
						webView.sendPluginResult(presult, callbackId);						
					}
					catch (Exception e)
					{
						callbackContext.error("Exception happened " + e.getMessage());
						Log.d("exception", "stoppped");
					}
				}
			});
		}
		else if (action.equals("stopAllVideos"))
		{
			Log.d(LOG_TAG, "stopAllVideos");
			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Both handlers are shut down whatever devices are open; if the first
						// throws, the second is skipped and only the error is reported.
						dvrPlugin30.shutdownAllVideos((CameraViewContainer)cordova);
						dvrPlugin60.shutdownAllVideos((CameraViewContainer)cordova);
						// The success payload is the callback id string itself.
						callbackContext.success(callbackId);												
					}
					catch (Exception e)
					{
						callbackContext.error("Exception happened " + e.getMessage());
						Log.d("exception", "stoppped");
					}
				}
			});
		}
		else if (action.equals("getCameraOptions"))
		{			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					final JSONObject device;
					final JSONObject camera;
					// Unreadable arguments are ignored without reporting back
					try
					{
						device = args.getJSONObject(0);
						camera = args.getJSONObject(1);
					}
					catch (Exception e)
					{
						// Returning here leaves the JavaScript callback unanswered.
						return;
					}
					try
					{
						PluginResult presult;
						if (isDVR30Type(device.getString("type")))
							presult = dvrPlugin30.getCameraOptions(device, camera, callbackId);
						else
							presult = dvrPlugin60.getCameraOptions(device, camera, callbackId);
						
						webView.sendPluginResult(presult, callbackId);
					}
					catch (Exception e)
					{
						// Nested so that a failure while reporting the error cannot escape the
						// UI-thread runnable.
						try
						{
							callbackContext.error("Exception happened " + e.getMessage());
							Log.d("exception", "stoppped");
						}
						catch (Exception ignored)
						{}
					}
				}
			});
		}
		else if (action.equals("getDVRInformation"))
		{
			Log.d(LOG_TAG, "getDVRInformation");
			
			// Runs on a pool thread so the device lookup does not block the UI thread.
			cordova.getThreadPool().execute(new Runnable()
			{
				public void run()
				{
					try 
					{	
						final JSONObject device = args.getJSONObject(0);
						final String host = device.getString("host");
						// getInt throws when "port" is missing or not numeric; the outer catch
						// then answers the error.
						final Integer port = device.getInt("port");
						final String password = device.getString("password");
						final String userName = device.getString("username");
						// Only the TVR60 path uses this value, so only that path requires it.
						final String bandWidth = isDVR30Type(device.getString("type")) ? null : device.getString("deviceChannel");
						boolean getInfoSuccessfully = true;
						JSONObject deviceInfo = null;						
						// Handler failures are caught separately so the caller gets the specific
						// "Failed to get player info!" error instead of the generic exception
						// message.
						try
						{
							if (isDVR30Type(device.getString("type")))
								deviceInfo = dvrPlugin30.getDVRInformation(host, port, userName, password);
							else
								deviceInfo = dvrPlugin60.getDVRInformation(device.getString("type"), host, port, userName, password, bandWidth);
						}						    	
						catch (Exception e)
						{
							Log.e(LOG_TAG, "Could not get DVR information for host: '" + host + "' and port: " +  Integer.toString(port));
							getInfoSuccessfully = false;
						}
						
						// A handler that returns null without throwing is reported the same way as
						// one that failed.
						if (getInfoSuccessfully && deviceInfo != null)
						{
							PluginResult presult = new PluginResult(PluginResult.Status.OK, deviceInfo);
							webView.sendPluginResult(presult, callbackId);
						}
						else {							
				            PluginResult presult = new PluginResult(PluginResult.Status.ERROR, "Failed to get player info!");
				            webView.sendPluginResult(presult, callbackId);
						}																
					}
					catch (Exception e)
					{
						callbackContext.error("Exception happened " + e.getMessage());
					}
				}
			});
		}
		else if (action.equals("hideNativeViews"))
		{			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Both handlers hide their views; any exception is swallowed and then no
						// reply is sent.
						dvrPlugin30.hideNativeViews();
						dvrPlugin60.hideNativeViews();
						
						PluginResult presult = new PluginResult(PluginResult.Status.OK, "Native views were hidden");
						webView.sendPluginResult(presult, callbackId);						
					}
					catch (Exception e)
					{}
				}
			});
		}
		else if (action.equals("updateLayout"))
		{			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Log.d(LOG_TAG, "updateLayout");
						JSONObject inputParams = args.getJSONObject(0);
						// Both handlers receive the same layout parameters, but only the TVR30
						// handler's result is sent back.
						PluginResult presult30 = dvrPlugin30.updateLayouts((CameraViewContainer) cordova, inputParams);
						dvrPlugin60.updateLayouts((CameraViewContainer) cordova, inputParams);
						webView.sendPluginResult(presult30, callbackId);
					}
					catch (Exception e)
					{}
				}
			});
		}
		else if (action.equals("doPtzControl"))
		{			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{							
						final JSONObject device = args.getJSONObject(0);
						final JSONObject camera = args.getJSONObject(1);
						// Arguments: 0 device, 1 camera, 2 the PTZ command string passed through
						// unchanged.
						final String ptzcommand = args.getString(2);
						
						PluginResult presult;
						if (isDVR30Type(device.getString("type")))
							presult = dvrPlugin30.doPtzControl(device, camera, ptzcommand, callbackId);
						else
							presult = dvrPlugin60.doPtzControl(device, camera, ptzcommand, callbackId);
						webView.sendPluginResult(presult, callbackId);
					}
					catch (Exception e)
					{
						callbackContext.error("Exception happened " + e.getMessage());
					}
				}
			});
		}
		else if (action.equals("setCameraOptions"))
		{
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						final JSONObject device = args.getJSONObject(0);
						final JSONObject camera = args.getJSONObject(1);
						final JSONObject options = args.getJSONObject(2);
						PluginResult presult;
							
						if (isDVR30Type(device.getString("type")))
							presult = dvrPlugin30.setCameraOptions(device, camera, options, callbackId);
						else							
							presult = dvrPlugin60.setCameraOptions(device, camera, options);
							
						webView.sendPluginResult(presult, callbackId);
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "error " + e.getMessage());	
						callbackContext.error("Exception happened " + e.getMessage());
					}
				}
			});					
		}
		else if (action.equals("doCameraSnapshoot"))
		{
			cordova.getThreadPool().execute(new Runnable()
			{
				public void run()
				{
					try
					{
						// Both handlers get the same callbackContext whatever the device type;
						// this runnable sends no result of its own on success.
						dvrPlugin30.doCameraSnapshoot(callbackContext);
						dvrPlugin60.doCameraSnapshoot(callbackContext);
					}	
					catch (Exception e)
					{
						callbackContext.error("Exception happened " + e.getMessage());
						Log.d("exception", "stoppped");
					}
				}
			});
		}
		else if (action.equals("removeDevice"))
		{
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						final JSONObject device = args.getJSONObject(0);
						PluginResult presult;
						if (isDVR30Type(device.getString("type")))
							presult = dvrPlugin30.removeDevice(device);
						else
							presult = dvrPlugin60.removeDevice(device);
						
						webView.sendPluginResult(presult, callbackId);						
					}
					catch (Exception e)
					{}
				}				
			});			
		}
		else if (action.equals("doCameraFirstFrame"))
		{			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						final JSONObject device = args.getJSONObject(0);
						// Argument 1 is an array of cameras; the chosen handler answers through
						// callbackContext, so no result is sent here.
						final JSONArray cameras = args.getJSONArray(1);						 
						
						if (isDVR30Type(device.getString("type")))
							dvrPlugin30.doCameraFirstFrame((CameraViewContainer) cordova, device, cameras, callbackContext);
						else
							dvrPlugin60.doCameraFirstFrame((CameraViewContainer) cordova, device, cameras, callbackContext);						
					}
					catch (Exception e)
					{
						Log.d("exception", "stoppped:" + e.getMessage());
						callbackContext.error("Exception happened " + e.getMessage());
					}
				}				
			});			
		}
		else if (action.equals("updateParentLayout"))
		{
			
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Each key maps to a frame object with x, y, width and height in
						// density-independent units plus a "hidden" flag.
						JSONObject frameViews = args.getJSONObject(0);
						Iterator<String> toks = frameViews.keys();
						while(toks.hasNext()) {
							String tok = toks.next();
							JSONObject params = frameViews.getJSONObject(tok);
							
							DisplayMetrics metrics = new DisplayMetrics();
							// Defaults to 1.0 so that, if no activity is registered yet, the
							// values are used unscaled.
							metrics.density = 1.0F;
							Activity activity = StyxMobileAppMain.activity;
							if (activity != null)
								activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);												
							// Casting truncates toward zero: with density 1.5, x 10.5 and width
							// 100 give left 15 and right 165.
							int x1 = (int) (params.getDouble("x") * metrics.density);
				    		int y1 = (int) (params.getDouble("y") * metrics.density);
				    		int w1 = (int) (params.getDouble("width") * metrics.density);
				    		int h1 = (int) (params.getDouble("height") * metrics.density);
				    		// Any value other than the string "true" counts as visible; a missing
				    		// key throws.
				    		boolean hidden = params.getString("hidden").equals("true");
							Rect frame = new Rect(x1, y1, x1 + w1, y1 + h1);
							((CameraViewContainer) StyxMobileAppMain.activity).updateRootFrame(frame, hidden);
						}
						PluginResult presult = new PluginResult(PluginResult.Status.OK, "Layout updated");
						webView.sendPluginResult(presult, callbackId);
					}																
					catch (Exception e)
					{
						callbackContext.error("Exception happened " + e.getMessage());
						Log.d("exception", "stoppped");
					}
				}
			});			
		}
		else if (action.equals("hideKeyboard"))
		{
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard using the web view's window token; no result is sent
					// back for this action.
					imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
				}
			});
		}
		else if (action.equals("lockScreen"))
	    {
	    	cordova.getActivity().runOnUiThread(new Runnable()
			{    
	    		public void run()
	    		{
	    			// Forces portrait; unlockScreen below restores UNSPECIFIED so the system
	    			// chooses again.
	    			cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		}
			});	    		
	    }	
	    else if (action.equals("unlockScreen"))
	    {
	    	cordova.getActivity().runOnUiThread(new Runnable()
			{    
	    		public void run()
	    		{
	    			cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    		}
			});	    		
	    }
		else
		{			
			// The error is still sent on the UI thread, and returning false also tells Cordova the
			// action is not handled.
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						PluginResult presult = new PluginResult(PluginResult.Status.ERROR, "Invalid method ");
						webView.sendPluginResult(presult, callbackId);
					}
					catch (Exception e)
					{}
				}
			});					
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Case-insensitive: "tvr30" and "TVR31" match, while "TVR3" or "TVR300" do not.
	 */
	private static boolean isDVR30Type(String deviceType)
	{
		return (deviceType.equalsIgnoreCase("TVR30") || deviceType.equalsIgnoreCase("TVR31"));
	}	
}
