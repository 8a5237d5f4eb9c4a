/*
 * Unpacks the Message that a clicked notification broadcasts and hands it to Jacapush's click
 * handling. create() builds the explicit intent that carries the Message under EXTRA_PUSH_MESSAGE,
 * and NotificationService reuses that key for its own work intents.
 */
package com.quavaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavaren.push.model.Message;

/**
 * Receives the broadcast of a clicked notification and hands its message to Jacapush.
 */
public class NotificationReceiver extends BroadcastReceiver {
    static final String EXTRA_PUSH_MESSAGE = "com.quavaren.push.EXTRA_PUSH_MESSAGE";

    static Intent create(final Context context, final Message message) {
        return new Intent(context, NotificationReceiver.class)
                .putExtra(EXTRA_PUSH_MESSAGE, message);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The extras class loader is set to Message's own before reading, so the Bundle can find
        // the Message class when it unparcels the extra. A missing extra gives null and is
        // ignored.
        intent.setExtrasClassLoader(Message.class.getClassLoader());
        final Message message = intent.getParcelableExtra(EXTRA_PUSH_MESSAGE);
        if (message != null) {
            Jacapush.getInstance().onNotificationClicked(context, message);
        }
    }
}
