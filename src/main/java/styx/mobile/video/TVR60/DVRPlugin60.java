/*
 * Passes camera-view commands from a Cordova plugin to per-device DVRPlayer60 instances and to the
 * native views that show their channels. Two static maps are shared by every instance: players
 * keyed by host, and VideoPlayerCallback objects keyed by view id, each holding its host, channel
 * and view. Starting a video gets or creates the host's player, replaces any callback for the same
 * view id, registers the new one and can restart players on worker threads. Stopping, removing and
 * shutting down walk these maps to unregister callbacks, remove views and stop players.
 * First-frame requests build temporary views, start the player, wait, collect the result and then
 * tear that host down again.
 */
package styx.mobile.video.TVR60;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import styx.mobile.video.CameraView;
import styx.mobile.video.CameraViewContainer;
import styx.mobile.video.Constants;
import styx.mobile.video.R;
import styx.mobile.video.StyxMobileAppMain;
import styx.mobile.video.TVR30.Helper;

@SuppressLint("DefaultLocale")
public class DVRPlugin60 {

	/**
	 * Keyed by host only, so port, credentials and device channel are fixed by whichever call
	 * first created the entry.
	 */
	private static final HashMap<String, DVRPlayer60> PLAYERS = new HashMap<String, DVRPlayer60>();

	/**
	 * Keyed by view id; several entries may share one host, and stopVideo counts them to decide
	 * whether that host's player can be stopped.
	 */
	private static final HashMap<String, VideoPlayerCallback> PLAYERCALLBACKS = new HashMap<String, VideoPlayerCallback>();

	/**
	 * Supplies the Cordova thread pool, activity and web view used by startVideo, the first-frame
	 * code and each new VideoPlayerCallback, so it must be set before those run.
	 */
	private CordovaPlugin plugin;

	public void setPlugin(CordovaPlugin plugin) {
		this.plugin = plugin;
	}

	public CordovaPlugin getPlugin() {
		return plugin;
	}

	public JSONObject getDVRInformation(String type, String host, int port, String username, 
			String password, String deviceChannel) {

		// Goes through getPlayer, so this call also leaves the host's player in the shared map if
		// it was not there already.
		DVRPlayer60 player = getPlayer(host, port, username, password, deviceChannel);
		return player.getDVRInformation(type);
	}

	/**
	 * Synchronized on the class, so concurrent calls for one host share a single player; a later
	 * call with a different port or different credentials for a known host gets the existing
	 * player back unchanged.
	 */
	private static synchronized DVRPlayer60 getPlayer(String host, int port, String username, 
			String password, String deviceChannel) {
		DVRPlayer60 player;
		player = PLAYERS.get(host);
		if(player == null) {
			player = new DVRPlayer60(host, port, username, password, deviceChannel);
			PLAYERS.put(host, player);
		}
		return player;
	}

	/**
	 * options maps each view id to an object with x, y, width and height in density-independent
	 * units, plus a hidden string. Ids with no callback are skipped, and a missing key in a
	 * matched entry throws JSONException.
	 */
	public PluginResult updateLayouts(CameraViewContainer cameraViewContainer, JSONObject options) throws JSONException {
		for(Iterator<String> iterator = options.keys(); iterator.hasNext();) {
			String cameraId = iterator.next();
			
			VideoPlayerCallback callback = PLAYERCALLBACKS.get(cameraId);
			if(callback != null) {
				JSONObject layoutOptions = options.getJSONObject(cameraId);

				// Density starts at 1, so values pass through unscaled when the container is null
				// and no real metrics are filled in.
				DisplayMetrics metrics = new DisplayMetrics();
				metrics.density = 1;

				Activity activity = (Activity) cameraViewContainer;
				if (activity != null) {
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				}

				// Example: x of 10.4 at density 2.0 gives 20.8, which rounds to 21 pixels. Width
				// and height are scaled the same way and added to x and y to form the rect's right
				// and bottom edges.
				int x = (int)Math.round(layoutOptions.getDouble("x") * metrics.density);
				int y = (int)Math.round(layoutOptions.getDouble("y") * metrics.density);
				int width = (int)Math.round(layoutOptions.getDouble("width") * metrics.density);
				int height= (int)Math.round(layoutOptions.getDouble("height") * metrics.density);
				Rect rect = new Rect(x,y,x+width,y+height);
				// Only the exact text "true" hides the view; any other value shows it.
				boolean hidden = layoutOptions.getString("hidden").equals("true");

				Log.d("DVRPlugin60", "Rect (" + x +", "+y + ", "+ width +", "+ height +")");

				callback.updateViewFrame(cameraViewContainer, rect, hidden);

			}
		}
		// Returns OK even when no id matched a callback.
		return new PluginResult(PluginResult.Status.OK, "Layout updated");		
	}

