/*
 * Gathers shared constants (response key names and the connection and socket timeouts) and a
 * parser that turns a URL query string into a map.
 */
package styx.mobile.video.TVR30;

import java.util.HashMap;

public class Helper
{
	private Helper()
	{
	}

	public static final String AUTHENTICATION_THREAD_ID_KEY = "ID";
        public static final String THREAD_ID = "THREAD_ID";
	public static final String CAMERA_COUNT_KEY = "CHANNELS";
	public static final String MODEL_ID_KEY = "MODEL_ID";
	public static final String DOME_ID_KEY = "DOME_ID";
	public static final String DOME_PROTOCOL_KEY = "DOME_PROTOCOL";
	public static final String CAMERA_TITLE_KEY = "CAMERA_TITLE";
        
        public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SOCKET_TIMEOUT = 30000;

	/**
	 *  parse url query keys and values. return as a key value map
	 *  
	 * @param requestUrl url with query parameters
	 */
	public static HashMap<String, String> parseQueryParams(String requestUrl) {
        HashMap<String, String> queryParams = new HashMap<String, String>();
        // Takes the text after the first '?', or the whole string if there is none.
        String query = requestUrl.substring(requestUrl.indexOf('?') + 1);
       	String[] eachAttribute = query.split("[=&]");

       	// The text is split on both '=' and '&', and tokens are paired two at a time. So a=1&b=2
       	// gives {a=1, b=2}, an odd leftover token is dropped, and a key without a value shifts
       	// every later pair.
       	for (int i = 2; i <= eachAttribute.length; i = i + 2) {
            queryParams.put(eachAttribute[i - 2], eachAttribute[i - 1]);
       	}
        return queryParams;
    }

}
