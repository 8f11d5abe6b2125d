/*
 * Drives one networked recorder through the HCNetSDK and plays its live channels with the PlayM4
 * Player on Android surfaces, answering Cordova plugin calls with PluginResult or CallbackContext.
 * A caller registers a VideoPlayerCallback for each channel first. startPlayer then logs in
 * (loginDevice first resolves the host to a dotted IPv4 address), opens one RealPlay per
 * registered channel and arms a start timeout for each. Stream data arrives through SDK callbacks
 * in processRealData, which opens a Player port on the system header and starts playback on the
 * view's UI thread; once every opened channel has played, the state becomes STARTED. playersInfo,
 * channelCallbacks, loginId and playerState are shared by these paths and by the timer threads,
 * and stop tears down every stream, clears all callbacks and logs out, so callbacks must be
 * registered again before the next start.
 */
package styx.mobile.video.TVR60;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.INT_PTR;
import com.hikvision.netsdk.NET_DVR_CLIENTINFO;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_IPCHANINFO;
import com.hikvision.netsdk.NET_DVR_IPPARACFG_V31;
import com.hikvision.netsdk.NET_DVR_JPEGPARA;
import com.hikvision.netsdk.NET_DVR_VIDEOEFFECT;
import com.hikvision.netsdk.RealPlayCallBack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.MediaPlayer.PlayM4.Player;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import styx.mobile.video.Constants;
import styx.mobile.video.R;
import styx.mobile.video.StyxMobileAppMain;

/**
 * This class handler connection, disconnection, and restart the DVR
 */
public class DVRPlayer60 {

	private static final String LOG_TAG = "DVRPlayer60";
	/**
	 * Number of full resolve-and-login rounds that loginDevice makes; the loop returns on the
	 * first successful login.
	 */
	private static final int MAX_LOGIN_TIMES = 2; 
	/**
	 * One entry per channel whose RealPlay opened. The PTZ, camera-setting and single-snapshot
	 * methods act only on the last entry, so with several channels open they target the most
	 * recently added one; with the list empty, get(size()-1) throws IndexOutOfBoundsException.
	 */
	private List<TVR60PlayerInfo> playersInfo = new ArrayList<TVR60PlayerInfo>();
	/**
	 * playersStarted counts channels whose play() succeeded on the UI thread, and playersToStart
	 * counts RealPlays opened. Both are reset in startPlayer, and when they become equal the state
	 * moves to STARTED.
	 */
	private int playersStarted;
	private int playersToStart;

	/**
	 * Set to true at the start of each doCameraFirstFrame and cleared by addImage on the first
	 * failed capture. The launch loop reads it before starting each worker thread.
	 */
	private boolean doCameraFirstSnapshot = true;

	/**
	 * Channels requested by the last successful startPlayer call.
	 */
	private boolean[] startedChannels;
		
	/**
	 * A map of a channel with a video player view 
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, VideoPlayerCallback> channelCallbacks = new HashMap<Integer, VideoPlayerCallback>();	

	//TVR parameters
	private String host;
	private int port;
	private String username;
	private String password;

	/**
	 * Login handle of the DVR, -1 when not logged in
	 */
	private int loginId;
	
	/**
	 * 已登陆设备信息  
	 */
	private NET_DVR_DEVICEINFO_V30 deviceInfo;
	/**
	 * Filled by the IP channel configuration read right after login; getDVRInformation reads its
	 * first 32 IP channel entries.
	 */
	private NET_DVR_IPPARACFG_V31 ipParaCfg;
	
	/**
	 * The state of the player - new, started,stopped 
	 */
	private State playerState;
	
	/**
	 * HK DVS SDK 
	 */
	private HCNetSDK hcNetSDK;
	
	/**
	 * 播放窗口对象
	 */
	private Player player;
	
	/**
	 * Last PTZ command which was executed.
	 */
	private int lastPTZCommand;
	
	/**
	 * Channel band width, has influence on speed of image 
	 */
	private String bandWidth;

	/**
	 * Information about the player state 
	 */
	private enum State {
		/**
		 * NEW at construction and REALIZED once startPlayer has opened streams. STARTED comes when
		 * all of them have played, STOPPED after stop, and ERROR on an SDK init or RealPlay
		 * failure. While the state is ERROR, isError makes most public actions return at once.
		 */
		NEW,
		STARTED,
		STOPPED,
		ERROR,
		REALIZED
	}

	/**
	 * Create a new DVR player instance 
	 */	
	public DVRPlayer60(String host, int port, String username,String password, String bandWidth) {
		
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.playerState = State.NEW;
		// -1 means not logged in; loginDevice does nothing unless loginId is -1, and logoutDevice
		// sets it back.
		this.loginId = -1;
		// Starting at -1 means a stop request sent before any move finds no command and is
		// answered as unrecognized.
		this.lastPTZCommand = -1;
		this.bandWidth  = bandWidth;

		// Runs after playerState is set to NEW, so an SDK or player init failure overwrites it
		// with ERROR. The boolean result is not kept, so the failure shows only through isError.
		initSdk();
		
	}
	
	/**
	 * playId is the SDK RealPlay handle, and previewId is the Player port, set once the system
	 * header arrives. state is -1 with no port, 0 once the stream is opened and 1 after the first
	 * successful inputData; stop() calls player.stop only when state > 0. timer is the start
	 * timeout, cancelled when play succeeds or the channel is stopped.
	 */
	private class TVR60PlayerInfo {
		int playId;
		int previewId;
		int channel;
		int state;
		Timer timer;
		
		public TVR60PlayerInfo(int channel) {
			this.channel = channel;
			previewId = -1;
			playId = -1;
			state = -1;
			timer = null;
		}
	};
	
	/**
	 * Runs on the Timer thread when a channel has not started within TVR60_PlayerTimeout. It shuts
	 * down and removes the channel's view, drops its callback, then stops the channel, which no
	 * longer counts towards STARTED. It assumes the callback is still registered; if not, the get
	 * returns null and this throws.
	 */
	private class TimeoutTask extends TimerTask {
		
		private final DVRPlayer60 taskPlayer;
		private final TVR60PlayerInfo taskInfo;
		