	/**
	 * Teardown runs in this order: every view is shut down, then each player has its callbacks
	 * detached and is stopped, then the views leave the container and both maps are emptied.
	 */
	public void shutdownAllVideos(CameraViewContainer cameraViewContainer) {

		Iterator<Map.Entry<String, VideoPlayerCallback>>  viewCallbacks = PLAYERCALLBACKS.entrySet().iterator();
		while (viewCallbacks.hasNext()) {

			Map.Entry<String, VideoPlayerCallback> entry = viewCallbacks.next();
			VideoPlayerCallback playerCallback = entry.getValue();
			CameraView csv = playerCallback.getView();
			csv.shutdown();
		}
	
		Iterator<Map.Entry<String, DVRPlayer60>> players = PLAYERS.entrySet().iterator();
		while(players.hasNext()) {
			Map.Entry<String, DVRPlayer60> entry = players.next();
			DVRPlayer60 player = entry.getValue();
			player.unregisterAllCallbacks();
			player.stop();
		}
		
		// The players were already stopped above, so clearing their map just drops them.
		removeAllCallbacks(cameraViewContainer);
		PLAYERS.clear();
	}

	/**
	 * Stops one channel on the device's player and removes that channel's view. Any exception,
	 * such as a null player for an unknown host, becomes an ERROR result instead of being thrown.
	 */
	public PluginResult stopVideo(JSONObject device, JSONObject camera, String callbackId) throws JSONException {
		PluginResult pluginResult;
		String viewId = null;

		try {
			DVRPlayer60 player = PLAYERS.get(device.getString("host"));
			int channel = camera.getInt("cameraNumber");
			player.unregisterCallback(channel);
			player.stopChannel(channel);

			// Counts the host's callbacks other than those on the stopped channel. For example, a
			// host with views on channels 1 and 2 that stops channel 2 ends at 1, so its player
			// keeps running.
			int countCallbacks = 0;
			Iterator<Map.Entry<String, VideoPlayerCallback>>  removeCallbacks = PLAYERCALLBACKS.entrySet().iterator();
			while (removeCallbacks.hasNext()) {
				Map.Entry<String, VideoPlayerCallback> entry = removeCallbacks.next();
				VideoPlayerCallback callBack = entry.getValue();
				if(callBack.getHost().equals(device.getString("host"))) {
					countCallbacks++;
					if(callBack.getChannel() == channel) {
						// If several views show this channel, viewId keeps only the last key
						// found, and only that entry is removed from the map below.
						viewId = entry.getKey();
						countCallbacks--;
						callBack.setIsActive(false);
						CameraView csv = callBack.getView();
						csv.shutdown();
						callBack.removeView();
					}
				}
			}

			// The removal waits until after the loop, because changing the map while its entry
			// iterator runs would throw ConcurrentModificationException.
			if(viewId != null) {
				PLAYERCALLBACKS.remove(viewId);
			}
			// if it is the last channel remove device
			if(countCallbacks == 0) {
				// Zero means no other view on this host remains, so the player is stopped and
				// forgotten.
				player.stop();
				PLAYERS.remove(device.getString("host"));
			}

			pluginResult = new PluginResult(PluginResult.Status.OK, "Camera stopped successfully");
		} catch(Exception ex) {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Camera stopped error happened");
		}				
		return pluginResult;
	}

