package com.quavaren.push.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A topic of the app's package, as the dashboard sends it and Room caches it, with this device's
 * subscribed value.
 */
@Entity(tableName = "topic")
public class Topic {
    @PrimaryKey
    private final int topicId;
    private final String name;
    private final boolean subscribed;

    public Topic(final int topicId, final String name, final boolean subscribed) {
        this.topicId = topicId;
        this.name = name;
        this.subscribed = subscribed;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Returns a copy with the given subscribed value; this topic is left unchanged.
     */
    public Topic withSubscribed(final boolean subscribed) {
        return new Topic(topicId, name, subscribed);
    }
}