		public TimeoutTask(DVRPlayer60 taskPlayer, TVR60PlayerInfo taskInfo) {
			this.taskPlayer = taskPlayer;
			this.taskInfo = taskInfo;
		}

		@Override
		public void run() {
			Log.e(LOG_TAG, "Enter: TimeoutTask");
			int channel = taskInfo.channel;
			VideoPlayerCallback playerCallback = taskPlayer.channelCallbacks.get(channel);
			playerCallback.setIsActive(false);
			playerCallback.getView().shutdown();
			playerCallback.removeView();
			taskPlayer.unregisterCallback(channel);
			taskPlayer.stopChannel(channel);
			// Decrementing removes the timed-out channel from the count. For example, with 3 to
			// start and 2 already played, a timeout gives 2 == 2 and the state becomes STARTED.
			// The > 0 test keeps a lone channel that timed out (1 becomes 0, started 0) from
			// marking STARTED with nothing playing.
			if (--taskPlayer.playersToStart == taskPlayer.playersStarted && taskPlayer.playersToStart > 0) {
				taskPlayer.playerState = State.STARTED;
			}
			Log.e(LOG_TAG, "Exit: TimeoutTask");
		}
		
	};
	
	/**
	 * Execute a PTZ command for this player.
	 * @param queryParams query parameters containing PTZ command
	 * @return Returns result of PTZ command execution 
	 */	
	public PluginResult executePTZCommand(Map<String, String> queryParams, int ptzSpeed, int channelNum, String callbackId) {
		// The error state is checked before login, so a player in ERROR rejects PTZ even while
		// logged in.
		if(isError()) {
			return new PluginResult(PluginResult.Status.ERROR, "Can't execut the PTZ command now");
		}
		if(!isLogin()){
			return new PluginResult(PluginResult.Status.ERROR, "Please login first");
		}
				
		// iPTZCommand stays -1 when no known key is present or a direction string matches none of
		// the four, and the check further down then answers with an error.
		int iPTZCommand  = -1;
		boolean bStop = false;
		
		// Keys are tested in this fixed order, and only the first one present in queryParams is
		// acted on.
		if (queryParams.containsKey(Constants.PTZ_MOVE_COMMAND_KEY)) {
			//panTilt ptz command, get pan and tilt direction.
			String directionStr = queryParams.get(Constants.PTZ_MOVE_COMMAND_KEY);
			if (directionStr.equals(Constants.PTZ_MOVE_LEFT_COMMAND)) {
				iPTZCommand = 23; // pan left
			}else if (directionStr.equals(Constants.PTZ_MOVE_RIGHT_COMMAND)) {
				iPTZCommand = 24; // pan right
			}else if (directionStr.equals(Constants.PTZ_MOVE_UP_COMMAND)) {
				iPTZCommand = 21; // tilt up
			}else if (directionStr.equals(Constants.PTZ_MOVE_DOWN_COMMAND)) {
				iPTZCommand = 22; // tilt down
			}
		} else if (queryParams.containsKey(Constants.PTZ_ZOOM_COMMAND_KEY)) {
			String zoomStr = queryParams.get(Constants.PTZ_ZOOM_COMMAND_KEY);
			int zoomParam;
			// Only the sign decides the command: "+3" parses to 3 and zooms in (11), while "-2"
			// gives -2 and zooms out (12). "0" is not > 0, so it also zooms out; a string that is
			// not a number throws NumberFormatException.
			if (zoomStr.startsWith("+")) {
				zoomParam = Integer.parseInt(zoomStr.substring(1));
			} else if (zoomStr.startsWith("-")) {
				zoomParam = -Integer.parseInt(zoomStr.substring(1));
			} else {
				zoomParam = Integer.parseInt(zoomStr);
			}
			// zoom in / zoom out
			iPTZCommand = zoomParam > 0 ? 11 : 12;
		} else if (queryParams.containsKey(Constants.PTZ_IRIS_COMMAND_KEY)) {
			// Zero and negative values both close the iris (16).
			int irisParam = Integer.parseInt(queryParams.get(Constants.PTZ_IRIS_COMMAND_KEY));
			// iris open / iris close
			iPTZCommand = irisParam > 0 ? 15 : 16;
		} else if (queryParams.containsKey(Constants.STREAM_BANDWIDTH_SET)) {
			// Only zero versus non-zero matters: the field becomes "0.0" or "1.0", which
			// startPlayer reads to choose the link mode. No PTZ command is sent. restartVideo only
			// acts when the state is STARTED, so otherwise the new value applies at the next
			// start.
			float bandWidthValue = Float.parseFloat(queryParams.get(Constants.STREAM_BANDWIDTH_SET));
			if (bandWidthValue == 0.0) {
				this.bandWidth = "0.0";
			} else {
				this.bandWidth = "1.0";
			}
			this.restartVideo();
			return new PluginResult(PluginResult.Status.OK, "PTZ command has been executed!");
		} else if (queryParams.containsKey(Constants.PTZ_FOCUS_COMMAND_KEY)) {
			int focusParam = Integer.parseInt(queryParams.get(Constants.PTZ_FOCUS_COMMAND_KEY));
			// A focus value of 0 leaves the command at -1 and is reported as unrecognized.
			if (focusParam > 0) {
				iPTZCommand = 14; // focus far
			} else if (focusParam == 0) {
				iPTZCommand = -1;
			} else {
				iPTZCommand = 13; // focus near
			}
		} else if (queryParams.containsKey(Constants.PRESET_GO_PRESET) || queryParams.containsKey(Constants.PRESET_SET_PRESET)) {
			// When both preset keys are present, the go-to key wins. Preset calls do not update
			// lastPTZCommand, so a later stop still refers to the previous move.
			boolean goPreset = queryParams.containsKey(Constants.PRESET_GO_PRESET);
			// 39 goes to a preset, 8 stores one
			int presetCommand = goPreset ? 39 : 8;
			int presetIndex = goPreset ? Integer.parseInt(queryParams.get(Constants.PRESET_GO_PRESET))
					: Integer.parseInt(queryParams.get(Constants.PRESET_SET_PRESET));
			if(!hcNetSDK.NET_DVR_PTZPreset(playersInfo.get(playersInfo.size()-1).playId, presetCommand, presetIndex)) {
				Log.e(LOG_TAG, "Failed to execute ptz command : " + hcNetSDK.NET_DVR_GetLastError());	
				return new PluginResult(PluginResult.Status.ERROR, "Failed to execute ptz command : " + hcNetSDK.NET_DVR_GetLastError());	
			}
			return new PluginResult(PluginResult.Status.OK, "PTZ command has been executed!");
		} else if (queryParams.containsKey(Constants.PTZ_STOP_COMMAND_KEY)) {
			// A stop resends the last move or zoom command with the stop flag set to 1;
			// lastPTZCommand keeps that value afterwards.
			iPTZCommand = lastPTZCommand;
			bStop       = true;
		}

		if (iPTZCommand < 0) {
			return new PluginResult(PluginResult.Status.ERROR, "Urecognized PTZ command requested.");			
		}

		// Stored before the SDK call, so even a command that fails becomes the one a later stop
		// request targets.
		lastPTZCommand = iPTZCommand;
		
		Log.v(LOG_TAG, "Sending command " + lastPTZCommand);
		if(!hcNetSDK.NET_DVR_PTZControlWithSpeed(playersInfo.get(playersInfo.size()-1).playId, iPTZCommand, bStop?1:0, ptzSpeed)) {
			Log.e(LOG_TAG, "Failed to execute ptz command : " + hcNetSDK.NET_DVR_GetLastError());	
			return new PluginResult(PluginResult.Status.ERROR, "Failed to execute ptz command : " + hcNetSDK.NET_DVR_GetLastError());	
		}
	
		return new PluginResult(PluginResult.Status.OK, "PTZ command has been executed!");
	}
	