	/**
	 * options is a query string parsed by Helper. x, y, width, height and hidden must all be
	 * present; a missing one reaches parseDouble or equals as null and throws.
	 */
	public PluginResult startVideo(final CameraViewContainer cameraViewContainer, final String viewId, JSONObject device, JSONObject camera, 
			String options, final String tapJavaScript, boolean restartPlayer) throws JSONException {
		// Parse options
		HashMap<String, String> optionsMap = Helper.parseQueryParams(options);

		// Get variables from device
		String host = device.getString("host");
		String username = device.getString("username");
		String password = device.getString("password");
		String deviceChannel = device.getString("deviceChannel");
		String cameraType = device.getString("type");
		int port = device.getInt("port");
		
		// Get variables from camera
		int channel = camera.getInt("cameraNumber");

		Log.d("DVRPlugin60", "start video for channel:" + channel);
		Log.d("DVRPlugin60", "restart:" + restartPlayer);
		
		DisplayMetrics metrics = new DisplayMetrics();
        metrics.density=1;
        
        Activity activity = (Activity) cameraViewContainer;
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
       
		double xValue = Double.parseDouble(optionsMap.get("x"));
		double yValue = Double.parseDouble(optionsMap.get("y"));
		double widthValue = Double.parseDouble(optionsMap.get("width"));
		double heightValue = Double.parseDouble(optionsMap.get("height"));
		
		// Example: a width of 160 at density 1.5 gives 240 pixels, so the rect spans from x to
		// x+240.
		int x = (int) Math.round(xValue * metrics.density);
		int y = (int) Math.round(yValue * metrics.density);
		int width = (int) Math.round(widthValue * metrics.density);
		int height = (int) Math.round(heightValue * metrics.density);
		
		Rect rect = new Rect(x,y,x+width,y+height);
		Log.d("DVRPlugin60", "Rect (" + x +", "+y + ", "+ width +", "+ height +")");
		
		boolean hidden = optionsMap.get("hidden").equals("true");
		// fullscreenVideo is optional and defaults to false.
		boolean isFullScreen = false;
		if(optionsMap.containsKey("fullscreenVideo")) {
			isFullScreen = optionsMap.get("fullscreenVideo").equals("true");
		}
		
		// Get player (create if necessary)
		DVRPlayer60 player = getPlayer(host, port, username, password, deviceChannel);

		// Reusing a viewId replaces its old view and unregisters the old view's channel on its
		// host's player before the new callback is added.
		VideoPlayerCallback callBack = getPlayerCallback(viewId);
		if(callBack != null) {
			removeCallback(cameraViewContainer, viewId, true);
			// The old callback's host may differ from this call's host and may already have no
			// player, hence the lookup by the old host and the containment check.
			if(PLAYERS.containsKey(callBack.getHost())) {
				PLAYERS.get(callBack.getHost()).unregisterCallback(callBack.getChannel());
			}
		}

		// Constructing the callback adds its view to the container, so the view exists before the
		// player is told about the channel.
		callBack = new VideoPlayerCallback(this.plugin, cameraViewContainer, channel, host, viewId,
						isFullScreen, rect, hidden, tapJavaScript, cameraType);
		PLAYERCALLBACKS.put(viewId, callBack);
		player.registerCallback(callBack, channel);
		
		// A restart or full-screen request restarts every known player, not just this host's. Each
		// restart runs on the Cordova thread pool, so this call returns without waiting for them.
		if(restartPlayer || isFullScreen) {
			Iterator<Map.Entry<String, DVRPlayer60>> streamPlayers = PLAYERS.entrySet().iterator();
			while(streamPlayers.hasNext()) {
				final Map.Entry<String, DVRPlayer60> entry = streamPlayers.next();
				final DVRPlayer60 aPlayer = entry.getValue();
				plugin.cordova.getThreadPool().execute(new Runnable()
					{
						@Override
						public void run() {
							boolean[] chState = aPlayer.getActiveChannels();
							boolean status = aPlayer.startPlayer(chState);
							if(!status) {
								// On a failed start the page's handleLoginTimeout receives the
								// host. Then every view on that host is removed from the screen,
								// while its callbacks stay in the map.
								String jsHandleTimeout = String.format("handleLoginTimeout(\"%s\")", aPlayer.getHost());
								plugin.webView.sendJavascript(jsHandleTimeout);
								// PLAYERCALLBACKS is only read on the UI thread.
								plugin.cordova.getActivity().runOnUiThread(new Runnable() {
									public void run() {
										Iterator<Map.Entry<String, VideoPlayerCallback>>  callbacks = PLAYERCALLBACKS.entrySet().iterator();
										while (callbacks.hasNext()) {
											Map.Entry<String, VideoPlayerCallback> callbackEntry = callbacks.next();
											VideoPlayerCallback playerCallback = callbackEntry.getValue();
											if(playerCallback.getHost().equals(aPlayer.getHost())) {
												playerCallback.removeView();
											}
										}
									}
								});
								return;
							}
						}
					});
			}
		}

		// The result echoes the view id and the camera's id; camera must contain an id, or get
		// throws JSONException.
		JSONObject messageData = new JSONObject();
		messageData.put("viewId", viewId);
		messageData.put("cameraId", camera.get("id"));
		return new PluginResult(PluginResult.Status.OK, messageData);
	}

