package com.quavaren.push.model;

/**
 * The dashboard's answer to a registration, a subscription update or an event.
 */
public class PushResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