	public PluginResult updateCameraSettings(Map<String, Object> queryParams, int channelNum) {
		
		if(isError()) {
			return new PluginResult(PluginResult.Status.ERROR, "Can't execut the PTZ command now");
		}
		if(!isLogin()){
			return new PluginResult(PluginResult.Status.ERROR, "Please login first");
		}
		
		//设置图像调节参数
		NET_DVR_VIDEOEFFECT videoEffect = new NET_DVR_VIDEOEFFECT();
		
		// The incoming values are divided by 10 with integer division, e.g. brightness 75 becomes
		// 7, and getCameraSettings multiplies by 10, so a later read returns 70. A missing key
		// gives null, and the unboxing cast throws NullPointerException.
		int iBright = ((int) queryParams.get(Constants.CAMERA_BRIGHTNESS)) / 10;
		int iContrast = ((int) queryParams.get(Constants.CAMERA_CONTRAST)) / 10;
		int iSaturation = ((int) queryParams.get(Constants.CAMERA_SATURATION)) / 10;
		int iHue = ((int) queryParams.get(Constants.CAMERA_HUE)) /10;
		
		videoEffect.iBrightValue = iBright;
		videoEffect.iContrastValue = iContrast;
		videoEffect.iSaturationValue = iSaturation;
		videoEffect.iHueValue =iHue;
		
		Log.d(LOG_TAG,"Setting new values: b=" + videoEffect.iBrightValue + ", c=" + videoEffect.iContrastValue + ", s=" + videoEffect.iSaturationValue + ", h=" + videoEffect.iHueValue);

		int playId = playersInfo.get(playersInfo.size()-1).playId;
		if(!hcNetSDK.NET_DVR_ClientSetVideoEffect(playId, videoEffect)) {
			Log.e(LOG_TAG, "Failed to update camera setting : " + hcNetSDK.NET_DVR_GetLastError());	
			return new PluginResult(PluginResult.Status.ERROR, "Failed to update camera setting : " + hcNetSDK.NET_DVR_GetLastError());	
		} else {
			// The read-back only feeds the log; if it fails, the result is still OK.
			NET_DVR_VIDEOEFFECT retValueNet = new NET_DVR_VIDEOEFFECT();
			if(hcNetSDK.NET_DVR_ClientGetVideoEffect(playId, retValueNet)) {
				Log.d(LOG_TAG,"New values set    : b=" + retValueNet.iBrightValue + ", c=" + retValueNet.iContrastValue + ", s=" + retValueNet.iSaturationValue + ", h=" + retValueNet.iHueValue);
			}
		}
		
		return new PluginResult(PluginResult.Status.OK);
	}

	public PluginResult getCameraSettings(int channelNum) throws JSONException {
		if(isError()) {
			return new PluginResult(PluginResult.Status.ERROR, "Can't execut the PTZ command now");
		}
		if(!isLogin()){
			return new PluginResult(PluginResult.Status.ERROR, "Please login first");
		}
		
		NET_DVR_VIDEOEFFECT retValueNet = new NET_DVR_VIDEOEFFECT();
		if(!hcNetSDK.NET_DVR_ClientGetVideoEffect(playersInfo.get(playersInfo.size()-1).playId, retValueNet)) {
			Log.e(LOG_TAG, "Failed to update camera setting : " + hcNetSDK.NET_DVR_GetLastError());	
			return new PluginResult(PluginResult.Status.ERROR, "Failed to update camera setting : " + hcNetSDK.NET_DVR_GetLastError());	
		} else {
			
			JSONObject jsonContent = new JSONObject();
			// Values are scaled back by 10 to match the range that updateCameraSettings divides
			// down.
			jsonContent.put("brightness", retValueNet.iBrightValue*10);
			jsonContent.put("contrast", retValueNet.iContrastValue*10);
			jsonContent.put("saturation", retValueNet.iSaturationValue*10);
			jsonContent.put("hue", retValueNet.iHueValue*10);	
			
			Log.v(LOG_TAG, "Values retreived: b=" + retValueNet.iBrightValue + ", c=" + retValueNet.iContrastValue + ", s=" + retValueNet.iSaturationValue + ", h=" + retValueNet.iHueValue);			
			return new PluginResult(PluginResult.Status.OK, jsonContent);
		}
	}
	