	/**
	 * Does nothing when no view exists. Otherwise it uses the player of the first callback in
	 * HashMap iteration order, which is unspecified, so with several hosts any one of them may be
	 * chosen.
	 */
	public void doCameraSnapshoot(CallbackContext callbackContext) {
		if(PLAYERCALLBACKS.size() == 0) return;

		Collection<VideoPlayerCallback> values = PLAYERCALLBACKS.values();
		Iterator<VideoPlayerCallback> iterator = values.iterator();
		VideoPlayerCallback callBack = iterator.next();
		String host = callBack.getHost();
		DVRPlayer60 player = PLAYERS.get(host);
		player.doCameraSnapshoot(callbackContext);
	}

	public PluginResult doPtzControl(JSONObject device, JSONObject camera, String options, String callbackId) throws JSONException {
		DVRPlayer60 player = PLAYERS.get(device.getString("host"));

		// Get ptz action
		HashMap<String, String> optionsMap = Helper.parseQueryParams(options);
		// The PTZ speed comes from an app string resource and must parse as an integer; the host's
		// player must already exist, or the call below throws NullPointerException.
		String ptzSpeed = StyxMobileAppMain.activity.getApplicationContext().getString(R.string.TVR60_PTZSpeed);

		int channelId = camera.getInt("cameraNumber");
		return player.executePTZCommand(optionsMap, Integer.parseInt(ptzSpeed), channelId, callbackId);
	}

	public PluginResult setCameraOptions(JSONObject device, JSONObject camera, JSONObject options) 
			throws JSONException {
		DVRPlayer60 player = PLAYERS.get(device.getString("host"));
		Map<String, Object> map = new HashMap<String, Object>();
		// Each of the four settings must be present as a value whose text parses as an integer.
		// The parsed numbers are passed on under the same Constants keys.
		map.put(Constants.CAMERA_BRIGHTNESS, Integer.parseInt(options.getString(Constants.CAMERA_BRIGHTNESS)));
		map.put(Constants.CAMERA_CONTRAST, Integer.parseInt(options.getString(Constants.CAMERA_CONTRAST)));
		map.put(Constants.CAMERA_HUE, Integer.parseInt(options.getString(Constants.CAMERA_HUE)));
		map.put(Constants.CAMERA_SATURATION, Integer.parseInt(options.getString(Constants.CAMERA_SATURATION)));
		
		int channelId = camera.getInt("cameraNumber");
		return player.updateCameraSettings(map, channelId);
	}

	public PluginResult getCameraOptions(JSONObject device, JSONObject camera, String callbackId) 
			throws JSONException {
		DVRPlayer60 player = PLAYERS.get(device.getString("host"));
		
		int channelId = camera.getInt("cameraNumber");
		return player.getCameraSettings(channelId);
	}

	/**
	 * Stops and forgets the host's player but leaves its callbacks and views in place. It reports
	 * OK whether or not the host was known.
	 */
	public PluginResult removeDevice (JSONObject device) throws JSONException {
		DVRPlayer60 player = PLAYERS.get(device.getString("host"));
		if (player != null) {
			player.stop();
			PLAYERS.remove(device.getString("host"));
		}
		return new PluginResult(PluginResult.Status.OK, "device removed");
	}

