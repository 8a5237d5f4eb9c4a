package com.quavaren.push.model;

import com.squareup.moshi.FromJson;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics the dashboard sends as a JSON array.
 */
public class TopicList extends ArrayList<Topic> {

    /**
     * Moshi reads a class that extends ArrayList as an object; this adapter reads it as an array.
     */
    public static final class JsonAdapter {
        @FromJson
        TopicList fromJson(final List<Topic> topics) {
            final TopicList topicList = new TopicList();
            topicList.addAll(topics);
            return topicList;
        }
    }
}