	@SuppressLint("UseSparseArrays")
	public void restartVideo() {
		//stop current video
		if(this.playerState == State.STARTED) {
			// stop() clears every callback, so they are copied first and put back afterwards;
			// without them, startPlayer would skip every channel for lack of a callback.
			Map<Integer, VideoPlayerCallback> savedCallbacks = new HashMap<Integer, VideoPlayerCallback>();
			
			Iterator<Map.Entry<Integer, VideoPlayerCallback>> iter = channelCallbacks.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Integer, VideoPlayerCallback> entry = iter.next();
				savedCallbacks.put(entry.getKey(), entry.getValue());
			}
			
			this.stop();
			
			iter = savedCallbacks.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Integer, VideoPlayerCallback> entry = iter.next();
				channelCallbacks.put(entry.getKey(), entry.getValue());
			}
							
			//reOpen Player
			boolean[] newChannel = startedChannels;
			startedChannels = null;
			// stop() has logged out, so this start logs in again; its boolean result is not
			// checked.
			this.startPlayer(newChannel);
		}
	}

	public void doCameraSnapshoot(CallbackContext callbackContext){
		
		// Receives the actual byte length of the JPEG that getJPEG writes into picByte.
		Player.MPInteger stJpegPara = new Player.MPInteger();
		
		// A 640*480 = 307200-byte buffer is given to getJPEG as its capacity.
		int pictSize = 640*480;
		byte [] picByte = new byte[pictSize];

		player.setJpegQuality(90);
		
		// Uses the last opened channel; before its system header has arrived its previewId is
		// still -1.
		TVR60PlayerInfo info = playersInfo.get(playersInfo.size()-1);
		if(player.getJPEG(info.previewId, picByte, pictSize, stJpegPara)) {
			// Only the stJpegPara.value bytes written by getJPEG are decoded. decodeByteArray
			// returns null for undecodable data, and the scaling below then throws into the catch.
			Bitmap bm = BitmapFactory.decodeByteArray(picByte, 0, stJpegPara.value);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			JSONObject result = new JSONObject();
			try {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 320, 240, false);
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				baos.flush();
				byte[] imageBytes = baos.toByteArray();

				scaledBitmap = Bitmap.createScaledBitmap(bm, 40, 30, false);
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				baos.flush();
				byte[] thumbImageBytes = baos.toByteArray();
				
				result.put("image", Base64.encodeToString(imageBytes, Base64.NO_WRAP));
				result.put("thumbnail", Base64.encodeToString(thumbImageBytes, Base64.NO_WRAP));
				baos.close();
				// The success callback gets only the 320x240 image, as Base64 without line breaks.
				callbackContext.success(Base64.encodeToString(imageBytes, Base64.NO_WRAP));
			} catch (Exception e) {
				callbackContext.error("Error when capture JPEG picture: " + e.getMessage());
			}
			return;
		} else {
			Log.e(LOG_TAG, "Error when capture JPEG picture:" + hcNetSDK.NET_DVR_GetLastError());
			callbackContext.error("Error when capture JPEG picture:" + hcNetSDK.NET_DVR_GetLastError());
		}	
	}
	
	/**
	 * Worker threads share one result object, and this lock keeps them from writing to it at the
	 * same time. success fires once, when the number of entries equals the number of cameras. The
	 * first failed capture sends an error and clears doCameraFirstSnapshot, which stops any
	 * threads of that request not yet started.
	 */
	private void addImage(JSONObject result, int channel, int size, String image, CallbackContext callbackContext) {
		synchronized (this) {
			try {
				if(image == null) {
					// An empty string is stored for the failed channel before the error callback
					// fires, and the method returns without checking the size.
					result.put(String.format("%d", channel), "");
					doCameraFirstSnapshot = false;
					callbackContext.error("Not authorized for this operation.");
					return;
				}
				else {
					result.put(String.format("%d", channel), image);
				}				
			} catch (Exception e) {
			}

			Log.i(LOG_TAG, "Size of result " + result.length());
			// Entries are counted by key, and keys are channel numbers, so two cameras with the
			// same number share one key; the count then never reaches size and success never
			// fires.
			if(result.length() == size) {
				Log.i(LOG_TAG, "Sending callback");
				callbackContext.success(result);
			}				
		}
	}
	
	/**
	 * Runs asynchronously with worker threads when callbackContext is non-null and returns null,
	 * or synchronously from the playing streams when it is null and returns the result.
	 */
	public JSONObject doCameraFirstFrame(DVRPlugin60 aPlugin, final JSONArray cameras, final CallbackContext callbackContext) {
		
		final JSONObject result = new JSONObject();
		final int nChannelNum = cameras.length();
		doCameraFirstSnapshot = true;
		
		// A failed login is not checked here; the captures below then fail and each reports the
		// error path.
		if(!isLogin()) {
			loginDevice();
		}
		
		if(callbackContext != null) { // Then execute in different thread...
			for (int i = 0; i < nChannelNum; i++) {
				try {
					// cameraNumber is zero-based: the capture uses channel+1 while the result key
					// stays cameraNumber, e.g. camera 0 is captured from channel 1 and stored
					// under "0".
					final int channel = cameras.getJSONObject(i).getInt("cameraNumber");
					// The flag is read only before each thread is launched, so threads already
					// running go on; a failure stops the loop only if it happens before later
					// cameras are reached.
					if(!doCameraFirstSnapshot) break;
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							NET_DVR_JPEGPARA stJpegPara = new NET_DVR_JPEGPARA();
							stJpegPara.wPicQuality = 0;  //图像质量
							stJpegPara.wPicSize = 1;     //抓图分辨率
					
							// Buffer of 352*240 = 84480 bytes; picSize receives the length
							// actually written.
							int pictSize = 352*240;
							INT_PTR picSize = new INT_PTR();
							byte [] picByte = new byte[pictSize];

							Log.i(LOG_TAG, "Getting image for channel " + (channel+1));
							if(!hcNetSDK.NET_DVR_CaptureJPEGPicture_NEW(loginId, channel+1, stJpegPara, picByte, pictSize, picSize)) {
								Log.e(LOG_TAG, "Error when capture JPEG picture: " + hcNetSDK.NET_DVR_GetLastError());		
								addImage(result, channel, nChannelNum, null, callbackContext);
							} else {
								// Only picSize.iValue bytes are decoded, then scaled to 80x60 and
								// compressed at quality 70.
								Bitmap bm = BitmapFactory.decodeByteArray(picByte, 0, picSize.iValue);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 80, 60, false);
								scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
								
								try {
									baos.flush();
									baos.close();
									addImage(result, channel, nChannelNum, Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP), callbackContext);
								}
								catch(IOException eio) {
									addImage(result, channel, nChannelNum, null, callbackContext);
								}
							}
								
						}	
					}).start();

				} catch (Exception e) {
					// A camera entry without a readable cameraNumber starts no thread, so the
					// result never reaches nChannelNum entries and success never fires.
					;
				}
			}
			
			return null;
		} else {
			// Synchronous path: grabs from each open Player port instead of asking the device,
			// waiting one second before every capture, so it takes about one second per channel.
			for(TVR60PlayerInfo info : playersInfo) {
				try {
					int channel = info.channel;
									
					int pictSize = 352*240;
					Player.MPInteger stJpegPara = new Player.MPInteger();
					byte [] picByte = new byte[pictSize];
					
					Thread.sleep(1000);
					
					if(!player.getJPEG(info.previewId, picByte, pictSize, stJpegPara)) {
						Log.e(LOG_TAG, "Error when capture JPEG picture: " + hcNetSDK.NET_DVR_GetLastError());
						// A failed grab records an empty string for that channel and goes on with
						// the next one.
						result.put(String.format("%d", channel), "");
						continue;
					}
					
					Bitmap bm = BitmapFactory.decodeByteArray(picByte, 0, stJpegPara.value);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 80, 60, false);
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
					baos.flush();
					baos.close();

					
					result.put(String.format("%d", channel), Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));

					Log.i(LOG_TAG, "Getting image for channel " + (channel+1));
				} catch (Exception e) {
					try {
						// Any other failure (decode, scaling, interruption) also leaves an empty
						// string for the channel.
						result.put(String.format("%d", info.channel), "");
					} catch (JSONException ignored) {
					}
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Returns the channels that have a registered callback, logging in first if needed.
	 * An empty array is returned when the login fails.
	 */
	public boolean[] getActiveChannels() {
		boolean[] channels;

		if(!isLogin()) {
			loginDevice();
		}
		
		if(!isLogin())
		{
			channels = new boolean[0];
		}
		else
		{
			// 64 slots indexed by channel; a registered channel key of 64 or more, or a negative
			// one, throws ArrayIndexOutOfBoundsException.
			channels = new boolean[64];

			
			//get only active channels
			Iterator<Map.Entry<Integer, VideoPlayerCallback>> iterChannels = channelCallbacks.entrySet().iterator();
			while(iterChannels.hasNext()) {
				Map.Entry<Integer, VideoPlayerCallback> entry = iterChannels.next();

				channels[entry.getKey()] = true;
			}
		}
		
		return channels;	
	}
	
	/**
	 * Collects channel titles and availability of the DVR, logging in first if needed.
	 * @return device information, or null when the login fails
	 */
	public JSONObject getDVRInformation(String type) {
		Log.d(LOG_TAG, "getDVRInformation");
		if(!isLogin()) {
			loginDevice();
		}
		
		if(!isLogin()) {
			return null;
		}
		
		// Built as a HashMap and wrapped in a JSONObject at the end.
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("maxChannels", deviceInfo.byChanNum);
		result.put("maxIpChannels", 32);
		
		JSONArray titleArrayList = new JSONArray();
		JSONArray domeProtocol = new JSONArray();
		JSONArray ipChanArrayList = new JSONArray();
		JSONArray chanArrayList = new JSONArray();
		
		// NVR models report all analog channels as available without probing them
		boolean isNvr = false;
		if (type.equals("TVN20") || type.equals("TVN21") || type.equals("TVN50") || type.equals("TVR60")) {
			isNvr = true;
		}
		
		// Probes SDK channels 1..byChanNum directly, unlike startPlayer, which offsets by
		// byStartChan.
		for (int i = 1; i <= deviceInfo.byChanNum; i++) {
			titleArrayList.put(type + " Camera " + i);
			
			NET_DVR_JPEGPARA stJpegPara = new NET_DVR_JPEGPARA();
			stJpegPara.wPicQuality = 0;
			stJpegPara.wPicSize = 1;
			
			int pictSize = 352*240;
			INT_PTR picSize = new INT_PTR();
			byte [] picByte = new byte[pictSize];
			
			// a channel is considered available if a picture can be captured from it
			if (!isNvr && !hcNetSDK.NET_DVR_CaptureJPEGPicture_NEW(loginId, i, stJpegPara, picByte, pictSize, picSize)) {
				// channelEnabled holds the strings "true"/"false", while supportsPTZ holds
				// booleans. For NVR types the && skips the capture, so every channel reports
				// "true".
				chanArrayList.put("false");
				domeProtocol.put(false);
			} else {
				chanArrayList.put("true");
				domeProtocol.put(true);
			}
		}
		
		// Titles and supportsPTZ get byChanNum camera entries followed by 32 recording entries,
		// e.g. 4 channels give 36 titles; ipChannelEnabled has exactly 32.
		for (int i = 1; i <= 32; i++) {
			titleArrayList.put(type + " Recording " + i);
			domeProtocol.put(true);
			
			NET_DVR_IPCHANINFO channelInfo = ipParaCfg.struIPChanInfo[i - 1];
			// An IP channel counts as enabled only when byEnable is 1 and byIPID is above 0.
			if (channelInfo.byEnable == 1 && channelInfo.byIPID > 0) {
				ipChanArrayList.put("true");
			} else {
				ipChanArrayList.put("false");
			}
		}
		
		result.put("cameraTitles", titleArrayList);
		result.put("deviceType", type);
		result.put("supportsPTZ", domeProtocol);
		result.put("ipChannelEnabled", ipChanArrayList);
		result.put("channelEnabled", chanArrayList);
		
		return new JSONObject(result);
	}

	/**
	 * Guarded by the same lock as stop and addImage; registering a channel twice replaces its
	 * earlier callback.
	 */
	public void registerCallback(VideoPlayerCallback playerCallback, int channel) {

		synchronized(this) {
			channelCallbacks.put(channel, playerCallback);
		}
	}
	
	public void unregisterCallback(int channel) {

		synchronized(this) {
			Log.d(LOG_TAG, "Unregistering Callbacks for channel:" + channel);
			channelCallbacks.remove(channel);
		}
	}
	
	public void unregisterAllCallbacks() {

		synchronized(this) {
			Log.d(LOG_TAG, "Unregistering All Callbacks");
			channelCallbacks.clear();
		}
	}


	/**
	 * Connect to DVR server and attempt to play available channels 
	 */
	public boolean startPlayer(boolean[] channels) {
		
		// If the same channel set as the last successful start is asked for again, this returns
		// true without doing anything, unless the player has been stopped since. Only the first
		// channels.length entries are compared, so a shorter array that matches the start of
		// startedChannels counts as equal.
		boolean equalChannels = true;

		if (startedChannels != null) {
			// A channels array longer than startedChannels throws ArrayIndexOutOfBoundsException
			// once i passes startedChannels' end.
			for (int i=0; i < channels.length; i++) {
				if (startedChannels[i] != channels[i] ) {
					equalChannels = false;
					break;
				}
			}
		}
		
		if (equalChannels && startedChannels != null && playerState != State.STOPPED) {
			return true;
		}

		if(isError()) {
			return false;
		}
		// Only STARTED is refused; a REALIZED player whose streams are still starting goes on and
		// tears those streams down.
		if(this.playerState == State.STARTED) {
			Log.e(LOG_TAG, "Player already started!!! Stop it first and than start again");
			return false;
		}

		//connect to the server
		this.loginDevice();
		if (!this.isLogin()) {
			return false;
		}

		boolean haveOne = false;
		// Stops scanning at the first selected channel.
		for (int i = 0; i < channels.length && !haveOne; i++) {
			if (channels[i]) {
				haveOne = true;
			}
		}
		
		// An empty selection counts as success, but login stays open and startedChannels is left
		// unchanged.
		if (!haveOne) {
			return true;
		}
		
		// Channels without a registered callback are skipped. Their index is used as the offset
		// from deviceInfo.byStartChan, so channel 0 maps to the device's first channel. Plays
		// still open from an earlier start are stopped first.
		while (!playersInfo.isEmpty()) {
			stopChannel(playersInfo.get(0).channel);
		}
		playersStarted = playersToStart = 0;
		
		for (int i=0; i < channels.length; i++) {
			if (channels[i] && channelCallbacks.get(i) != null) {
				Log.v(LOG_TAG, "Tring to play for channel " + i);
				TVR60PlayerInfo info = new TVR60PlayerInfo(i);
				playersInfo.add(info);
				
		        NET_DVR_CLIENTINFO lpClientInfo = new NET_DVR_CLIENTINFO();
		        // The device numbers channels from byStartChan, so index i maps to byStartChan +
		        // i.
		        lpClientInfo.lChannel =deviceInfo.byStartChan + i;

		        // Only the exact string "0.0" selects the non-zero link mode; any other value,
		        // such as "1.0", gives 0.
		        if (bandWidth.equals("0.0")) {
		        	lpClientInfo.lLinkMode = 0x80000000;
				}else {
					lpClientInfo.lLinkMode = 0x0;
				}
		        lpClientInfo.sMultiCastIP = null;
		        
		        // The callback closes over this info, so each stream's data reaches its own player
		        // entry.
		        int playId = hcNetSDK.NET_DVR_RealPlay_V30(loginId, lpClientInfo, getRealPlayerCbf(info), false);
				// One failed RealPlay stops the RealPlays already opened, clears every player info
				// and sets ERROR. Later channels are still tried and added after the clear.
				if (playId == -1) {
					playersInfo.remove(info);
					while (!playersInfo.isEmpty()) {
						stopChannel(playersInfo.get(0).channel);
					}
					playerState = State.ERROR;
					Log.e(LOG_TAG, "NET_DVR_RealPlay_V30 error: " + hcNetSDK.NET_DVR_GetLastError());		
				} else {
					info.playId = playId;
					info.state = 0;
					// Counts only RealPlays that opened; processRealData compares playersStarted
					// against it.
					++playersToStart;
					
					TimeoutTask task = new TimeoutTask(this, info);
					info.timer = new Timer();
					// The timeout comes from a string resource and is used as a Timer delay in
					// milliseconds; a non-numeric value throws NumberFormatException.
					String playerTimeout = StyxMobileAppMain.activity.getApplicationContext().getString(R.string.TVR60_PlayerTimeout);
			        info.timer.schedule(task, Long.parseLong(playerTimeout));
			        
			        Log.i(LOG_TAG, "Started playing for channel " + i);
				}				
			}
			
		}
		
		// Empty when no selected channel had a callback, or when every channel that came after the
		// last failure also failed.
		if (playersInfo.size() == 0) {
			return false;
		}
		
		// REALIZED only means the streams are open; STARTED is set later on the UI thread once
		// every play has succeeded.
		playerState = State.REALIZED;
		// startedChannels is stored only on success. restartVideo clears it before restarting so
		// that the equality shortcut above does not skip the restart.
		startedChannels = channels;
		
		return true;
	}
	
	/**
	 * Stop and disconnect player 
	 */
	public synchronized void stop() {
		Log.d(LOG_TAG, "Stop the player for host:"+this.host);
		// For each channel: cancel the timeout, stop the RealPlay, then stop, close and free its
		// Player port.
		for(TVR60PlayerInfo info : playersInfo) {
			Log.v(LOG_TAG, "Stopping player with id " + info.playId);
			if (info.timer != null) {
				info.timer.cancel();
			}
			if (!hcNetSDK.NET_DVR_StopRealPlay(info.playId)) {
				Log.e(LOG_TAG, "Error stopping play for id " + info.playId + ":" + hcNetSDK.NET_DVR_GetLastError());
			}
			
			int previewPort = info.previewId; 
			if(previewPort >= 0) 
			{ 
				try  
				{
					// Calls player.stop only after data has reached the port (state 1);
					// stopChannel calls it whenever a port exists.
					if(info.state > 0)
					{
						if (!player.stop(previewPort)) { 
							Log.e(LOG_TAG, "stop is failed:" + player.getLastError(previewPort)); 
						} 
					}

					if (!player.closeStream(previewPort)) { 
						Log.e(LOG_TAG, "closeStream is failed:" + player.getLastError(previewPort)); 						
					} 

					if (!player.freePort(previewPort)) { 
						Log.e(LOG_TAG, "freePort is failed:" + player.getLastError(previewPort)); 							
					} 
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} 
		}
		
		// The list is cleared, the state set to STOPPED and callbacks dropped before logout;
		// restartVideo depends on saving the callbacks before this runs.
		playersInfo.clear();

		playerState = State.STOPPED;
		this.unregisterAllCallbacks();
		this.logoutDevice();
	}

	public void stopChannel(int channel) {
		Log.d(LOG_TAG, "Stop the player for host:"+this.host + " and channel:"+channel);
		// Acts on the first entry for the channel only, and does nothing if none matches. The
		// remove is followed at once by break, so the for-each never advances past the change and
		// no ConcurrentModificationException is raised.
		for(TVR60PlayerInfo info : playersInfo) {
			if(channel == info.channel ) {
				Log.v(LOG_TAG, "Stopping player with id " + info.playId);
				if (info.timer != null) {
					info.timer.cancel();
				}
				if (!hcNetSDK.NET_DVR_StopRealPlay(info.playId)) {
					Log.e(LOG_TAG, "Error stopping play for id " + info.playId + ":" + hcNetSDK.NET_DVR_GetLastError());
				}
				int previewPort = info.previewId;
				if (previewPort >= 0)
				{
					try {
						if (!player.stop(previewPort)) {
							Log.e(LOG_TAG, "stop is failed:" + player.getLastError(previewPort));
						}

						if (!player.closeStream(previewPort)) {
							Log.e(LOG_TAG, "closeStream is failed:" + player.getLastError(previewPort));
						}

						if (!player.freePort(previewPort)) {
							Log.e(LOG_TAG, "freePort is failed:" + player.getLastError(previewPort));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				playersInfo.remove(info);
				break;
			}
		}
	}

	/**
	 * Is newly instantiated player 
	 */
	public boolean isNew() {
		return playerState == State.NEW;
	}
	
	/**
	 * Has started playing
	 */
	public boolean hasStarted() {
		return playerState == State.STARTED;
	}


	/**
	 * 获得设备IP
	 * @return IP string
	 */
	public String getHost() {
		return host;
	}
		
	/**
	 * initialization of SDK 
	 */
	private boolean initSdk() {

		boolean success = true;

		hcNetSDK = new HCNetSDK(); 
		if(hcNetSDK == null) { 
			Log.e(LOG_TAG, "m_oHCNetSDK new is failed!");
			playerState = State.ERROR;
			success = false;
		}
		else if(!hcNetSDK.NET_DVR_Init()) { 
			Log.e(LOG_TAG, "HCNetSDK init is failed!");
			playerState = State.ERROR;  
			success = false;
		}
		
		if(success) {
			player = Player.getInstance();
			if(player == null) { 
				Log.e(LOG_TAG, "PlayCtrl getInstance failed!");
				playerState = State.ERROR;
				success = false;
			}
		}
		
		return success;
	}
	
	
	
	/**
	 * 登录DVR
	 */
	private void loginDevice() {
		
		// Keeps a single login: once a handle exists, later calls return at once.
		if(loginId != -1) {
			return;
		}
		
		Log.v(LOG_TAG, "Try to login device");
		//region 注册
		deviceInfo = new NET_DVR_DEVICEINFO_V30(); 
		ipParaCfg = new NET_DVR_IPPARACFG_V31();
		if(deviceInfo == null) { 
			Log.e(LOG_TAG, "HKNetDvrDeviceInfoV30 new is failed!");
			playerState = State.ERROR;
			return;
		}
		
		// Each round tries three ways to get a dotted IPv4 address: a match in the host string
		// itself, the target host recorded by an HTTP GET, and a DNS lookup. A round that logs in
		// returns; otherwise the next round repeats all three.
		for (int i = 0; i < MAX_LOGIN_TIMES; i++) {
			boolean findIp = false;
			String ip = null;
			Pattern pattern = Pattern.compile("((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))");
		    Matcher m = pattern.matcher(host);
		    if(m.find()) {
		           System.out.print("fine:"+m.group(1));
		           ip = m.group(1);
		           findIp = true;
		    }
		    
		    if(!findIp) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext httpContext = new BasicHttpContext();
				String url = String.format("http://%s", fixHost(host));
				HttpGet httpGet = new HttpGet(url);
				try {
					httpClient.execute(httpGet, httpContext);
				    // After execution, the context holds the target host that HttpClient used; its
				    // string form carries scheme and port, and the regex extracts only the
				    // address.
				    HttpHost targetHost = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				    String newHost = String.format("%s", targetHost);
				    pattern = Pattern.compile("((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))");
				    m = pattern.matcher(newHost);
				    if(m.find()) {
				           System.out.print("fine:"+m.group(1));
				           ip = m.group(1);
				           findIp = true;
				    }
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			    finally {
			        // The connection manager is shut down in finally, so each round releases its
			        // connections whether the request failed or not.
			        httpClient.getConnectionManager().shutdown();
			    }
		    }
		    
		    if(!findIp) {
		        try {
					InetAddress addr = InetAddress.getByName(fixHost(host));
					byte[] ipAddrByte = addr.getAddress(); 

					StringBuffer str = new StringBuffer(); 
					for(int x=0;x<ipAddrByte.length; x++) {
						if(x > 0) {
							str.append('.');
						}
						// Java bytes are signed, so & 0xFF restores the 0–255 value, e.g. byte -64
						// becomes 192. For a 16-byte IPv6 result, the regex takes the first four
						// parts that fit.
						str.append(ipAddrByte[x] & 0xFF);						 
					}  
					
					String newHost = str.toString();
				    pattern = Pattern.compile("((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))");
				    m = pattern.matcher(newHost);
				    if(m.find()) {
				           System.out.print("fine:"+m.group(1));
				           ip = m.group(1);
				           findIp = true;
				    }
				} catch (UnknownHostException e) {
					e.printStackTrace();
				};
		    }
			
		    if(!findIp) {
		    	Log.e(LOG_TAG, "Could not find ip");
		    } else {
		    	// deviceInfo is filled by a successful login; a negative id means failure, and the
		    	// next round starts over from resolution.
		    	int iLogID = hcNetSDK.NET_DVR_Login_V30(ip, port, username, password, deviceInfo);
		    	if(iLogID < 0) {
		    		Log.e(LOG_TAG, "NET_DVR_Login is failed!Err:"+ hcNetSDK.NET_DVR_GetLastError());
		    	} else {
		    		Log.i(LOG_TAG, "NET_DVR_Login is Successful!");
		    		loginId = iLogID;
		    		// 1060: read the IP channel configuration (V31)
		    		hcNetSDK.NET_DVR_GetDVRConfig(loginId, 1060, -1, ipParaCfg);
		    		return;
		    	}
		    }
		}
		
	}
	
	/**
	 * Called on the SDK's callback thread for every data block of one channel's stream.
	 */
	private void processRealData(TVR60PlayerInfo info, int iDataType, byte[] pDataBuffer, int iDataSize, int iStreamMode){
		try {
			switch(iDataType) { 
			//系统头
				case 1:
					// A repeated system header frees the earlier port and resets the entry, so the
					// stream is reopened on a new port.
					if ( info.previewId >= 0 ) {
						Log.i(LOG_TAG, "Freing port");
						player.freePort(info.previewId);
						info.previewId = -1;	
						info.state = -1;
					}
					
					int previewPort = player.getPort(); 
					if(previewPort == -1) { 
						Log.e(LOG_TAG, "getPort is failed!");
						break; 
					}
					
					if(iDataSize > 0 && previewPort != -1) { 
						if(!player.setStreamOpenMode(previewPort, iStreamMode)) { //set stream mode
							Log.e(LOG_TAG, "setStreamOpenMode failed:" + player.getLastError(previewPort));
							player.freePort(previewPort);
							break; 
						} 
						// A failure in any setup step frees the port and leaves previewId at -1,
						// so later stream data for this channel is dropped by the previewId check
						// below.
						if(!player.setSecretKey(previewPort, 1, "<stream-secret-key>".getBytes(), 128)) {
							Log.e(LOG_TAG, "setSecretKey failed:" + player.getLastError(previewPort));
							player.freePort(previewPort);
							break; 
						}
						if(!player.openStream(previewPort, pDataBuffer, iDataSize, 2*1024*1024)) { //open stream
							Log.e(LOG_TAG, "openStream failed:" + player.getLastError(previewPort));
							player.freePort(previewPort);
							break; 
						} 
												
						info.previewId = previewPort;
						// If the channel's callback has been unregistered, get returns null and
						// the NullPointerException is caught and logged below, after previewId has
						// already been set.
						final SurfaceView view = (SurfaceView) channelCallbacks.get(info.channel).getView();
						info.state = 0;

						Log.i(LOG_TAG, "Real data Callback called for channel " + info.channel);
						// play() is posted to the view's thread so that it runs where the view's
						// surface is handled; the result only becomes known there.
						view.post(new Runnable() { 
							@Override
							public void run() {
								Surface surface = view.getHolder().getSurface();
								if(!player.play(previewPort, surface)) { 
									Log.e(LOG_TAG, "play failed for port:"+ previewPort);	
								}
								else {
									++playersStarted;
									if(playersStarted == playersToStart) {
										playerState = State.STARTED;
										Log.d(LOG_TAG, "All players started !!");
									}
									// Cancelling here keeps TimeoutTask from tearing down a
									// channel that has started playing.
									if(info.timer != null) {
										info.timer.cancel();
									}
								}
								Log.d(LOG_TAG, "play valid:"+ (surface == null? "null" : surface.isValid()));
							}
						}); 
						
					} 
					break;
					
				//码流数据
				case 2:   
				case 4:
				case 5:
					// Data is fed only once a port has been opened; a block that arrives earlier
					// is dropped.
					if(iDataSize > 0 && info.previewId != -1) { 
						if(!player.inputData(info.previewId, pDataBuffer, iDataSize)) { 
							Log.e(LOG_TAG, "inputData failed:" + player.getLastError(info.previewId));
							Log.e(LOG_TAG, "data Size:" + iDataSize);
							// On a failed input the port's source buffer is reset and the entry's
							// state stays as it was.
							player.resetSourceBuffer(info.previewId);
						}	
						else if (info.state == 0) {
							// Marks that data has reached the port; stop() only calls player.stop
							// for entries in this state.
							info.state = 1;
						}
					}
					break; 
				default:
					break;
			}
		}
		catch (Exception e) { 
			Log.e(LOG_TAG, "processRealData Exception!err:"+e.toString());
		} 
	}
	
	
	/**
	 * One callback per player entry, so data is routed through the captured info rather than
	 * through iRealHandle.
	 */
	private RealPlayCallBack getRealPlayerCbf(final TVR60PlayerInfo info) {
	 return new RealPlayCallBack() { 
	 	public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) { 
	 		// stream mode 0: real-time stream
	 		processRealData(info, iDataType, pDataBuffer, iDataSize, 0); 
	 	} 
	 }; 
	}  

	private void logoutDevice() {
		if(loginId != -1) {
			if(!hcNetSDK.NET_DVR_Logout_V30(loginId)) {
				Log.e(LOG_TAG, " NET_DVR_Logout is failed! " + hcNetSDK.NET_DVR_GetLastError());
			}
			// Reset even when the logout call fails, so the next loginDevice makes a fresh login.
			loginId = -1;
			Log.d(LOG_TAG, "Logout");
		}
	}
	
	/**
	 * Internal check if we are logged in already
	 * @return true if already logged in 
	 */
	private boolean isLogin() {
		return loginId != -1;
	}
	
	/**
	 * Internal error status check
	 * @return true if eported error 
	 */
	private boolean isError() {
		return playerState == State.ERROR;
	}


	/**
	 * 如果是http://前缀则去掉
	 * @param host
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	private static String fixHost(String host){
		if(host.toLowerCase().startsWith("http://")) {
			host = host.substring("http://".length());
		}
		return host;
	}

}
