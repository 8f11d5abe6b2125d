/*
 * Runs DVR live video for a Cordova plugin: one DVRPlayer per host and one VideoPlayerCallback per
 * native view live in two static maps that every instance shares, and each public method serves
 * one JavaScript request. startVideo, getDVRInformation or doCameraFirstFrame create a host's
 * player; stopVideo, doPtzControl and setCameraOptions then find it by host alone. Callbacks
 * register a channel on their host's player, and a player is started with one flag per channel
 * built from the callbacks for its host. setPlugin must be called before any method that uses the
 * thread pool, activity or web view.
 */
package styx.mobile.video.TVR30;

import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import styx.mobile.video.CameraViewContainer;
import styx.mobile.video.Constants;

public class DVRPlugin30 {

	private static final String LOG_TAG = "DVRPlugin30";
	/**
	 * Players are keyed by host alone, so two devices on one host with different ports share
	 * whichever player was created first; being static, the map outlives any one instance.
	 */
	private static final HashMap<String, DVRPlayer> PLAYERS = new HashMap<String, DVRPlayer>();
	/**
	 * Keys are view callback ids from startVideo, or "<callbackId>_<channel>" for the hidden views
	 * made by doCameraFirstFrame.
	 */
	private static final HashMap<String, VideoPlayerCallback> PLAYERCALLBACKS = new HashMap<String, VideoPlayerCallback>();
	public boolean backgroundFinished=false;
	/**
	 * STOP commands get their own manager, so a stop can be issued while a movement command is
	 * still running on ptzManager.
	 */
	private PTZManager ptzManager = new PTZManager(this);
    private PTZManager ptzStopManager = new PTZManager(this);
	private CameraSettingsManager camSettingsManager = new CameraSettingsManager(this);

	/**
	 * Supplies the thread pool, activity and web view, and is handed to each new
	 * VideoPlayerCallback; it stays null until setPlugin is called.
	 */
	private CordovaPlugin plugin;
	
	public void setPlugin(CordovaPlugin plugin) {
		this.plugin = plugin;
	}
	
	public CordovaPlugin getPlugin() {
		return this.plugin;
	}

	/**
	 * Only the lookup runs under the DVRPlayer class lock; when a player already exists, it keeps
	 * the credentials it was created with and these arguments are ignored.
	 */
	public JSONObject getDVRInformation(String host, int port, String username, String password) throws JSONException {
		DVRPlayer player;
		synchronized (DVRPlayer.class) {
			player = PLAYERS.get(host);
		}
		if (player == null) {
			player = new DVRPlayer(this, host, port, username, password);
			PLAYERS.put(host, player);
		}

		JSONObject domInfo = player.getDomInfo();
		JSONObject result = new JSONObject();
		// getInt and getJSONArray throw JSONException if the dom info lacks a key, and that
		// exception reaches the caller.
		result.put("maxChannels", domInfo.getInt("CHANNELS"));
		result.put("cameraTitles", domInfo.getJSONArray("CAMERA_TITLE"));
		
		switch(domInfo.getInt("MODEL_ID")){			
			case 97:
			    result.put("deviceType", "TVR30");
			    break;
			case 105:
			    result.put("deviceType", "TVR31");
				break;			
			default:
				result.put("deviceType", "Unsupported");
				break;			
		}		
		
		// supportsPTZ carries the raw per-channel DOME_PROTOCOL array, not a boolean.
		result.put("supportsPTZ", domInfo.getJSONArray("DOME_PROTOCOL"));
		return result;
	}

