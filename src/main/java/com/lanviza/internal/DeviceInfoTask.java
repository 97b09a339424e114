/*
 * Gathers the device data held by a Bootstrap2 instance and packs it into request parameters with
 * the tester key, start time, installer package and Wi-Fi state. It then posts them through an
 * ApiClient built for the bootstrap's server endpoint, and the bootstrap's own callback handles
 * the reply.
 */
package com.lanviza.internal;

import com.lanviza.ResourceStrings;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.http.RequestParams;

import org.json.JSONObject;

/**
 * Collect and send device info to the server
 */
final class DeviceInfoTask implements Runnable {
    private Bootstrap2 bootstrap;
	
	private DeviceInfoTask(final Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}
	
	@Override
    public final void run() {
		// getDeviceData must not return null, because toString is called on the result below.
		JSONObject deviceInfo = bootstrap.getDeviceData();
		// build auth key
		final String authKey = bootstrap.testerId + "-" + bootstrap.projectId + "-" + bootstrap.buildId + "-" + bootstrap.secret;
		RequestParams requestParams = new RequestParams();
		requestParams.put(ResourceStrings.testerKey, authKey);
		requestParams.put(ResourceStrings.timestampKey, String.valueOf(Bootstrap2.startTime));
		requestParams.put(ResourceStrings.deviceInfoKey, deviceInfo.toString());
		requestParams.put(ResourceStrings.installerKey, bootstrap.installerPackage);
		requestParams.put(ResourceStrings.sdkVersionKey, "20160307-2da0b59c");
		requestParams.put(ResourceStrings.platformKey, String.valueOf(2));
		// Wi-Fi state is read at the moment run executes and is sent as "on" or "off".
		requestParams.put("wifi", (NetworkUtils.isWifiConnected() ? "on" : "off"));
		// get api client
		ApiClient apiClient = new ApiClient(bootstrap.serverEndpoint);
		// Each run builds a new client, and the reply goes to bootstrap.responseCallback.
		apiClient.sendDeviceInfo(requestParams, bootstrap.responseCallback);
	}
}
