package com.quavaren.push.model;

import java.util.List;

/**
 * Body of the request that changes this device's topic subscriptions.
 */
public class SubscriptionUpdate {
    private final String deviceId;
    private final List<Subscription> subscriptions;

    public SubscriptionUpdate(final String deviceId, final List<Subscription> subscriptions) {
        this.deviceId = deviceId;
        this.subscriptions = subscriptions;
    }
}
