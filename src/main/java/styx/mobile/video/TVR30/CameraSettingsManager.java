package styx.mobile.video.TVR30;

import android.util.Log;

import java.io.IOException;

import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import styx.mobile.video.Constants;

/**
 * Sends one camera setting update at a time over HTTP on its own worker thread and reports the
 * outcome through the plugin callback.
 */
public class CameraSettingsManager implements Runnable {

	private static final String LOG_TAG = "CameraSettingsManager";

	// Member Variables
	private DVRPlugin30 plugin;

	private boolean readyForNextCommand;
	String connUrl;
	private String hostAddress;
	private String userName;
	private String password;

	private String callbackId;	//track callback for asynch

	// Constructor
	public CameraSettingsManager( DVRPlugin30 plugin ) {
		this.plugin = plugin;
		this.readyForNextCommand = true;
	}

	// Interface Methods
	// HTTP Request Method
	boolean updateCameraSettings(JSONObject cameraSettings, int channel, String host, 
			String thread_id, String userName, String password, String callbackId) throws JSONException {
		boolean settingsUpdated = false;
		// A second call while a request is still running is refused and returns false, so the
		// stored URL, host and callback id are not overwritten mid-request.
		if (readyForNextCommand) {
			connUrl = "";
			
			this.callbackId = callbackId;
			//set the host address. removing the http prefix and the port suffix
			this.hostAddress = host.substring(7);
			this.hostAddress =  this.hostAddress.substring(0, hostAddress.length() - 3);
			this.userName = userName;
			this.password = password;
			
			StringBuilder url = new StringBuilder(String.format("%s/auth/config.set?", host));
			if (cameraSettings.has(Constants.CAMERA_BRIGHTNESS)) {
				url.append(String.format("Brightness[%d]=%s&", channel,
						cameraSettings.getString(Constants.CAMERA_BRIGHTNESS)));
			}
			if (cameraSettings.has(Constants.CAMERA_CONTRAST)) {
				url.append(String.format("Contrast[%d]=%s&", channel,
						cameraSettings.getString(Constants.CAMERA_CONTRAST)));
			}
			if (cameraSettings.has(Constants.CAMERA_SATURATION)) {
				url.append(String.format("Saturation[%d]=%s&", channel,
						cameraSettings.getString(Constants.CAMERA_SATURATION)));
			}
			if (cameraSettings.has(Constants.CAMERA_HUE)) {
				url.append(String.format("Hue[%d]=%s&", channel,
						cameraSettings.getString(Constants.CAMERA_HUE)));
			}
			// THREAD_ID is always appended last, which keeps the log line below able to cut it off
			// with lastIndexOf.
			url.append("THREAD_ID=").append(thread_id);
			connUrl = url.toString();
			
			// log without the session token
			Log.d(LOG_TAG, connUrl.substring(0, connUrl.lastIndexOf("THREAD_ID=")));
			// Cleared before the thread starts, and set back to true by run() on every outcome,
			// including failures.
			readyForNextCommand = false;
			Thread workerThread = new Thread(this);
			workerThread.start();
			
			settingsUpdated = true;
		}
		return settingsUpdated;
	}

	// HTTP Request in a seperate thread; the result is reported through the plugin callback
	@Override
	public void run() {
		// Kept here, because the next command may set the field once the flag is reset.
		final String callbackId = this.callbackId;
		// Port 80 is fixed here whatever port Host carried; credentials are scoped to this host
		// and port only.
		HttpHost targetHost = new HttpHost(hostAddress, 80, "http");
		DefaultHttpClient httpclient = new DefaultHttpClient();

		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(userName, password));
		HttpResponse response;
		try {
			HttpGet httpGet = new HttpGet(connUrl);
			response = httpclient.execute(targetHost, httpGet);
			// Only the status is read, so the connection is released here.
			httpclient.getConnectionManager().shutdown();
			// The flag is reset before the status code is checked, so a non-2xx reply still frees
			// the manager for the next command.
			readyForNextCommand = true;
		} catch (ClientProtocolException e) {
			Log.d(LOG_TAG, "Failed: " + e.getMessage());
			readyForNextCommand = true;

			//in case of a failure notify the plugin callback
			plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Update settings command failed"), callbackId);
		return;
		} catch (IOException e) {
			Log.d(LOG_TAG, "Failed: " + e.getMessage());
			readyForNextCommand = true;

			//in case of a failure notify the plugin callback
			plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Update settings command failed"), callbackId);
		return;
		}
		//200, 204 are ok.
		if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204) {
			//in case of success notify the plugin callback
			plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Update settings command was successfully sent"), callbackId);
		} else {
			Log.d(LOG_TAG, "Failed: " + response.getStatusLine().getStatusCode());
			//in case of a failure notify the plugin callback
			plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Update settings command failed"), callbackId);
		}
	}

	public String getConnUrl() {
		return connUrl;
	}
}
