/*
 * Posts notifications as JobIntentService work. enqueueMessage() parcels the Message into an
 * intent under the receiver's extra key, and onHandleWork() reads it back on the worker thread and
 * calls Jacapush.showNotification().
 */
package com.quavaren.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.quavaren.push.model.Message;

/**
 * Posts a message's notification off the main thread, so that its image can be loaded first.
 */
public class NotificationService extends JobIntentService {
    /**
     * One fixed job ID is used for every enqueued message, since JobIntentService expects all work
     * for one service class to share the same ID.
     */
    private static final int JOB_ID = 0x6a61;

    static void enqueueMessage(final Context context, final Message message) {
        enqueueWork(context, NotificationService.class, JOB_ID,
                new Intent().putExtra(NotificationReceiver.EXTRA_PUSH_MESSAGE, message));
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        intent.setExtrasClassLoader(Message.class.getClassLoader());
        final Message message = intent.getParcelableExtra(NotificationReceiver.EXTRA_PUSH_MESSAGE);
        if (message != null) {
            Jacapush.getInstance().showNotification(this, message);
        }
    }
}
