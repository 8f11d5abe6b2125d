/*
 * Stand-in for Cordova 2.x (org.apache.cordova.api.CordovaInterface), which no registry serves:
 * what a plugin may ask of the activity that hosts it.
 */
package org.apache.cordova.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
	Activity getActivity();

	ExecutorService getThreadPool();
}
