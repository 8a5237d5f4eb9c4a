package com.quavaren.push.model;

/**
 * A message event reported to the dashboard: the message was received or its notification
 * clicked.
 */
public class Event {
    private final String type;
    private final int messageId;
    private final String deviceId;

    private Event(final String type, final int messageId, final String deviceId) {
        this.type = type;
        this.messageId = messageId;
        this.deviceId = deviceId;
    }

    public static Event newReceived(final int messageId, final String deviceId) {
        return new Event("received", messageId, deviceId);
    }

    public static Event newClicked(final int messageId, final String deviceId) {
        return new Event("clicked", messageId, deviceId);
    }
}
