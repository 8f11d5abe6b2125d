/*
 * Logs into a DVR over HTTP, caches the login's key/value info (its "ID" value is the THREAD_ID
 * token sent with every command), and streams live video of chosen channels through a native
 * library. The expected order is: construct (which tries the login), register per-channel
 * callbacks, then call startPlayer with a channel mask, which checks the login and starts this
 * thread. run builds a raw HTTP/1.0 request and hands it to startStreaming, and frames are routed
 * through onNewFrameDecoded to the callback of their channel. playerState is shared between
 * threads under this object's lock, and stopPlayer flips it so the frame path reports that
 * streaming should end.
 */
package styx.mobile.video.TVR30;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DVRPlayer extends Thread {
	private static final String LOG_TAG = "DVRPlayer";
	/**
	 * run indexes channels[i] for every index up to this value, so channel masks given to
	 * startPlayer need at least this many entries.
	 */
	static final int MAX_CHANNELS = 16;

	private String host;
	private int port;
	private String username;
	private String password;

	private DVRPlugin30 plugin;
	/**
	 * Indexed by zero-based channel; index 0 is sent to the DVR as ch1.
	 */
	private VideoPlayerCallback[] channelCallbacks = new VideoPlayerCallback[MAX_CHANNELS];
	private boolean[] channels;

	private DefaultHttpClient httpClient;
	/**
	 * Holds the cookie store shared by every request, so cookies set during login go out with
	 * later commands.
	 */
	private HttpContext localContext;

	/**
	 * Null means not logged in yet or the last login failed; the next getDomInfo call tries again.
	 */
	private JSONObject domInfo;

	public State playerState;	

	public DVRPlayer(DVRPlugin30 plugin, String host, int port,
			String username, String password) {
		super();

		this.plugin = plugin;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		playerState = State.NEW;		

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Helper.CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, Helper.SOCKET_TIMEOUT);

		BasicCookieStore cookieStore = new BasicCookieStore();
		localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		httpClient = new DefaultHttpClient(httpParameters);
		domInfo = null;		//will be initialized and filled at the first getDomInfo() request

		// A failed login here only leaves domInfo null; startPlayer retries it.
		this.getDomInfo();
	}

	/**
	 * The logout command is sent even when the player never started; only a started player is
	 * marked STOPPED and then joined, which waits until run has finished its finally block.
	 */
	public void stopPlayer() {
		synchronized (this) {	
			logout();

			if (playerState != State.STARTED) {
				return;
			}
			playerState = State.STOPPED;				
		}

		try {
			this.join();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "Interrupted during join: " + e.getMessage());
		}
	}

	/**
	 * Updates the stored mask in place and resends the full channel list; the running stream is
	 * not restarted.
	 */
	public void stopChannel(int camera) {
		channels[camera] = false;
		sendChannelRequest();
	}

	/**
	 * Returns true without doing anything when the mask matches the previous one while the player
	 * is running, or when no channel is selected; the comparison walks the length of the new mask.
	 */
	public boolean startPlayer(boolean[] channels) {

		boolean isTheSame = true;
		//notify if not in a first run state
		if (this.channels != null) {
			for (int i = 0; i < channels.length; i++) {
				if (this.channels[i] != channels[i]) {
					isTheSame = false;
					break;
				}
			}
		}

		//return true if requests are exactly the same and the player is still running
		if (isTheSame && this.channels != null && playerState == State.STARTED) {
			return true;
		} else { //if not.. start again but first check that there are cameras to display
			boolean someChannel = false;
			for (int i = 0; i < channels.length; i++) {
				if (channels[i]) {
					someChannel = true;
					break;
				}
			}
			if (!someChannel) {
				return true;
			}
		}	
		synchronized (this) {
			// A Thread can only be started once, so a running or finished player must be stopped and
			// replaced rather than restarted.
			if (playerState == State.STARTED || getState() != Thread.State.NEW) {
				Log.e(LOG_TAG, "First stop the player and then start it!");
				return false;
			}

			// Update current state
			playerState = State.STARTED;		
			this.channels = channels;
		}

		// A failed login marks the player as failed, so a later start logs in again.
		if ( getDomInfo() == null) {
			synchronized (this) {
				playerState = State.ERROR;
			}
			return false;
		}

		// Runs run on the new thread; from here on this object cannot be started again.
		this.start();

		return true;		
	}

	public void setBandWidth(String strBand) {

		String strBandWidth = "HI";
		// Only the exact string "1.0" selects LOW; any other value, such as "0.5", selects HI.
		if (strBand.equals("1.0")) {
			strBandWidth = "LOW";
		}
		String command = String.format("/bandwidth.set?%s&THREAD_ID=%s",
				strBandWidth,
				getAuthToken());

		String fullUrl = String.format("%s:%s%s",
				host,
				port,
				command);

		try {
			HttpGet httpget = new HttpGet(fullUrl);		
			HttpResponse response = httpClient.execute(httpget,localContext);
			Log.d(LOG_TAG, "Set bandwidth response: " + response.toString());
			// Reading out the body lets the shared client reuse the connection for the next
			// command.
			response.getEntity().consumeContent();
		} catch (ClientProtocolException e) {
			Log.d(LOG_TAG, "Set bandwidth exception");
		} catch (IOException e) {
			Log.d(LOG_TAG, "Set bandwidth exception");
		}			
	}

	private void sendChannelRequest() {
		StringBuilder chParams = new StringBuilder();
		// Builds one-based parameters, for example a mask of {true, false} gives "ch1=1&ch2=0&",
		// which the format below follows directly with THREAD_ID.
		for (int i = 1; i <= channels.length; i++)
			chParams.append("ch"+i+"="+(channels[i-1]?"1":"0")+"&");

		String command = String.format("/showch.set?%sTHREAD_ID=%s",
				chParams.toString(),
				getAuthToken());

		String fullUrl = String.format("%s:%s%s",
				host,
				port,
				command);
		// log without the session token
		Log.d(LOG_TAG, fullUrl.substring(0, fullUrl.lastIndexOf("THREAD_ID=")));

		try {
			HttpGet httpget = new HttpGet(fullUrl);		
			HttpResponse response = httpClient.execute(httpget,localContext);
			Log.d(LOG_TAG, "Send channel request response: " + response.toString());
			response.getEntity().consumeContent();
		} catch (ClientProtocolException e) {
			Log.d(LOG_TAG, "Send channel request exception");
		} catch (IOException e) {
			Log.d(LOG_TAG, "Send channel request exception");
		}	
	}

	private void logout() {	

		String command = String.format("/Forcekick.set?ITSETLF&THREAD_ID=%s",
				getAuthToken());

		String fullUrl = String.format("%s:%s%s",
				host,
				port,
				command);
		// log without the session token
		Log.d(LOG_TAG, fullUrl.substring(0, fullUrl.lastIndexOf("THREAD_ID=")));

		try {
			HttpGet httpget = new HttpGet(fullUrl);	
			httpget.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
			HttpResponse response = httpClient.execute(httpget,localContext);
			Log.d(LOG_TAG, "Send channel request response: " + response.toString());
			response.getEntity().consumeContent();
		} catch (ClientProtocolException e) {
			Log.d(LOG_TAG, "Send channel request exception");
		} catch (IOException e) {
			Log.d(LOG_TAG, "Send channel request exception");
		}	
	}	

	public String getHost() {
		return host;
	}	

	public JSONObject getDomInfo() {
		if (domInfo == null) {		// initializing on first use, or again after a failure
			domInfo = new JSONObject();
			DigestAuthenticator auth = new DigestAuthenticator();

			try {
				HashMap<String, String> domValues = auth.authenticate(httpClient, localContext, host, port, username, password);				

				for (String key : domValues.keySet()) {
					String value = domValues.get(key);
					// Comma-separated values are stored as a JSON array, so "a,b" becomes
					// ["a","b"]; other values are stored as plain strings.
					if (value.contains(",")) {
						JSONArray array = new JSONArray();
						String[] tempValues = value.split(",");
						for (int i = 0; i < tempValues.length; i++) {
							array.put(tempValues[i]);
						}
						domInfo.put(key, array);
					} else
						domInfo.put(key, value);
				}
			} catch (AuthenticationException e) {
				Log.e(LOG_TAG, "Authentication failed");
				// Dropping the partly filled object keeps it from being cached, so a failed login
				// is retried on the next call.
				domInfo = null;
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Dom info parsing failed");
				domInfo = null;
			}
		}
		return domInfo;
	}	

	public String getAuthToken() {
		String authToken = "";
		try {
			// Returns an empty token when there is no login or the "ID" key is missing.
			JSONObject info = getDomInfo();
			if (info != null) authToken = info.getString("ID");
		} catch (JSONException e) {
		}		

		return authToken;
	}

	public void registerCallback(VideoPlayerCallback cb, int channel) {
		synchronized (this) {
			// Channels outside 0 to MAX_CHANNELS-1 are silently ignored.
			if (channel < MAX_CHANNELS && channel >= 0) channelCallbacks[channel] = cb;			
		}
	}	 

	public void unregisterCallback(int channel) {		
		synchronized (this) {
			if (channel < MAX_CHANNELS && channel >= 0) channelCallbacks[channel] = null;
		}
	}	

	public void unregisterAllCallbacks() {
		synchronized (this) {
			for (int i = 0; i < MAX_CHANNELS; i++) {
				channelCallbacks[i] = null;		
			}					
		}
	}	

	@Override
	public void run() {
		try {			
			String threadId = getAuthToken();						

			int[] channelWidth = new int[channels.length];
			int[] channelHeight = new int[channels.length];

			StringBuilder request = new StringBuilder();

			request.append("GET /video.vdo?action=live&");

			for (int i = 0; i < MAX_CHANNELS; i++) {
				VideoPlayerCallback cb = channelCallbacks[i];

				// A channel is requested only when it is selected and has a callback; its frame
				// size comes from that callback, and every other channel gets a size of zero.
				appendChannel(request, i, channels[i] && cb != null);

				if (channels[i] && cb != null) {
					channelWidth[i] = cb.getFrameWidth();		
					channelHeight[i] = cb.getFrameHeight();
				}
				else {
					channelWidth[i] = 0;			
					channelHeight[i] = 0;
				}
			}			

			// The Host header and the native connection both take the host without its scheme.
			String hostNoHttp = host;
			if (hostNoHttp.startsWith("http://")) {
				hostNoHttp = hostNoHttp.substring("http://".length());
			}

			request.append("THREAD_ID");
			request.append("=");
			request.append(threadId);
			request.append(" HTTP/1.0");
			request.append("\n");

			request.append("Accept: */*");
			request.append("\n");
			request.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
			request.append("\n");
			request.append("Host: ");
			request.append(hostNoHttp);
			request.append("\n");
			request.append("Cache-Control: no-cache, no-transform");
			request.append("\n");
			request.append("\r");
			request.append("\n");
			request.append("\r");


			synchronized (this) {
				// Checks the state again just before connecting, so a stopPlayer that ran while
				// the request was being built keeps the stream from opening.
				if (playerState != State.STARTED) return;
			}

			startStreaming (hostNoHttp, port, request.toString(), channelWidth, channelHeight);			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unexpected exception: " + e.getMessage());
		} finally {
			synchronized (this) {

				// Whatever the outcome, the player ends as STOPPED, and because this thread has
				// finished, startPlayer refuses to start it again.
				playerState = State.STOPPED;				
			}
			Log.d(LOG_TAG, "Finished startStream!");
		}
	}

	private enum State {
		NEW,
		STARTED,
		STOPPED,
		ERROR
	}	

	/**
	 * Called for each decoded frame.
	 * Returns 'true' when the player is no longer started.
	 */
	public boolean onNewFrameDecoded(int channel, int width, int height, int stride, int[] image) {	

		// The state is checked under the lock, but the channel callback is called outside it.
		synchronized (this) {						
			if (playerState != State.STARTED) {				
				return true;
			}
		}

		if (channel < MAX_CHANNELS && channel >= 0) {
			VideoPlayerCallback cb = channelCallbacks[channel];	
			if (cb != null) {
				cb.onFrameDecoded(image, width, height, stride);
			}
		}

		return false;
	}

	private static void appendChannel(StringBuilder sb, int ch, boolean on) {
		sb.append("ch");
		// Converts the zero-based index to the DVR's one-based name, so channel 0 switched on
		// appends "ch1=1&".
		sb.append(Integer.toString(ch+1));
		sb.append(on ? "=1&" : "=0&");
	}

	/**
	 * Implemented in the native library loaded below; it receives the host without its scheme, the
	 * port, the complete request text and the frame size for each channel.
	 */
	private native boolean startStreaming(String host, int port, String requestData, int[] channelsWidth, int[] channelsHeight);

	static {
		// Loads the native library once, when the class is first initialized, before any player
		// exists.
		System.loadLibrary("dvrplugin");
	}
}
