/*
 * Sends one camera-control or bandwidth command at a time. executePTZCommand builds the request
 * URL, stores it and the callback id in fields, and starts a thread that runs this object. run
 * issues the GET and reports success or failure to the web view under that callback id. The
 * readyForNextPTZCommand flag is cleared before the thread starts and set again once the request
 * completes or throws. While it is cleared, further calls return false.
 */
package styx.mobile.video.TVR30;

import android.util.Log;

import java.io.IOException;

import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PTZManager implements Runnable
{
	private static final String LOG_TAG = "PTZManager";

	private DVRPlugin30 plugin;
	private boolean readyForNextPTZCommand;
	String connUrl;
	private String callbackId;

    public PTZManager(DVRPlugin30 plugin)
	{
		this.plugin = plugin;
		this.readyForNextPTZCommand = true;
	}

	/**
	 * Returns false without building anything while a previous command is still running. speed is
	 * reused: for BANDWIDTH_SET, 0 selects LOW and any other value selects HI; for GO_PRESET and
	 * SET_PRESET it becomes the command's value.
	 */
	boolean executePTZCommand(String command, int speed, int camera, String dome_id, String dome_protocol,
                                    String auth_token, String host, String callbackId)
	{
		/* Build the request url */
		if (!readyForNextPTZCommand) {
			return false;
        }

		connUrl = "";
        
        if (command.equals("BANDWIDTH_SET")) {
			if (speed == 0) {
				// host is used verbatim as the URL prefix, for example host h and token t give
				// h/bandwidth.set?LOW&THREAD_ID=t.
				connUrl = String.format("%s/bandwidth.set?LOW&THREAD_ID=%s",
						host, auth_token);
			} else {
				connUrl = String.format("%s/bandwidth.set?HI&THREAD_ID=%s",
						host, auth_token);
			}
		} else if (command.equals("GO_PRESET") || command.equals("SET_PRESET")) {
			connUrl = String
					.format("%s/dome.set?%s=%d&CH=%d&DOME_ID=%s&DOME_PROTOCOL=%s&THREAD_ID=%s",
							host, command, speed, camera, dome_id,
							dome_protocol, auth_token);
		} else {
			// Any other command name is sent as a bare flag. For example, command X, speed 50 and
			// camera 2 give ?X&PERCENTAGE=50&CH=2 followed by the dome and thread parameters.
			connUrl = String
					.format("%s/dome.set?%s&PERCENTAGE=%d&CH=%d&DOME_ID=%s&DOME_PROTOCOL=%s&THREAD_ID=%s",
							host, command, speed, camera, dome_id,
							dome_protocol, auth_token);
		}

        this.callbackId = callbackId;
                
        Log.d(LOG_TAG, "Connection url: " + connUrl);

		// The flag is cleared before the thread starts, so the next call already sees the manager
		// as busy; run sets it back.
		this.readyForNextPTZCommand = false;
		Thread thread = new Thread ( this );
		thread.start();

		return true;
	}

	@Override
	public void run()
	{
                // Kept here, because the next command may set the field once the flag is reset.
                final String callbackId = this.callbackId;
                HttpClient httpClient = new DefaultHttpClient();
                
		HttpGet getRequest = new HttpGet(connUrl);
		HttpResponse response;
		try {
                    response = httpClient.execute(getRequest);
                    // Only the status is read, so the connection is released here.
                    httpClient.getConnectionManager().shutdown();
                    
                    readyForNextPTZCommand = true;
                } catch (ClientProtocolException e) {
                    Log.d(LOG_TAG, "Failed: " + e.getMessage());
                    readyForNextPTZCommand = true;
                    
					plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "PTZ command failed"), callbackId);
                    return;
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Failed: " + e.getMessage());
                    readyForNextPTZCommand = true;
                    
					plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "PTZ command failed"), callbackId);
                    return;
                }
                
                // This is reached only after a response arrives. 200 and 204 count as success, and
                // any other status is reported as an error even though the flag is already reset.
                if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                    Log.d(LOG_TAG, "Failed: " + response.getStatusLine().getStatusCode());
                    
					plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "PTZ command failed"), callbackId);
                    return;
                }

				plugin.getPlugin().webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, "PTZ command was successfully sent"), callbackId);                
	}

	public String getConnUrl()
	{
		return connUrl;
	}
}
