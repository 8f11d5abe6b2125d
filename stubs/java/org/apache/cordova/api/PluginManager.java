/*
 * Stand-in for Cordova 2.x (org.apache.cordova.api.PluginManager), which no registry serves: reads
 * the plugins named in res/xml/config.xml, makes each one once, and runs the page's calls on them.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class PluginManager {
	private final CordovaWebView webView;
	private final CordovaInterface cordova;
	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
		this.webView = webView;
		this.cordova = cordova;
		Activity activity = cordova.getActivity();
		int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
		XmlResourceParser xml = activity.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlResourceParser.START_TAG && xml.getName().equals("plugin")) {
					pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml could not be read", e);
		} finally {
			xml.close();
		}
	}

	/**
	 * The bridge entry that the page's cordova.exec reaches: runs action on the plugin named
	 * service, with rawArgs, the JSON text of the argument array.
	 */
	public void exec(String service, String action, String callbackId, String rawArgs) {
		CallbackContext callbackContext = new CallbackContext(callbackId, webView);
		try {
			CordovaPlugin plugin = getPlugin(service);
			if (plugin == null) {
				// Cordova answers here with a CLASS_NOT_FOUND_EXCEPTION status, not ERROR.
				callbackContext.error("Class not found: " + service);
				return;
			}
			// The boolean from execute is ignored; Cordova answers false with INVALID_ACTION.
			plugin.execute(action, new JSONArray(rawArgs), callbackContext);
		} catch (Exception e) {
			callbackContext.error(e.toString());
		}
	}

	private synchronized CordovaPlugin getPlugin(String service) throws ReflectiveOperationException {
		CordovaPlugin plugin = plugins.get(service);
		String className = pluginClasses.get(service);
		if (plugin == null && className != null) {
			plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			plugin.cordova = cordova;
			plugin.webView = webView;
			plugins.put(service, plugin);
		}
		return plugin;
	}
}
