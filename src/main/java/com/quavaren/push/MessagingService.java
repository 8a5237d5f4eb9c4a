/*
 * Receives Firebase callbacks and forwards them to the Jacapush singleton. New tokens go to
 * registerDevice, and data messages carrying an integer message_id and a body become Message
 * objects passed to onMessageReceived. Both paths need Jacapush.initialize to have run first.
 */
package com.quavaren.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = MessagingService.class.getSimpleName();

    @Override
    public void onNewToken(final String token) {
        Log.d(TAG, "onNewToken: " + token);
        Jacapush.getInstance().registerDevice(token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getMessageType()
                + " " + message.getMessageId()
                + " from " + message.getFrom());
        final Map<String, String> data = message.getData();
        if (data != null) {
            if (data.isEmpty()) {
                Log.d(TAG, "empty data");
            }
            for (final Map.Entry<String, String> entry : data.entrySet()) {
                Log.d(TAG, "data " + entry.getKey() + " = " + entry.getValue());
            }
            // link_url and media_url are optional and become null when absent; a message_id such
            // as 12a fails parsing, and that message is dropped with only a log line.
            if (data.containsKey("message_id") && data.containsKey("body")) {
                try {
                    final Message pushMessage = new Message(Integer.parseInt(data.get("message_id")),
                            data.get("body"), data.get("link_url"), data.get("media_url"));
                    Jacapush.getInstance().onMessageReceived(this, pushMessage);
                } catch (final NumberFormatException e) {
                    Log.d(TAG, "Invalid message ID: " + data.get("message_id"));
                }

            } else {
                Log.d(TAG, "data missing message_id and/or body");
            }
        } else {
            Log.d(TAG, "no data");
        }

    }


}
