/*
 * Logs in to a service over HTTP. It first registers the user name and password with the client's
 * credentials provider for the host and port. It then requests the login path, so the client can
 * answer the server's authentication challenge. A successful reply body is read in full and parsed
 * as a series of <p>KEY=[VALUE]</p> entries into a map, which must contain the thread id key.
 * Failures during the request or parsing are raised as AuthenticationException, so callers of
 * authenticate deal with one exception type.
 */
package styx.mobile.video.TVR30;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class DigestAuthenticator
{
	private static final String LOG_TAG = "StyxMobileApp.DigestAuthenticator";
	private static final String LOGIN_REQUEST = "/auth/login";
	
	/** 
     * Connects to service, authenticates and returns the session parameters
     * @param userName user name
     * @param password password
     * @param baseUrl url of service without any path or port part
     * @param port service port (added to url as next part)
     * @return key/value pairs parsed from the login response
     */  
	public HashMap<String, String> authenticate(DefaultHttpClient httpClient, HttpContext localContext, 
			String baseUrl, int port, String userName, String password) throws AuthenticationException
	{
            CredentialsProvider httpAuth =  httpClient.getCredentialsProvider();
            
            String hostOnly = baseUrl;
            if (baseUrl.startsWith("http://")) {
                hostOnly = baseUrl.substring(7);
            }
            
            AuthScope scope = new AuthScope(hostOnly, port);
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password); 
            httpAuth.setCredentials(scope, credentials);
            try {
                // The URL joins baseUrl, a colon, the port and /auth/login. For port 8080 the URL
                // ends in :8080/auth/login, so baseUrl must end with the host and carry no
                // trailing slash or path.
                String requestUrl = baseUrl + ":" + Integer.toString(port) + LOGIN_REQUEST;
                HttpGet requestLogin = new HttpGet(requestUrl);

                requestLogin.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
                requestLogin.setHeader("Connection", "Keep-Alive");

                // request login resource from the service
                HttpResponse responseLogin = httpClient.execute(requestLogin, localContext);

                // check successful response
                int responseStatus = responseLogin.getStatusLine().getStatusCode();
                // The first test alone rejects every status except 200, so 204 and other 2xx codes
                // also fail here. The body is consumed before throwing, which lets the client
                // release the kept-alive connection.
                if (responseStatus != 200 || (responseStatus/100) != 2) {
                    responseLogin.getEntity().consumeContent();
                    throw new AuthenticationException("Response status unsuccessfull!");
                }
                // ready response
                HttpEntity responseLoginEntity = responseLogin.getEntity();
                InputStream responseStream = responseLoginEntity.getContent();
                // parse the session parameters (including the thread id) from the response
                HashMap<String, String> params;
                // The stream is closed in finally, so it is released even when parsing throws.
                try {
                    params = parseForSessionId(responseStream);
                } finally {
                    responseStream.close();
                }

                return params;

            } catch (ClientProtocolException error) {
                    Log.e(LOG_TAG, "ClientProtocolException: " + error.getMessage());
                    throw new AuthenticationException("ProtocolException", error);
            } catch (IOException error) {
                    Log.e(LOG_TAG, "IOException: " + error.getMessage());
                    throw new AuthenticationException("Server communication error!", error);
            } catch (AuthenticationException error) {
                    // This is rethrown unchanged so that the catch-all below does not wrap it as
                    // an unknown error.
                    throw error;
            } catch (Exception error) {
                    Log.e(LOG_TAG, "Exception: " + error.getMessage());
                    throw new AuthenticationException("Unknown error!", error);
            }
	}
    
	/**
	 * Reads the whole stream into a string, then walks it entry by entry. For example,
	 * <p>ID=[42]</p><p>CHANNELS=[4]</p> yields {ID=42, CHANNELS=4}. Any malformed entry aborts the
	 * whole parse, and a later duplicate key overwrites an earlier one.
	 */
	private HashMap<String, String> parseForSessionId(InputStream inputStream) throws AuthenticationException 
	{
		HashMap<String, String> queryParams = new HashMap<String, String>();

		StringBuilder contentBuilder = new StringBuilder();

		boolean foundThreadId = false;

		byte[] buffer = new byte[255];
		try {
			while (true) {
				int read = inputStream.read(buffer, 0, 255);
				if (read <= 0) {
					break;
				}
				// Each chunk of up to 255 bytes is decoded on its own with the platform default
				// charset.
				contentBuilder.append(new String(buffer, 0, read));
			}

			String content = contentBuilder.toString();
			int lastIndex = 0;
			// protocol markup is "<p>KEY=[VALUE]</p>\n"
			String openMarkup = "<p>";
			String closeMarkup = "</p>";
			Pattern pattern = Pattern.compile("=");
			int closeIndex;

			do {
				lastIndex = content.indexOf(openMarkup, lastIndex);
				// The close tag is searched from the open tag's position. The loop ends as soon as
				// either tag is missing, so trailing text without a complete pair is ignored.
				closeIndex = content.indexOf(closeMarkup, lastIndex);
				if (lastIndex < 0 || closeIndex < 0) {
					break;
				}
				String parsable = content.substring(lastIndex + openMarkup.length(), closeIndex);
				// validate parsable content
				String []keyValue = pattern.split(parsable);
				// Splitting on '=' drops trailing empty strings. So KEY= gives one part and is
				// rejected, and a value that contains '=' gives three parts and is also rejected.
				if (keyValue.length != 2) {
					Log.e(LOG_TAG, "Invalid server reply: " + parsable);
					throw new AuthenticationException("Malformed server response: invalid login response!");
				}
				// check threadId
				if (keyValue[0].equals(Helper.AUTHENTICATION_THREAD_ID_KEY)) {
					foundThreadId = true;
				}
				// validate parameter value
				if (keyValue[1].charAt(0) != '[' || keyValue[1].charAt(keyValue[1].length() - 1) != ']') {
					throw new AuthenticationException("Malformed server response: invalid login response!");
				}
				// store the query key/value
				queryParams.put(keyValue[0], keyValue[1].substring(1, keyValue[1].length() - 1) );

				// Resuming just past the start of the close tag is enough, since the next search
				// looks for <p>.
				lastIndex = closeIndex + 1;
			} while (lastIndex >= 0 && closeIndex >= 0);

			// check mantadory parameters
			if (!foundThreadId) {
				// The thread id key is the only mandatory entry; a reply without it fails even if
				// every other entry parsed.
				throw new AuthenticationException("Malformed server response: could not find THREAD_ID in login response!");
			}

			return queryParams;
		} catch (IOException error) {
			Log.e(LOG_TAG,  error.getMessage());
			throw new AuthenticationException("Server communication error!", error);
		}
	}
}
