package com.quavaren.push.dashboard;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the push dashboard, which can't be had here: a small HTTP server on this machine's
 * loopback, written from PushApi's calls. It checks Basic authentication and keeps registered
 * devices, topics, subscriptions and message events in memory.
 */
public final class PushDashboard extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final String authorization;
    private static final Type MAP = Types.newParameterizedType(Map.class, String.class,
            Object.class);
    private final Moshi moshi = new Moshi.Builder().build();
    private final JsonAdapter<Map<String, Object>> json = moshi.adapter(MAP);
    private final JsonAdapter<List<Map<String, Object>>> jsonList =
            moshi.adapter(Types.newParameterizedType(List.class, MAP));
    /** Registrations by device ID. */
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    /** Topics by ID, each with its packageName and name. */
    private final Map<Integer, Map<String, Object>> topics = new LinkedHashMap<>();
    /** Subscribed topic IDs by device ID. */
    private final Map<String, Set<Integer>> subscriptions = new HashMap<>();
    /** Events as "type messageId deviceId". */
    private final List<String> events = new ArrayList<>();

    public PushDashboard(final String username, final String password) throws IOException {
        this.authorization = Credentials.basic(username, password);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url() {
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Creates a topic for the package, as a dashboard user would, and returns its ID. */
    public synchronized int addTopic(final String packageName, final String name) {
        final int topicId = topics.size() + 1;
        final Map<String, Object> topic = new HashMap<>();
        topic.put("packageName", packageName);
        topic.put("name", name);
        topics.put(topicId, topic);
        return topicId;
    }

    public synchronized Map<String, Object> device(final String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized boolean isSubscribed(final String deviceId, final int topicId) {
        final Set<Integer> subscribed = subscriptions.get(deviceId);
        return subscribed != null && subscribed.contains(topicId);
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    @Override
    public synchronized MockResponse dispatch(final RecordedRequest request) {
        if (!authorization.equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        }
        final HttpUrl url = request.getRequestUrl();
        try {
            switch (request.getMethod() + " " + url.encodedPath()) {
                case "POST /api/devices":
                    return register(read(request));
                case "GET /api/topics":
                    return topics(url.queryParameter("packageName"),
                            url.queryParameter("deviceId"));
                case "POST /api/subscriptions":
                    return updateSubscriptions(read(request));
                case "POST /api/events":
                    return logEvent(read(request));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (final IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private Map<String, Object> read(final RecordedRequest request) throws IOException {
        return json.fromJson(request.getBody().readUtf8());
    }

    private MockResponse register(final Map<String, Object> registration) {
        final String deviceId = (String) registration.get("deviceId");
        if (deviceId == null || registration.get("token") == null) {
            return answer(false, "deviceId and token are required");
        }
        devices.put(deviceId, registration);
        return answer(true, "Device registered.");
    }

    private MockResponse topics(final String packageName, final String deviceId) {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (final Map.Entry<Integer, Map<String, Object>> topic : topics.entrySet()) {
            if (topic.getValue().get("packageName").equals(packageName)) {
                final Map<String, Object> item = new LinkedHashMap<>();
                item.put("topicId", topic.getKey());
                item.put("name", topic.getValue().get("name"));
                item.put("subscribed", isSubscribed(deviceId, topic.getKey()));
                list.add(item);
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(jsonList.toJson(list));
    }

    @SuppressWarnings("unchecked")
    private MockResponse updateSubscriptions(final Map<String, Object> update) {
        final String deviceId = (String) update.get("deviceId");
        if (!devices.containsKey(deviceId)) {
            return answer(false, "Unknown device: " + deviceId);
        }
        final List<Map<String, Object>> changes =
                (List<Map<String, Object>>) update.get("subscriptions");
        for (final Map<String, Object> change : changes) {
            final int topicId = ((Number) change.get("topicId")).intValue();
            if (!topics.containsKey(topicId)) {
                return answer(false, "Unknown topic: " + topicId);
            }
        }
        final Set<Integer> subscribed = subscriptions.computeIfAbsent(deviceId,
                id -> new HashSet<>());
        for (final Map<String, Object> change : changes) {
            final int topicId = ((Number) change.get("topicId")).intValue();
            if (Boolean.TRUE.equals(change.get("subscribed"))) {
                subscribed.add(topicId);
            } else {
                subscribed.remove(topicId);
            }
        }
        return answer(true, "Subscriptions updated.");
    }

    private MockResponse logEvent(final Map<String, Object> event) {
        events.add(event.get("type") + " " + ((Number) event.get("messageId")).intValue() + " "
                + event.get("deviceId"));
        return answer(true, "Event recorded.");
    }

    private MockResponse answer(final boolean success, final String message) {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("message", message);
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(json.toJson(body));
    }
}
