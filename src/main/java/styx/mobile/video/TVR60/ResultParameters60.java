/*
 * Carries the first-frame outcome to onPostExecute: the context to answer, the result JSON or null
 * on failure, and the callback id.
 */
package styx.mobile.video.TVR60;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

class ResultParameters60 {
	CallbackContext callbackContext;
	JSONObject result;
	String callbackId;

	ResultParameters60(CallbackContext callbackContext, JSONObject result, String callbackId) {
		this.callbackContext = callbackContext;
		this.result = result;
		this.callbackId = callbackId;
	}
}
