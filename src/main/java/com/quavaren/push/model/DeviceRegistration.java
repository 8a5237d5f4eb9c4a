/*
 * Request body for PushApi.registerDevice(), with no getters. The tests read its values back from
 * the dashboard under the same names: packageName, versionName, token, deviceId and deviceType.
 */
package com.quavaren.push.model;

/**
 * Body of the request that registers this device's token with the dashboard.
 */
public class DeviceRegistration {
    private final String packageName;
    private final String versionName;
    private final String token;
    private final String deviceId;
    private final String deviceType;

    public DeviceRegistration(final String packageName, final String versionName,
                              final String token, final String deviceId, final String deviceType) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }
}
