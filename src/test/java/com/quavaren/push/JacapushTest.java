/*
 * Checks Jacapush's start-up. getInstance() throws IllegalStateException until initialize() runs
 * and then returns the same instance, and initialization creates the notification channel whose
 * ID, name and description come from the library's string resources.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.quavaren.jacapush.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JacapushTest extends PushTestSupport {

    @Test
    public void initializeMakesTheInstanceAndTheNotificationChannel() {
        try {
            Jacapush.getInstance();
            fail("getInstance() before initialize()");
        } catch (final IllegalStateException expected) {
            // not initialized yet
        }

        final Jacapush jacapush = initialize(PASSWORD);

        assertSame(jacapush, Jacapush.getInstance());
        // The channel is looked up by its ID string resource; null here means initialize()
        // registered no channel under that ID.
        final NotificationChannel channel = ((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(app.getString(R.string.push_notification_channel_id));
        assertNotNull(channel);
        assertEquals(app.getString(R.string.push_notification_channel_name), channel.getName());
        assertEquals(app.getString(R.string.push_notification_channel_description),
                channel.getDescription());
    }
}
