/*
 * Robolectric tests of the dashboard-facing jobs, run against the loopback dashboard server that
 * PushTestSupport starts. They cover the persisted device ID, registration through
 * MessagingService.onNewToken(), the topic refresh that fills the Room cache, and subscription
 * updates. Each test builds a fresh Jacapush with initialize() and uses await() to poll the last
 * log message, the dashboard's records or observed LiveData.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest extends PushTestSupport {

    @Test
    public void deviceIdIsKeptInAFileAndAnEmptyFileGetsANewOne() throws Exception {
        // The ID is written to a file in the app's files directory. Clearing the cached static
        // field makes the next get() read that file, which must give back the same ID.
        final String id = InstanceId.get(app);
        final File file = new File(app.getFilesDir(), "com.quavaren.push.InstanceID");
        assertEquals(id, new String(Files.readAllBytes(file.toPath())));
        reset(InstanceId.class, "__identifier");
        assertEquals(id, InstanceId.get(app));

        // A second thread that calls get() while the empty file is rewritten gets the new ID too.
        // The two threads meet in that short window only now and then, so this is tried a few times.
        final Field cached = InstanceId.class.getDeclaredField("__identifier");
        cached.setAccessible(true);
        // Each round empties the file and clears the cache, so the main thread's get() has to make
        // a new ID. The second thread reads the cache field by reflection and calls get() only
        // once a value is published, and both threads must agree with the file.
        for (int round = 0; round < 50; round++) {
            new FileOutputStream(file).close();
            reset(InstanceId.class, "__identifier");
            final CountDownLatch started = new CountDownLatch(1);
            final String[] seen = new String[1];
            final Thread second = new Thread(() -> {
                try {
                    while (cached.get(null) == null) {
                        started.countDown(); // Spins until the first thread publishes an ID.
                    }
                    seen[0] = InstanceId.get(app);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            second.start();
            // The latch only shows that the second thread is running. The main thread's get() is
            // what fills the cache the second thread is waiting for.
            started.await();
            final String renewed = InstanceId.get(app);
            second.join();
            assertEquals(36, renewed.length());
            // The renewed ID must not reuse the old one, and it must be the value written back
            // into the file.
            assertNotEquals(id, renewed);
            assertEquals(renewed, seen[0]);
            assertEquals(renewed, new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void newTokenRegistersTheDeviceOnceAndRefreshesTopics() throws Exception {
        dashboard.addTopic(app.getPackageName(), "News");
        final Jacapush jacapush = initialize(PASSWORD);
        final LiveData<List<Topic>> cache = observe(jacapush.topicDao.getAll());
        final MessagingService service = Robolectric.setupService(MessagingService.class);

        // The first token sends a registration, which the dashboard stores by device ID. The cache
        // must then hold the one topic added before initialize().
        service.onNewToken("token-1");
        await(() -> log(jacapush).endsWith("success: Device registered."));
        final Map<String, Object> device = dashboard.device(InstanceId.get(app));
        assertEquals(app.getPackageName(), device.get("packageName"));
        assertEquals("token-1", device.get("token"));
        assertEquals("1.0", device.get("versionName"));
        assertTrue(((String) device.get("deviceType")).startsWith("Android "));
        await(() -> cache.getValue() != null && cache.getValue().size() == 1);

        // For the same token, after one idle of the main looper, the last log message holds only
        // the attempt line and "Already registered.", so no request was made.
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Register Device with token: token-1\nAlready registered.", log(jacapush));
    }

    @Test
    public void rejectedRegistrationStoresNoTokenAndIsTriedAgain() throws Exception {
        final Jacapush jacapush = initialize("wrong password");
        final MessagingService service = Robolectric.setupService(MessagingService.class);

        service.onNewToken("token-1");
        await(() -> log(jacapush).contains("failed: 401"));
        // After a rejected registration, the same token is sent again rather than treated as
        // already registered. The dashboard never learns the device.
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> log(jacapush).contains("failed: 401"));
        assertFalse(log(jacapush).contains("Already registered."));
        assertNull(dashboard.device(InstanceId.get(app)));
    }

    @Test
    public void getTopicsFillsTheCacheFromTheDashboard() throws Exception {
        // Of the three topics, only this package's two may reach the cache. They are ordered by
        // name, so News comes first and unsubscribed, and the status returns to NONE.
        dashboard.addTopic(app.getPackageName(), "Sports");
        dashboard.addTopic(app.getPackageName(), "News");
        dashboard.addTopic("com.example.other", "Weather");
        final Jacapush jacapush = initialize(PASSWORD);

        final LiveData<List<Topic>> topics = observe(jacapush.getTopics());
        await(() -> topics.getValue() != null && topics.getValue().size() == 2);
        assertEquals("News", topics.getValue().get(0).getName());
        assertFalse(topics.getValue().get(0).isSubscribed());
        await(() -> jacapush.getTopicStatus().getValue() == Status.NONE);
    }

    @Test
    public void getTopicsReportsAnHttpError() throws Exception {
        dashboard.addTopic(app.getPackageName(), "News");
        final Jacapush jacapush = initialize("wrong password");

        // The 401 on the topic request must turn the status LiveData to ERROR.
        observe(jacapush.getTopics());
        await(() -> jacapush.getTopicStatus().getValue() == Status.ERROR);
    }

    @Test
    public void updateSubscriptionsChangesTheDashboardThenTheCache() throws Exception {
        final int news = dashboard.addTopic(app.getPackageName(), "News");
        final Jacapush jacapush = registeredWithTopics();
        final LiveData<List<Topic>> cache = observe(jacapush.topicDao.getAll());
        await(() -> cache.getValue() != null && cache.getValue().size() == 1);

        // Subscribing a copy of the cached News topic must reach both the dashboard and the cache.
        jacapush.updateSubscriptions(Arrays.asList(cache.getValue().get(0).withSubscribed(true)));
        await(() -> cache.getValue().get(0).isSubscribed());
        assertTrue(dashboard.isSubscribed(InstanceId.get(app), news));
    }

    @Test
    public void oneTopicChangesAndRejectedUpdatesLeaveTheCache() throws Exception {
        final int news = dashboard.addTopic(app.getPackageName(), "News");
        final int sports = dashboard.addTopic(app.getPackageName(), "Sports");
        final Jacapush jacapush = registeredWithTopics();
        final LiveData<List<Topic>> cache = observe(jacapush.topicDao.getAll());
        await(() -> cache.getValue() != null && cache.getValue().size() == 2);
        final Topic newsTopic = cache.getValue().get(0);
        final Topic sportsTopic = cache.getValue().get(1);

        // The dashboard refuses the whole update for the unknown topic.
        jacapush.updateSubscriptions(Arrays.asList(newsTopic.withSubscribed(true),
                new Topic(99, "Unknown", true)));
        // A single-topic change still goes through after the batch was refused. Sports, at index 1
        // because News sorts first, ends subscribed, while News stays unsubscribed on the
        // dashboard and in the cache.
        jacapush.updateSubscription(sportsTopic, true);
        await(() -> cache.getValue().get(1).isSubscribed());
        assertTrue(dashboard.isSubscribed(InstanceId.get(app), sports));
        assertFalse(dashboard.isSubscribed(InstanceId.get(app), news));
        assertFalse(cache.getValue().get(0).isSubscribed());
    }

    /**
     * Registers token-1 with the right password, so the dashboard knows the device ID that later
     * subscription updates name.
     */
    private Jacapush registeredWithTopics() throws Exception {
        final Jacapush jacapush = initialize(PASSWORD);
        Robolectric.setupService(MessagingService.class).onNewToken("token-1");
        await(() -> log(jacapush).endsWith("success: Device registered."));
        return jacapush;
    }

    private static String log(final Jacapush jacapush) {
        return jacapush.getLastLogMessage().getValue();
    }

    private static <T> LiveData<T> observe(final LiveData<T> liveData) {
        // An empty observer keeps the LiveData active, so Room runs its query and updates the
        // value; with no observer, getValue() would stay null.
        liveData.observeForever(value -> { });
        return liveData;
    }
}
