package com.quavaren.push.model;

/**
 * One topic's subscribed value in a SubscriptionUpdate.
 */
public class Subscription {
    private final int topicId;
    private final boolean subscribed;

    public Subscription(final int topicId, final boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }
}