	public void doCameraFirstFrame(CameraViewContainer cameraViewContainer, JSONObject device, 
			final JSONArray cameras, final CallbackContext callbackContext) throws JSONException {
		// Device types TVN20, TVN21 and TVN50 take the NVR path below; every other type lets the
		// player build the first-frame result directly.
		boolean isNVR=false;
		
		String cameraType = device.getString("type");
		if(cameraType.equals("TVN20") || 
				cameraType.equals("TVN21") ||
				cameraType.equals("TVN50")) {
			isNVR=true;
		}

		String username = device.getString("username");
		String password = device.getString("password");
		final String host = device.getString("host");
		String deviceChannel = device.getString("deviceChannel");
		int port = device.getInt("port");

		final DVRPlayer60 player = getPlayer(host, port, username, password, deviceChannel);
		// On the non-NVR path the player gets this plugin and the callback context, then its map
		// entry is dropped without being stopped here.
		if(!isNVR) {
			// DVR case
			player.doCameraFirstFrame(this, cameras, callbackContext);

			// Remove no longer used player
			PLAYERS.remove(host);
		} else {
			// NVR case
			try {
				// Create a view for all DVR cameras
				int totalCameras = cameras.length();
				
				// device height
				DisplayMetrics metrics = new DisplayMetrics();
		        metrics.density=1;

				Activity activity = (Activity) cameraViewContainer;
				if (activity != null) {
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				}
				
				final String callbackId = callbackContext.getCallbackId();
				int i=0;
				for(i=0; i<totalCameras; i++) {
					JSONObject camera = cameras.getJSONObject(i);
					int channel = camera.getInt("cameraNumber");
					
					// Views sit from x -80 to 0, left of the container's origin, in a column of 80
					// by 60 units stepping 62 units down from 120. At density 2 for i = 1, y =
					// (62+120)*2 = 364 pixels and the height is 120.
					int x = Math.round(-80 * metrics.density);
					int y = Math.round((i*62+120) * metrics.density);
					int width = Math.round(80 * metrics.density);
					int height = Math.round(60 * metrics.density);
					Rect rect = new Rect(x,y,x+width,y+height);
					Log.d("DVRPlugin60", "Rect (" + x +", "+y + ", "+ width +", "+ height +")");

					// The view id is the callback id with the channel appended, so id "cb7" and
					// channel 3 give "cb73". Repeating a request with the same callback id
					// replaces the earlier views.
					String viewId= callbackId + channel;
					final VideoPlayerCallback callBack = getPlayerCallback(viewId);
					if(callBack != null) {
						removeCallback(cameraViewContainer, viewId, true);
						player.unregisterCallback(channel);
					}
					
					// These views are neither full screen nor hidden, and their tap script is
					// empty.
					VideoPlayerCallback callback = new VideoPlayerCallback(this.plugin, cameraViewContainer, channel, host, viewId,
									false, rect, false, "", cameraType);
					PLAYERCALLBACKS.put(viewId, callback);
					player.registerCallback(callback, channel);

					// Compares by reference to find the array's final element, so the player
					// starts only once, after every channel has been registered.
					if(camera == cameras.getJSONObject(totalCameras - 1)) {
						boolean[] chState = player.getActiveChannels();
						boolean status = player.startPlayer(chState);
						// After an error no frame grab is scheduled.
						if(status == false) {
							// The Cordova interface is cast to the view container here, so it must
							// implement CameraViewContainer.
							shutdownHostVideos((CameraViewContainer) plugin.cordova, host);
							callbackContext.error("Error");
							return;
						}
						
						((CordovaInterface) cameraViewContainer).getThreadPool().execute(new Runnable()
						{
							public void run()
							{
								// Polls up to 8 times at one-second intervals for the player to
								// start, then waits 2 more seconds, so the first-frame call comes
								// after about 3 to 10 seconds. An interrupt only cuts the wait
								// short.
								try {
									int count = 0;
									while(!player.hasStarted() && count < 8) {
										Thread.sleep(1000); // sleep for 1 second
										count++;
									}

									Thread.sleep(2000); // sleep for 2 seconds
								} catch (InterruptedException e) {}

								final JSONObject jsonResult = player.doCameraFirstFrame(DVRPlugin60.this, cameras, null);

								plugin.cordova.getActivity().runOnUiThread(new Runnable()
								{
									public void run()
									{
										// The host's temporary views and its player are torn down
										// on the UI thread, while success is sent from the worker
										// thread without waiting for that teardown.
										shutdownHostVideos((CameraViewContainer) plugin.cordova, host);
									}   
								});
				
								callbackContext.success(jsonResult);
							}
						});
					}
				}
			} catch (JSONException e) {
				// A malformed camera entry reports the JSON error and removes the host's player
				// entry; views already created for earlier cameras stay.
				callbackContext.error(e.getMessage());
				if(PLAYERS.containsKey(host)){
					PLAYERS.remove(host);
				}
			}
		}
	}

