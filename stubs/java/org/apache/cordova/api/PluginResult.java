/*
 * Stand-in for Cordova 2.x (org.apache.cordova.api.PluginResult), which no registry serves: a
 * status and an optional message, a string or a JSON object.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
	/**
	 * Cordova also has other statuses, such as INVALID_ACTION.
	 */
	public enum Status {
		OK,
		ERROR
	}

	private final Status status;
	private final String strMessage;
	private final String jsonMessage;

	public PluginResult(Status status) {
		this.status = status;
		this.strMessage = null;
		this.jsonMessage = "null";
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.strMessage = message;
		this.jsonMessage = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.strMessage = null;
		this.jsonMessage = message.toString();
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The message as JSON text, as the page receives it.
	 */
	public String getMessage() {
		return jsonMessage;
	}

	/**
	 * The string message as it was given; null when the message is not a string.
	 */
	public String getStrMessage() {
		return strMessage;
	}
}
