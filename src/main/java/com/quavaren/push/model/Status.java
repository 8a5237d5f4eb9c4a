package com.quavaren.push.model;

/**
 * State of the topic refresh that getTopics() starts.
 */
public enum Status {
    NONE,
    LOADING,
    ERROR
}