	/**
	 * Runs the start, wait and first-frame sequence on an AsyncTask. The background part starts
	 * the player, waits 5 seconds and gets the first-frame result. onPostExecute then tears the
	 * host down on the UI thread and answers the callback.
	 */
	public void startAsyncTask (DVRPlayer60 player, final String host, String callbackId, 
			CallbackContext callbackContext, JSONArray cameras) {

		// Bundles the arguments into the single parameter that the AsyncTask hands to
		// doInBackground.
		class FirstFrameParameters60 {
			DVRPlayer60 player;
			String host;
			String callbackId;
			CallbackContext callbackContext;
			JSONArray cameras;

			FirstFrameParameters60 (DVRPlayer60 player, String host, String callbackId, CallbackContext callbackContext, JSONArray cameras) {
				this.player = player;
				this.host = host;
				this.callbackId = callbackId;
				this.callbackContext = callbackContext;
				this.cameras = cameras;
			}
		}

		FirstFrameParameters60 parameters = new FirstFrameParameters60(player, host, callbackId, callbackContext, cameras);

		class FirstFrameTask extends AsyncTask<FirstFrameParameters60, Integer, ResultParameters60>{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(ResultParameters60 result) {
				// A null result means the player failed to start. Either way this host's views are
				// removed and its player stopped here, once, on the UI thread.
				shutdownHostVideos((CameraViewContainer) plugin.cordova, host);
				if(result.result == null) {
					result.callbackContext.error("Error");
				} else {
					result.callbackContext.success(result.result);
				}
			}

			@Override
			protected ResultParameters60 doInBackground(FirstFrameParameters60... parameters) {
				// Only the first parameter is read, matching the single object passed to execute
				// below.
				String callbackId = parameters[0].callbackId;
				CallbackContext callbackContext = parameters[0].callbackContext;
				DVRPlayer60 player = parameters[0].player;
				JSONArray cameras = parameters[0].cameras;
				boolean[] chState = player.getActiveChannels();
				boolean status = player.startPlayer(chState);
				if(status == false) {
					// The callback context still travels with a failed result, so onPostExecute
					// can report the error.
					return new ResultParameters60(callbackContext, null, callbackId);
				}

				try {
					// A fixed 5-second wait, instead of polling hasStarted as the NVR path does;
					// an interrupt just ends the wait early.
					Thread.sleep(5000); // sleep for 5 second
				} catch (InterruptedException e) {}

				JSONObject jsonResult = player.doCameraFirstFrame(DVRPlugin60.this, cameras, null);

				return new ResultParameters60(callbackContext, jsonResult, callbackId);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		}

		FirstFrameTask task = new FirstFrameTask();
		task.execute(parameters);
	}

	/**
	 * Sets every view to GONE without touching callbacks or players. updateLayouts with hidden
	 * false shows a view again through showView.
	 */
	public void hideNativeViews() {
		for (Iterator<Map.Entry<String, VideoPlayerCallback>> it = PLAYERCALLBACKS.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, VideoPlayerCallback> entry = it.next();
			VideoPlayerCallback callback = entry.getValue();
			callback.hideView();
		}
	}

	/**
	 * Removes one host's views and stops its player; other devices' videos keep playing.
	 */
	private void shutdownHostVideos(CameraViewContainer cameraViewContainer, String host) {
		// Entries are dropped through the iterator's own remove, which is why removeCallback is
		// told not to delete from the map itself.
		for (Iterator<Map.Entry<String, VideoPlayerCallback>> it = PLAYERCALLBACKS.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, VideoPlayerCallback> entry = it.next();
			if (entry.getValue().getHost().equals(host)) {
				removeCallback(cameraViewContainer, entry.getKey(), false);
				it.remove();
			}
		}
		// remove returns null for an unknown host, in which case nothing is stopped.
		DVRPlayer60 player = PLAYERS.remove(host);
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * Marks the callback inactive, shuts its view down, and then takes the view out of the
	 * container. Passing deleteCallback false leaves the map entry for callers that are iterating
	 * the map.
	 */
	private void removeCallback(CameraViewContainer cameraViewContainer, String callback, Boolean deleteCallback)
	{
		VideoPlayerCallback videoPlayerCallback;
		if(PLAYERCALLBACKS.containsKey(callback)) {
			videoPlayerCallback = PLAYERCALLBACKS.get(callback);
			videoPlayerCallback.setIsActive(false);
			CameraView csv = videoPlayerCallback.getView();
			csv.shutdown();
			cameraViewContainer.removeView(videoPlayerCallback.getView());
			if(deleteCallback){
				PLAYERCALLBACKS.remove(callback);
			}
		}
	}
	
	private void removeAllCallbacks(CameraViewContainer cameraViewContainer) {
		// The loop only reads the map, and the map is cleared once afterwards, so it is never
		// modified during the iteration.
		for(String key : PLAYERCALLBACKS.keySet()) {
			removeCallback(cameraViewContainer, key, false);
		}

		PLAYERCALLBACKS.clear();
	}

	/**
	 * Returns null when no callback has that view id.
	 */
	private static VideoPlayerCallback getPlayerCallback(String callback)
	{
		VideoPlayerCallback playerCallback = null;
		if(PLAYERCALLBACKS.containsKey(callback)) {
			playerCallback = PLAYERCALLBACKS.get(callback);
		}
		return playerCallback;
	}
}
