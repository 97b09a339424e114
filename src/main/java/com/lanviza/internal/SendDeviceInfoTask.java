/*
 * Builds the request that opens a session from the bootstrap's device data, session id, start
 * time, installer, SDK and protocol versions, and Wi-Fi state. It sends the request to the server
 * endpoint through a new ApiClient, with the bootstrap's shared response callback receiving the
 * answer.
 */
package com.lanviza.internal;

import com.lanviza.Constants;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;

import org.json.JSONObject;

/**
 * Send device information task
 */
final class SendDeviceInfoTask implements Runnable {
    private Bootstrap2 bootstrap;

    SendDeviceInfoTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    public final void run() {
        // 1. Generate Device Metrics JSON

        JSONObject metrics = bootstrap.getDeviceData();
        // Joins tester, project and build ids and the secret with hyphens. For example, tester 5,
        // project 12, build 3 and secret s give "5-12-3-s".
        String sessionId = bootstrap.testerId + "-" + bootstrap.projectId + "-" + bootstrap.buildId + "-" + bootstrap.secret;

        RequestParams params = new RequestParams();
        params.put(Constants.PARAM_SESSION_ID, sessionId);
        params.put(Constants.START_TIME, String.valueOf(Bootstrap2.startTime));
        params.put(Constants.PARAM_DEVICE_DATA, metrics.toString());
        params.put(Constants.PARAM_INSTALLER, bootstrap.installerPackage);
        params.put(Constants.SDK_VERSION, "20160301-1ce8ffa9");
        params.put(Constants.PROTOCOL_VERSION, String.valueOf(2));

        params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        ApiClient eventSender = new ApiClient(bootstrap.serverEndpoint);
        eventSender.send(params, bootstrap.responseCallback);
    }
}
