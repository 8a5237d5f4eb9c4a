/*
 * Robolectric tests of incoming data messages through MessagingService.onMessageReceived(). A
 * valid message is reported to the dashboard as a received event and posted unless Jacapush is
 * disabled, and a message with a media URL goes to NotificationService to load its picture. A
 * click goes through NotificationReceiver to launch the app and reach handleIntent(). Each test
 * checks Robolectric's NotificationManager shadow and the dashboard's event list.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends PushTestSupport {
    private Jacapush jacapush;
    private MessagingService service;
    private NotificationManager notificationManager;

    @Before
    public void setUpMessaging() {
        jacapush = initialize(PASSWORD);
        service = Robolectric.setupService(MessagingService.class);
        notificationManager = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageIsReportedAndPostedAsText() throws Exception {
        // A plain message is posted on the library's channel with the body as both text and big
        // text. Its content intent targets NotificationReceiver.
        receive("7", "Hello", null, null);

        final Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.push_notification_channel_id),
                notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        awaitEvent("received 7");
    }

    @Test
    public void badMessagesPostNothing() {
        // A non-numeric message_id and a message with no body are both dropped: nothing is posted
        // and the log message stays empty.
        receive("seven", "Hello", null, null);
        service.onMessageReceived(new RemoteMessage.Builder("sender").setMessageId("m")
                .addData("message_id", "7").build());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals("", jacapush.getLastLogMessage().getValue());
    }

    @Test
    public void disabledMessageIsReportedButNotPosted() throws Exception {
        assertTrue(jacapush.isEnabled());
        // Disabling suppresses the notification but not the received event.
        jacapush.setEnabled(false);
        assertFalse(jacapush.isEnabled());

        receive("8", "Quiet", null, null);
        awaitEvent("received 8");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void mediaMessageGetsThePictureAndAFailedLoadKeepsTheText() throws Exception {
        // The media server answers in order: first with the launcher PNG, then with a 404,
        // matching the two loads below.
        final MockWebServer media = new MockWebServer();
        try (InputStream png = app.getResources().openRawResource(R.drawable.ic_launcher)) {
            media.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().readFrom(png)));
        }
        media.enqueue(new MockResponse().setResponseCode(404));
        media.start();
        try {
            final String url = media.url("/a.png").toString();
            // With a media URL nothing is posted at once; a pending NotificationService job
            // appears instead. handleWork() then runs that work by hand with an equal Message.
            receive("9", "Look", null, url);
            assertEquals(NotificationService.class.getName(), ((JobScheduler) app
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0)
                    .getService().getClassName());
            assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
            handleWork(new Message(9, "Look", null, url));
            assertNotNull(onlyNotification().extras.get(Notification.EXTRA_PICTURE));

            notificationManager.cancelAll();
            // The second load gets the 404, so the notification falls back to big text with no
            // picture.
            handleWork(new Message(10, "Missing", null, media.url("/b.png").toString()));
            final Notification text = onlyNotification();
            assertFalse(text.extras.containsKey(Notification.EXTRA_PICTURE));
            assertEquals("Missing", text.extras.getString(Notification.EXTRA_BIG_TEXT));
        } finally {
            media.shutdown();
        }
    }

    @Test
    public void clickStartsTheAppWithTheMessageAndItsLinkOpens() throws Exception {
        receive("11", "Read more", "https://example.com/news", null);

        // Sending the content intent delivers the broadcast to NotificationReceiver. After the
        // looper idles, the app's launch activity must have been started.
        onlyNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .getComponent(), launch.getComponent());
        final List<String> links = new ArrayList<>();
        // handleIntent() finds the message in the launch intent, passes its link to the handler
        // and returns true. A clicked event must also reach the dashboard.
        assertTrue(jacapush.handleIntent(launch, links::add));
        assertEquals("https://example.com/news", links.get(0));
        awaitEvent("clicked 11");
    }

    @Test
    public void intentsWithoutALinkOpenNothing() {
        final Jacapush.PushLinkHandler handler = url -> {
            throw new AssertionError(url);
        };
        // Neither an intent without a message nor a message without a link may call the handler,
        // and both calls return false.
        assertFalse(jacapush.handleIntent(new Intent(), handler));
        assertFalse(jacapush.handleIntent(NotificationReceiver.create(app,
                new Message(12, "No link", null, null)), handler));
    }

    private void receive(final String id, final String body, final String linkUrl,
                            final String mediaUrl) {
        // message_id and body are always set, while link_url and media_url are added only when
        // given. This matches the keys a push data message carries.
        final RemoteMessage.Builder builder = new RemoteMessage.Builder("sender")
                .setMessageId("m" + id).addData("message_id", id).addData("body", body);
        if (linkUrl != null) {
            builder.addData("link_url", linkUrl);
        }
        if (mediaUrl != null) {
            builder.addData("media_url", mediaUrl);
        }
        service.onMessageReceived(builder.build());
    }

    /**
     * Runs NotificationService's work as Android would: off the main thread.
     */
    private void handleWork(final Message message) throws InterruptedException {
        // onHandleWork() runs directly on a new thread, as a job would, not on the main looper.
        // The join waits at most ten seconds, and a timeout shows up as a failed
        // onlyNotification() check.
        final NotificationService notificationService =
                Robolectric.setupService(NotificationService.class);
        final Thread worker = new Thread(() -> notificationService.onHandleWork(
                new Intent().putExtra(NotificationReceiver.EXTRA_PUSH_MESSAGE, message)));
        worker.start();
        worker.join(10_000);
    }

    private Notification onlyNotification() {
        final List<Notification> notifications =
                shadowOf(notificationManager).getAllNotifications();
        // Exactly one notification must be posted; a missing or a duplicate one fails here.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    private void awaitEvent(final String event) throws Exception {
        // The dashboard records each event as type, message ID and device ID joined by spaces, so
        // the expected entry appends this device's ID.
        final String expected = event + " " + InstanceId.get(app);
        await(() -> dashboard.events().contains(expected));
    }
}
