/*
 * Bundles a callback context, the JSON result to deliver and its callback id, so they can be
 * handed on as one object.
 */
package styx.mobile.video.TVR30;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

class ResultParameters {
    CallbackContext callbackContext;
    JSONObject result;
    String callbackId;
    
    ResultParameters(CallbackContext callbackContext, JSONObject result, String callbackId) {
        this.callbackContext = callbackContext;
        this.result = result;
        this.callbackId = callbackId;
    }
}
