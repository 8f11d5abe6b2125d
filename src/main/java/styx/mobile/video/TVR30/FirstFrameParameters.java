/*
 * Holds the player, host, callback id and callback context together, so they can be passed as one
 * object.
 */
package styx.mobile.video.TVR30;

import org.apache.cordova.api.CallbackContext;

class FirstFrameParameters {
    DVRPlayer player;
    String host;
    String callbackId;
    CallbackContext callbackContext;
    
    FirstFrameParameters(DVRPlayer player, String host, String callbackId, CallbackContext callbackContext) {
        this.player = player;
        this.host = host;
        this.callbackId = callbackId;
        this.callbackContext = callbackContext;
    }
}