	/**
	 * Returns OK as soon as the view is registered; the player itself starts later on the thread
	 * pool, and a failed start is reported to the page through handleLoginTimeout.
	 */
	public PluginResult startVideo(CameraViewContainer ctx, final String callbackId, JSONObject device, JSONObject camera, String query, final String tapJS, final boolean restartPlayer) throws JSONException {
		HashMap<String, String> queryParams = Helper.parseQueryParams(query);
		final String username = device.getString("username");
		final String password = device.getString("password");
		final String host = device.getString("host");
		final String type = device.getString("type");
		final int port = device.getInt("port");

		final int channel = camera.getInt("cameraNumber");

		DisplayMetrics metrics = new DisplayMetrics();
		// Density stays 1 when ctx is null, so the frame is then used unscaled.
		metrics.density = 1F;
		Activity activity = (Activity)ctx;
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		// Scale the requested frame by the screen density
		int x = (int)(Double.parseDouble(queryParams.get("x")) * metrics.density);
		int y = (int)(Double.parseDouble(queryParams.get("y")) * metrics.density);
		int frameWidth = (int)(Double.parseDouble(queryParams.get("width")) * metrics.density);
		int frameHeight = (int)(Double.parseDouble(queryParams.get("height")) * metrics.density);
		// For example, x=10, y=20, width=100, height=50 at density 1.5 gives Rect(15, 30, 165,
		// 105).
		final Rect frame = new Rect(x, y, x + frameWidth, y + frameHeight);

		// The query must contain hidden, x, y, width and height; a missing key makes get return
		// null, and the call throws.
		final boolean isHidden = queryParams.get("hidden").equals("true");
		boolean isFullscreen = false;

		// fullscreenVideo is optional and defaults to false.
		if (queryParams.containsKey("fullscreenVideo")) {
			isFullscreen = queryParams.get("fullscreenVideo").equals("true");
		}
		DVRPlayer player;
		synchronized (DVRPlayer.class) {
			player = PLAYERS.get(host);
		}
		if (player == null) {
			player = new DVRPlayer(this, host, port, username, password);
			PLAYERS.put(host, player);
		}

		// Reusing a callbackId replaces the earlier view. The old view is shut down and removed,
		// and the old view's channel is unregistered before the new callback is registered.
		VideoPlayerCallback oldCallback = getPlayerCallback(callbackId);
		if (oldCallback != null) {
			removeCallback(ctx, callbackId, true);
			player.unregisterCallback(oldCallback.getChannel());
		}
		// The new callback records host and channel; stopVideo, getActiveChannels and the failure
		// handler below match callbacks on these.
		final VideoPlayerCallback playerCallback = new VideoPlayerCallback(plugin, ctx, channel, host, callbackId, isFullscreen, frame, isHidden, tapJS, type);
		PLAYERCALLBACKS.put(callbackId, playerCallback);
		player.registerCallback(playerCallback, channel);

		// On restart or fullscreen, every known player is restarted, not only this one. Each
		// restart runs on the Cordova thread pool with the channels that have callbacks for that
		// player's host now, as the restart reads PLAYERCALLBACKS only on this, the UI thread.
		if (restartPlayer || isFullscreen) {
			Iterator<Map.Entry<String, DVRPlayer>> iterator = PLAYERS.entrySet().iterator();			
			while (iterator.hasNext()) {
				Map.Entry<String, DVRPlayer> entry = iterator.next();
				final String ahost = entry.getKey();
				final DVRPlayer aPlayer = entry.getValue();							
				final boolean[] channels = getActiveChannels(PLAYERCALLBACKS, ahost);
				
				plugin.cordova.getThreadPool().execute(new Runnable() {
					public void run() {												
						
						// A failed start tells the page the host name, then removes every view for
						// that host on the UI thread; the callbacks stay in PLAYERCALLBACKS.
						if (!aPlayer.startPlayer(channels)) {
							String command = String.format("handleLoginTimeout(\"%s\")", aPlayer.getHost());
							plugin.webView.sendJavascript(command);				
							
							plugin.cordova.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Iterator<Map.Entry<String, VideoPlayerCallback>> itCallbacks = PLAYERCALLBACKS.entrySet().iterator();									
									while (itCallbacks.hasNext()) {														
										Map.Entry<String, VideoPlayerCallback> playerCallbacksEntry = itCallbacks.next();
										VideoPlayerCallback currentPlayerCallback = playerCallbacksEntry.getValue();
										if(currentPlayerCallback.getHost().equals(aPlayer.getHost())){
											currentPlayerCallback.removeView();		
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
		JSONObject result = new JSONObject();
		result.put("viewId", callbackId);
		result.put("cameraId", camera.get("id"));
		return new PluginResult(PluginResult.Status.OK, result);
	}
	
	
	/**
	 * Order matters: views are shut down first, then each player drops its callbacks and stops,
	 * then the views are removed and both maps are emptied, so no player keeps streaming into a
	 * removed view.
	 */
	public void shutdownAllVideos(CameraViewContainer ctx) {

		Iterator<Map.Entry<String, VideoPlayerCallback>> itCallbacks = PLAYERCALLBACKS.entrySet().iterator();									
		while (itCallbacks.hasNext()) {														
			Map.Entry<String, VideoPlayerCallback> entry = itCallbacks.next();
			entry.getValue().getView().shutdown();
		}		
		
		Iterator<Map.Entry<String, DVRPlayer>> itPlayers = PLAYERS.entrySet().iterator();			
		while (itPlayers.hasNext()) {												
			Map.Entry<String, DVRPlayer> entry = itPlayers.next();
			DVRPlayer player = entry.getValue();	
			player.unregisterAllCallbacks();
			player.stopPlayer();	
		}				
		if(CameraViewContainer.class.isAssignableFrom(ctx.getClass())){
			removeAllCallbacks(ctx);			
		}
		PLAYERS.clear();	
	}

	/**
	 * Returns the same fixed values for any device and camera; no argument is read.
	 */
	public PluginResult getCameraOptions(JSONObject device, JSONObject camera, String callbackId) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("brightness", 60);
		result.put("contrast", 70);
		result.put("saturation", 60);
		result.put("hue", 60);
		return new PluginResult(PluginResult.Status.OK, result);
	}

	/**
	 * Unregisters and stops the camera's channel, then counts the host's remaining callbacks on
	 * other channels; the player is stopped and dropped only when that count is zero. Any
	 * exception, such as no player for the host, becomes an ERROR result.
	 */
	public PluginResult stopVideo(JSONObject device, JSONObject camera, String callbackId) throws JSONException {
		PluginResult result;
		try {
			final DVRPlayer player = PLAYERS.get(device.getString("host"));
			final int playerCallbackChannel = camera.getInt("cameraNumber");
			player.unregisterCallback(playerCallbackChannel);
			player.stopChannel(playerCallbackChannel);
			int playerCount = 0;
			String foundCallback = null;
			Iterator<Map.Entry<String, VideoPlayerCallback>> itCallbacks = PLAYERCALLBACKS.entrySet().iterator();									
			while (itCallbacks.hasNext()) {
				Map.Entry<String, VideoPlayerCallback> entry = itCallbacks.next();
				final VideoPlayerCallback playerCallback = entry.getValue();
				if(playerCallback.getHost().equals(device.getString("host"))){
					playerCount ++;
					// Example: a host with callbacks on channels 1 and 3, stopping 3, ends with
					// playerCount 1, so the player keeps running; with only channel 3, the count
					// returns to 0.
					if(playerCallback.getChannel() == playerCallbackChannel){
						foundCallback = entry.getKey();
						playerCount--;	
						final CameraViewContainer ctx = (CameraViewContainer)plugin.cordova.getActivity();					
						
						// View shutdown and removal are posted to the UI thread, while the map
						// entry is removed right away below.
						plugin.cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								playerCallback.setIsActive(false);
								playerCallback.getView().shutdown();
								ctx.removeView(playerCallback.getView());											
							}
						});	
					}
				}
			}	
			// Removal waits until the loop ends, because removing from a HashMap while iterating
			// its entry set other than through the iterator throws
			// ConcurrentModificationException.
			if (foundCallback != null) {
				PLAYERCALLBACKS.remove(foundCallback);
			}	
			if (playerCount == 0) {
				player.stopPlayer();
				PLAYERS.remove(device.getString("host"));	
			}
			result = new PluginResult(PluginResult.Status.OK, "Camera stopped successfully");	
		} catch (Exception e1) {
			result = new PluginResult(PluginResult.Status.ERROR, "Camera stopped error happened");								
		}		
		return result;
	}

    /**
     * Registers one hidden callback per camera under "<callbackId>_<channel>" and starts the
     * thumbnail task after the last one. With an empty cameras array no task starts and
     * callbackContext is never answered.
     */
    public void doCameraFirstFrame(CameraViewContainer ctx, JSONObject device, JSONArray cameras, CallbackContext callbackContext) throws JSONException{
		DVRPlayer player = PLAYERS.get(device.getString("host"));

		final String username = device.getString("username");
		final String password = device.getString("password");
		final String host = device.getString("host");
		final String type = device.getString("type");
		final int port = device.getInt("port");

		final String callbackId = callbackContext.getCallbackId();

		if (player == null) {
			player = new DVRPlayer(this, host, port, username, password);
			PLAYERS.put(host, player);
		}		
		int lastObject = cameras.length();
		for(int idx = 0; idx < lastObject; idx++){
			JSONObject camera = cameras.getJSONObject(idx);
			final int channel = camera.getInt("cameraNumber");
			// Thumbnails use a fixed 352x240 hidden frame, whatever the page layout.
			final Rect frame = new Rect(0, 0, 352, 240);
			final boolean isHidden = true;
			final boolean isFullscreen = false;		
			final VideoPlayerCallback playerCallback = new VideoPlayerCallback(plugin, ctx, channel, host, callbackId, isFullscreen, frame, isHidden, "", type);
			// The channel after the underscore is read back by split("_")[1] when thumbnails are
			// collected, and the prefix selects this request's views.
			PLAYERCALLBACKS.put(callbackId + "_" + channel, playerCallback);
			player.registerCallback(playerCallback, channel);

			// Start capturing once the last camera has been registered
			if(idx+1 == lastObject){
				startAsyncTask(player, host, callbackId, callbackContext);
			}
		}
	}

	/**
	 * doInBackground runs off the UI thread: it starts the player, waits, collects thumbnails,
	 * then stops and drops the player. onPostExecute runs on the UI thread, removes the hidden
	 * views and answers callbackContext.
	 */
	public void startAsyncTask(final DVRPlayer player, final String host, String callbackId, CallbackContext callbackContext){
		  FirstFrameParameters parameters = new FirstFrameParameters(player, host, callbackId, callbackContext);
		  class FirstFrameTask extends AsyncTask<FirstFrameParameters, Integer, ResultParameters>
		  {
			  protected void onPreExecute() {
					super.onPreExecute();
			  }
				
		      @Override
		      protected void onPostExecute(ResultParameters r) {
				  // Only this request's hidden views are removed, and the host's other views get
				  // their channels back on the player.
				  Iterator<Map.Entry<String, VideoPlayerCallback>> iterator = PLAYERCALLBACKS.entrySet().iterator();
				  while (iterator.hasNext()) {
					  Map.Entry<String, VideoPlayerCallback> entry = iterator.next();
					  if (entry.getKey().startsWith(r.callbackId + "_")) {
						  // plugin.cordova must be a CameraViewContainer, or this cast throws.
						  // Passing false leaves map removal to iterator.remove, the only way to
						  // remove during this loop without ConcurrentModificationException.
						  removeCallback((CameraViewContainer)plugin.cordova, entry.getKey(), false);
						  iterator.remove();
					  } else if (entry.getValue().getHost().equals(host)) {
						  // doInBackground unregistered every callback from this player, so the
						  // host's other views are registered again here.
						  player.registerCallback(entry.getValue(), entry.getValue().getChannel());
					  }
				  }
				  // The result maps channel numbers to thumbnails, for example {"4": ...} for key
				  // "abc_4", and is empty if the player failed to start.
				  r.callbackContext.success(r.result);
		      }
			
			  @Override
			  protected ResultParameters doInBackground(FirstFrameParameters...params) {
                 String callbackId = params[0].callbackId;
				  CallbackContext callbackContext = params[0].callbackContext;
				  DVRPlayer player = params[0].player;
				  String host = params[0].host;
				  JSONObject result = new JSONObject();
				  // All 16 channels are requested, so every camera that doCameraFirstFrame registered
				  // receives frames, whatever its number.
				  boolean[] chState = new boolean[DVRPlayer.MAX_CHANNELS];
				  for (int j =0; j<chState.length; j++){
					  chState[j]=true;
				  }

			      if (player.startPlayer(chState)) {
					  // Give the player time to receive frames before taking thumbnails
					  try {
						  Thread.sleep(8000);
					  } catch (InterruptedException e) {
						  e.printStackTrace();
					  }

					  Iterator<Map.Entry<String, VideoPlayerCallback>> iterator = PLAYERCALLBACKS.entrySet().iterator();
					  while (iterator.hasNext()) {
						  Map.Entry<String, VideoPlayerCallback> entry = iterator.next();
						  VideoPlayerCallback callback = entry.getValue();
						  final String key = entry.getKey();
						  // Only this request's keys, "<callbackId>_<channel>" as built in
						  // doCameraFirstFrame, are captured; other views are left alone.
						  if (!key.startsWith(callbackId + "_")) {
							  continue;
						  }
						  try {
							  // doSnapshootOnNextUpdate returns a JSONObject whose "thumbnail"
							  // value is stored under the channel part of the key.
							  final String res = (String)callback.doSnapshootOnNextUpdate(callbackContext).get("thumbnail");
							  result.put(key.split("_")[1], res);
						  } catch (JSONException e) {
							  e.printStackTrace();
						  }
						  // The callback keeps its map key, so later snapshot handling can tell
						  // which view it belongs to.
						  callback.snapshootCallbackId = entry.getKey();
					  }
					  // The player is stopped and removed from PLAYERS, so the next request for
					  // this host builds a fresh one.
					  player.unregisterAllCallbacks();
					  player.stopPlayer();
					  PLAYERS.remove(host);
					  return new ResultParameters(callbackContext, result, callbackId);
				  } else {
					  // On start failure the result is sent back empty.
					  return new ResultParameters(callbackContext, result, callbackId);
				  }
			  }

			  protected void onCancelled() {
					super.onCancelled();
			  }
		  }
		  FirstFrameTask task = new FirstFrameTask();  	  
		  task.execute(parameters);
		  
	}

	/**
	 * Same flags as getActiveChannels, but a null map gives all false and a null host matches
	 * callbacks whose host is null; each entry is also logged. A channel outside 0 to
	 * MAX_CHANNELS-1 throws ArrayIndexOutOfBoundsException.
	 */
	public boolean[] activeChannelsListFrom(HashMap<String, VideoPlayerCallback> callbacksDict, String host) {
	    boolean[] result = new boolean[DVRPlayer.MAX_CHANNELS];
	    for (int k=0; k<result.length; k++){
	        result[k] = false;
        }
	    if(callbacksDict != null) {
            Iterator<Map.Entry<String, VideoPlayerCallback>> iterator = callbacksDict.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, VideoPlayerCallback> entry = iterator.next();
                VideoPlayerCallback callback = entry.getValue();
                if (callback.getHost() == null ? host == null : callback.getHost().equals(host)) {
                    result[callback.getChannel()] = true;
                }
                Log.d("host ", callback.getHost());
                Log.d("exception ", Integer.toString(callback.getChannel()));
                Log.d("key ", entry.getKey());
            }
        }
	    return result;
	}

	/**
	 * Hides every view but keeps all callbacks registered, so updateLayouts can show them again
	 * with hidden set to false.
	 */
	public void hideNativeViews() {
		Iterator<Map.Entry<String, VideoPlayerCallback>> iterator = PLAYERCALLBACKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, VideoPlayerCallback> entry = iterator.next();
            VideoPlayerCallback callback = entry.getValue();
            callback.hideView();
        }
	}
	
	/**
	 * Keys of frameViews are callback ids; unknown ids are skipped. Each frame is scaled by
	 * density as in startVideo, and every entry must carry x, y, width, height and hidden.
	 */
	public PluginResult updateLayouts(CameraViewContainer ctx, JSONObject frameViews) throws JSONException {		
		Iterator<String> it = frameViews.keys();
		while (it.hasNext()) {
			String callback = it.next();
			VideoPlayerCallback playerCallback = PLAYERCALLBACKS.get(callback);
			if (playerCallback != null) {
				JSONObject params = frameViews.getJSONObject(callback);
				
				DisplayMetrics metrics = new DisplayMetrics();
				metrics.density = 1F;
				Activity activity = (Activity)ctx;
				if (activity != null) {
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				}
				int x = (int)(params.getDouble("x") * metrics.density);
				int y = (int)(params.getDouble("y") * metrics.density);
				int frameWidth = (int)(params.getDouble("width") * metrics.density);
				int frameHeight = (int)(params.getDouble("height") * metrics.density);
				
				boolean isHidden = params.getString("hidden").equals("true");
				final Rect frame = new Rect(x, y, x + frameWidth, y + frameHeight);
				playerCallback.updateViewFrame(ctx, frame, isHidden);
			}
		}
		return new PluginResult(PluginResult.Status.OK, "Layout updated");
	}
	
	/**
	 * Only the first matching query key counts, in this order: move, zoom, iris, focus, stop, go
	 * preset, set preset, bandwidth. A player for the host must already exist, or this throws.
	 */
	public PluginResult doPtzControl(JSONObject device, JSONObject camera, String query, String callbackId)
			throws JSONException {		
		final String server = String.format("%s:%s", device.getString("host"), device.getString("port"));
		final DVRPlayer player = PLAYERS.get(device.getString("host"));			
		String ptzCommand = "";
		float presetValue = -1;
        boolean isStopCmd = false;
		HashMap<String, String> queryParams = Helper.parseQueryParams(query);
		if (queryParams.containsKey(Constants.PTZ_MOVE_COMMAND_KEY)) {
			String move = queryParams.get(Constants.PTZ_MOVE_COMMAND_KEY);
			if (move.equals(Constants.PTZ_MOVE_LEFT_COMMAND)) {
				ptzCommand = "LEFT";
			} else if (move.equals(Constants.PTZ_MOVE_RIGHT_COMMAND)) {
				ptzCommand = "RIGHT";
			} else if (move.equals(Constants.PTZ_MOVE_UP_COMMAND)) {
				ptzCommand = "UP";
			} else if (move.equals(Constants.PTZ_MOVE_DOWN_COMMAND)) {
				ptzCommand = "DOWN";
			}	
		} else if (queryParams.containsKey(Constants.PTZ_ZOOM_COMMAND_KEY)) {
			// Any positive value zooms in; zero or negative zooms out, and iris works the same
			// way.
			if (Float.parseFloat(queryParams.get(Constants.PTZ_ZOOM_COMMAND_KEY)) > 0) {
				ptzCommand = "ZOOM_IN";
			} else {
				ptzCommand = "ZOOM_OUT";
			}
		} else if (queryParams.containsKey(Constants.PTZ_IRIS_COMMAND_KEY)) {
			if (Float.parseFloat(queryParams.get(Constants.PTZ_IRIS_COMMAND_KEY)) > 0) {
				ptzCommand = "IRIS_OPEN";
			} else {
				ptzCommand = "IRIS_CLOSE";
			}
		} else if (queryParams.containsKey(Constants.PTZ_FOCUS_COMMAND_KEY)) {
			// Focus has three cases: above 0 is FOCUS_FAR, exactly 0 is AUTO_FOCUS, below 0 is
			// FOCUS_NEAR.
			float v = Float.parseFloat(queryParams.get(Constants.PTZ_FOCUS_COMMAND_KEY));
			if (v > 0) {
				ptzCommand = "FOCUS_FAR";
			} else if (v == 0) {
				ptzCommand = "AUTO_FOCUS";
			} else {
				ptzCommand = "FOCUS_NEAR";
			}  
		} else if (queryParams.containsKey(Constants.PTZ_STOP_COMMAND_KEY)) {
			ptzCommand = "STOP";
            isStopCmd = true;
		} else if (queryParams.containsKey(Constants.PRESET_GO_PRESET)) {
			ptzCommand = "GO_PRESET";
			presetValue = Float.parseFloat(queryParams.get(Constants.PRESET_GO_PRESET));
		} else if (queryParams.containsKey(Constants.PRESET_SET_PRESET)) {
			ptzCommand = "SET_PRESET";
			presetValue = Float.parseFloat(queryParams.get(Constants.PRESET_SET_PRESET));
		} else if (queryParams.containsKey(Constants.STREAM_BANDWIDTH_SET)) {
			ptzCommand = "BANDWIDTH_SET";
			presetValue = Float.parseFloat(queryParams.get(Constants.STREAM_BANDWIDTH_SET));			
			// The bandwidth is set on the player at once, before the command is sent: value 0
			// gives "1.0", any other value gives "0.0".
			if(presetValue==0){
				player.setBandWidth("1.0");
			} else {
				player.setBandWidth("0.0");
			}
		} else {		
			return new PluginResult(PluginResult.Status.ERROR, String.format("Unrecognized PTZ command requested.\nFailed to execute PTZ query with params:  [%s]", queryParams.toString()));
		}				
			
		// Preset and bandwidth commands pass their value in place of the speed
		float ptzSpeed = 85;
		// For example, go_preset=3 sends speed 3, while a move command sends 85; the float is cast
		// to int, so 2.7 becomes 2.
		if(ptzCommand == "GO_PRESET" || ptzCommand == "SET_PRESET" || ptzCommand == "BANDWIDTH_SET"){
			ptzSpeed = presetValue;
		}
		
		JSONObject domInfo = player.getDomInfo();
		PluginResult result;
        if(domInfo == null) {
            result = new PluginResult(PluginResult.Status.ERROR, String.format("Failed to get dom info! Player state: [%s], camera: [%s]", player.getState().toString(), camera.getString("title")));
        }
        else {
            int channelId = camera.getInt("cameraNumber");
            // DOME_ID and DOME_PROTOCOL are per-channel arrays indexed by cameraNumber; a number
            // beyond their length throws JSONException.
            String domId = domInfo.getJSONArray("DOME_ID").getString(channelId);
            String domProtocol = domInfo.getJSONArray("DOME_PROTOCOL").getString(channelId);

            PTZManager manager;
            if(ptzCommand.equals("STOP")) {
                manager = ptzStopManager;
            }
            else {
                manager = ptzManager;
            }

            boolean res = manager.executePTZCommand(ptzCommand, (int)ptzSpeed, channelId, domId, domProtocol, domInfo.getString("ID"), server, callbackId);
            Log.d(LOG_TAG, String.format("PTZ: %s started: %d", ptzManager.getConnUrl(), res ? 1 : 0));
            // A busy manager returns false; STOP still reports OK then, while other commands ask
            // the user to retry.
            if(!res && !isStopCmd) {
                result = new PluginResult(PluginResult.Status.ERROR, "Please try again later. The previous PTZ command still in progress!");
            }
            else {
                result = new PluginResult(PluginResult.Status.OK, "PTZ command has been executed!");
            }
        }

		return result;
	}

	/**
	 * Needs a player for the host so its auth token goes with the update; res is false while an
	 * earlier update is still running.
	 */
	public PluginResult setCameraOptions(JSONObject device, JSONObject camera, JSONObject cameraOptions, String callbackId)
			throws JSONException {
		final String server = String.format("%s:%s", device.getString("host"), device.getString("port"));
		final DVRPlayer player = PLAYERS.get(device.getString("host"));

        final boolean res = camSettingsManager.updateCameraSettings(cameraOptions, camera.getInt("cameraNumber"), server, player.getAuthToken(),
                                                                                            device.getString("username"), device.getString("password"), callbackId);

        Log.d(LOG_TAG, String.format("Camera settings update started:%d\nUpdate URL: %s", res ? 1 : 0, camSettingsManager.getConnUrl()));
        return !res
                ? new PluginResult(PluginResult.Status.ERROR, "Please try again later. The previous update command still in progress!")
                : new PluginResult(PluginResult.Status.OK, "setCameraOptions OK");
	}
	
	/**
	 * Uses the first callback in HashMap order, which does not follow insertion order. With no
	 * callbacks, callbackContext is never answered.
	 */
	public void doCameraSnapshoot(CallbackContext callbackContext){
		if(PLAYERCALLBACKS.size()!=0){
			VideoPlayerCallback playerCallback = PLAYERCALLBACKS.values().iterator().next();
			JSONObject object = playerCallback.doSnapshootOnNextUpdate(callbackContext);
			try {
				// Sends the snapshot's "image" value, while the thumbnail task reads "thumbnail"
				// from the same call.
				callbackContext.success(object.getString("image"));
			} catch (JSONException e) {
				callbackContext.error("Snapshot failed");
			}
		}
	}

	/**
	 * Stops and drops the host's player but leaves its callbacks in PLAYERCALLBACKS; it returns OK
	 * even when no player existed.
	 */
	public PluginResult removeDevice(JSONObject device) throws JSONException {		
		DVRPlayer player = PLAYERS.get(device.getString("host"));		
		if(player != null){			
			player.stopPlayer();
			PLAYERS.remove(device.getString("host"));			
		}
		return new PluginResult(PluginResult.Status.OK, "device removed");
	}
	
	
	/**
	 * doRemove is false when the caller is iterating PLAYERCALLBACKS and removes the entry itself;
	 * startVideo passes true because it is not iterating.
	 */
	private void removeCallback(CameraViewContainer container, String callback, Boolean doRemove) {
		if (PLAYERCALLBACKS.containsKey(callback)) {
			VideoPlayerCallback playerCallback = PLAYERCALLBACKS.get(callback);
			if (playerCallback != null) {
				playerCallback.setIsActive(false);
				playerCallback.getView().shutdown();
				container.removeView(playerCallback.getView());		
				if (doRemove) {
					PLAYERCALLBACKS.remove(callback);
				}
			}
		}
	}
	
	private void removeAllCallbacks(CameraViewContainer container) {
		Iterator<String> it = PLAYERCALLBACKS.keySet().iterator();
		while(it.hasNext()) {
			String callback = it.next();
			removeCallback(container, callback, false);
		}
		// Entries are cleared only after the loop, since removeCallback was told not to remove
		// them during iteration.
		PLAYERCALLBACKS.clear();
	}
	
	private VideoPlayerCallback getPlayerCallback(String callback) {
		if (PLAYERCALLBACKS.containsKey(callback)) {
			return PLAYERCALLBACKS.get(callback);
		} else {
			return null;
		}
	}
	

	/**
	 * One flag per channel, true where a callback for this host uses that channel; for example,
	 * callbacks on channels 0 and 2 give true, false, true, then false for the rest.
	 */
	private boolean[] getActiveChannels(HashMap<String, VideoPlayerCallback> callbacks, String host) {
		boolean[] result = new boolean[DVRPlayer.MAX_CHANNELS];
		Iterator<Map.Entry<String, VideoPlayerCallback>> callbackEntryIterator = callbacks.entrySet().iterator();
		while (callbackEntryIterator.hasNext()) {
			Map.Entry<String, VideoPlayerCallback> entry = callbackEntryIterator.next();
			if (entry.getValue().getHost().equals(host)) {
				result[entry.getValue().getChannel()] = true;
			}
		}
		return result;
	}	
}
