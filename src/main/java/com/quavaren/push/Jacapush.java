/*
 * Central push client, created once through Builder and initialize and then reached through
 * getInstance. Construction sets up preferences, a Room topic cache, a Retrofit API with Basic
 * auth, a device ID and the notification channel. It then asks Firebase for a token and registers
 * it with the server unless that token is already stored. Topic lists are fetched on the executor
 * into the Room cache and observed through LiveData, with separate LiveData for load status and
 * for a log of registration and received messages. Incoming messages are logged to the server and
 * shown as notifications, and a click opens the app's launch activity with the message attached,
 * where handleIntent reads it.
 */
package com.quavaren.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.quavaren.push.repository.PushDatabase;
import com.quavaren.push.repository.TopicDao;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.moshi.Moshi;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Jacapush {
    static final String TAG = Jacapush.class.getSimpleName();
    /**
     * Reported to the server at registration as the OS release followed by the device model.
     */
    private static final String DEVICE_TYPE = "Android " + Build.VERSION.RELEASE
            + " - " + android.os.Build.MODEL;
    /**
     * Singleton set only by initialize and read by getInstance, which MessagingService uses to
     * reach this client.
     */
    private static volatile Jacapush __instance;

    private final SharedPreferences sharedPreferences;
    /**
     * Runs topic fetches and Room writes off the calling thread; package-private so
     * SubscriptionUpdateCallback can queue its cache write.
     */
    final Executor executor;
    final TopicDao topicDao;
    private final PushApi pushApi;
    private final Picasso picasso;
    private final String packageName;
    private final String versionName;
    private final String deviceId;
    private final MutableLiveData<Status> topicStatus;
    private MutableLiveData<String> lastLogMessage;
    /**
     * Time of the last successful topic fetch in epoch milliseconds; it stays zero until then, so
     * the first refresh always fetches.
     */
    private long topicTimestamp;
    /**
     * Next notification ID, kept in the range 10 to 1023 by getNextNotificationId.
     */
    private Integer notificationId = 10;

    /**
     * Builds the singleton the first time; a later call after the instance is set returns without
     * building, and the exception arises only if another thread set it between the two checks.
     */
    public static void initialize(final Builder builder) {
        if (__instance == null) {
            synchronized (Jacapush.class) {
                if (__instance != null)
                    throw new IllegalStateException("Already initialized.");
                else
                    __instance = builder.build();
            }
        }
    }

    /**
     * Throws IllegalStateException until initialize has run, so every entry point such as
     * MessagingService depends on initialize having been called first.
     */
    public static Jacapush getInstance() {
        if (__instance == null) {
            synchronized (Jacapush.class) {
                if (__instance == null)
                    throw new IllegalStateException("Jacapush.getInstance() called before " +
                            "initialized.");
            }
        }
        return __instance;
    }

    public interface PushLinkHandler {
        void openPushLink(String url);
    }

    private Jacapush(final Context context,
                     final String packageName,
                     final OkHttpClient okHttpClient,
                     final Moshi moshi,
                     final Picasso picasso,
                     final Executor executor,
                     final String pushBaseUrl) {
        // Holds the enabled flag and the last token the server accepted.
        this.sharedPreferences = context.getSharedPreferences("com.quavaren.push.settings",
                Context.MODE_PRIVATE);
        this.executor = executor;
        // Topic rows are cached in this Room database; apart from the LiveData query in getTopics,
        // every DAO call goes through executor.
        final PushDatabase db = Room.databaseBuilder(context.getApplicationContext(),
                PushDatabase.class, "com.quavaren.push.database").build();
        this.topicDao = db.topicDao();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(pushBaseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build();

        this.pushApi = retrofit.create(PushApi.class);
        this.picasso = picasso;
        this.packageName = packageName;
        String deviceId;
        // If the identifier file can't be read or written, a random UUID is used for this instance
        // only and is not stored, so the next start may report a different device ID.
        try {
            deviceId = InstanceId.get(context);
        } catch (final IOException e) {
            Log.w(TAG, "IOException getting device ID: " + e.getMessage(), e);
            deviceId = UUID.randomUUID().toString();
        }
        this.deviceId = deviceId;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: "
                + e.getMessage(), e);
        }
        // Falls back to unknown when the package lookup fails.
        this.versionName = packageInfo != null ? packageInfo.versionName : "unknown";
        // LiveData.setValue must run on the main thread, so initialize has to be called there.
        this.topicStatus = new MutableLiveData<>();
        this.topicStatus.setValue(Status.NONE);
        this.lastLogMessage = new MutableLiveData<>();
        this.lastLogMessage.setValue("");
        // Notification channels exist only from Android 8.0; on earlier versions
        // NotificationCompat ignores the channel ID passed in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        Log.d(TAG, "initialized: " + packageName + " " + versionName + " " + deviceId);

        // Starts the asynchronous token fetch and registration last, once every field it reads is
        // set.
        updateRegistration();
    }

    public LiveData<Status> getTopicStatus() {
        return topicStatus;
    }

    public LiveData<String> getLastLogMessage() {
        return lastLogMessage;
    }

    /**
     * Returns false if the app's push notification setting is off.
     *
     * @return true if notifications should be shown, false otherwise
     */
    public boolean isEnabled() {
        // Notifications default to enabled when the preference has never been written.
        return this.sharedPreferences.getBoolean("PUSH_ENABLED", true);
    }

    /**
     * Use this method to change the app's notification preferences.
     *
     * @param enabled False to disable notifications, true to enable
     */
    public void setEnabled(final boolean enabled) {
        this.sharedPreferences.edit().putBoolean("PUSH_ENABLED", enabled).apply();
    }

    /**
     * Returns Room's LiveData of all cached topics at once and queues a refresh; when the refresh
     * writes new rows the same LiveData emits them, while topicStatus reports LOADING, NONE or
     * ERROR.
     */
    public LiveData<List<Topic>> getTopics() {
        executor.execute(getTopicsRunnable);
        return topicDao.getAll();
    }

    private final Runnable getTopicsRunnable = new Runnable() {
        @Override
        public void run() {
            // Fetches only when more than an hour (3,600,000 ms) has passed since the last success
            // or the cache is empty; for example, a fetch at 1,000,000 ms is reused until the
            // clock passes 4,600,000 ms.
            if (topicTimestamp + 60 * 60 * 1000 < System.currentTimeMillis()
                    || topicDao.getCount() == 0) {
                Call<TopicList> call = pushApi.getTopics(packageName, deviceId);
                try {
                    // postValue because this runs on an executor thread rather than the main
                    // thread.
                    topicStatus.postValue(Status.LOADING);
                    final Response<TopicList> response = call.execute();
                    if (response.isSuccessful()) {
                        // TopicList serves directly as the list of topics; a null body becomes an
                        // empty list that is still passed to updateAll.
                        List<Topic> topics = response.body();
                        if (topics == null) {
                            Log.w(TAG, "getTopics returned null");
                            topics = Collections.emptyList();
                        }
                        Log.d(TAG, "updating topics: " + topics.size());
                        // The timestamp moves only on a successful response, so any failure is
                        // retried on the next call.
                        topicTimestamp = System.currentTimeMillis();
                        topicDao.updateAll(topics);
                        topicStatus.postValue(Status.NONE);
                    } else {
                        Log.w(TAG, "Error getting topics: " +
                                response.code() + " " + response.message());
                        topicStatus.postValue(Status.ERROR);
                    }
                } catch (final IOException e) {
                    Log.w(TAG, "Error getting topics: " + e.getMessage(), e);
                    topicStatus.postValue(Status.ERROR);
                }
            } else {
                Log.d(TAG, "getTopics up to date");
                topicStatus.postValue(Status.NONE);
            }
        }
    };

    public void updateSubscriptions(final List<Topic> topicList) {
        // A null or empty list sends nothing.
        if (topicList != null && !topicList.isEmpty()) {
            final List<Subscription> subscriptions = new ArrayList<>(topicList.size());
            for (final Topic topic : topicList) {
                subscriptions.add(new Subscription(topic.getTopicId(), topic.isSubscribed()));
            }
            pushApi.updateSubscriptions(new SubscriptionUpdate(deviceId, subscriptions))
                    .enqueue(new Callback<PushResponse>() {
                        @Override
                        public void onResponse(final Call<PushResponse> call,
                                               final Response<PushResponse> response) {
                            if (response.isSuccessful()) {
                                PushResponse pushResponse = response.body();
                                if (pushResponse != null) {
                                    if (pushResponse.isSuccess()) {
                                        Log.d(TAG, "subscriptions update success");
                                        // Retrofit delivers this callback on the main thread on
                                        // Android, and Room rejects queries there by default, so
                                        // the write of the submitted list goes to the executor;
                                        // local rows change only after the server reports success.
                                        executor.execute(() -> topicDao.updateList(topicList));
                                    } else {
                                        Log.w(TAG, "subscriptions update failed: "
                                                + pushResponse.getMessage());
                                    }
                                } else {
                                    Log.w(TAG, "subscriptions update missing body");
                                }
                            } else {
                                Log.w(TAG, "subscriptions update failed: " + response.code() + " "
                                        + response.message());
                            }
                        }

                        @Override
                        public void onFailure(final Call<PushResponse> call, final Throwable t) {
                            Log.w(TAG, "subscriptions update failed: " + t.getMessage(), t);
                        }
                    });

        }
    }

    /**
     * Sends one topic's new subscribed value. The cached row changes only after the server reports
     * success.
     */
    public void updateSubscription(final Topic topic, final boolean subscribed) {
        // The callback carries the topic and its new value so it can write the changed row once
        // the server confirms.
        final SubscriptionUpdateCallback callback = new SubscriptionUpdateCallback();
        callback.topic = topic;
        callback.subscribed = subscribed;
        callback.jacapush = this;
        pushApi.updateSubscriptions(new SubscriptionUpdate(deviceId, Collections.singletonList(
                new Subscription(topic.getTopicId(), subscribed)))).enqueue(callback);
    }

    /**
     * Checks an intent for a Push message and if found, calls
     * {@link PushLinkHandler#openPushLink(String)}.
     *
     * @param intent the intent
     * @param handler A class that implements {@link PushLinkHandler} which may open a web view
     * @return true if a link was found and {@link PushLinkHandler#openPushLink(String)} was called,
     * false otherwise
     */
    public boolean handleIntent(final Intent intent, final PushLinkHandler handler) {
        if (intent.hasExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE")) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The bundle needs a class loader that can load Message before getParcelable can
                // unparcel the app's own Parcelable type.
                bundle.setClassLoader(Message.class.getClassLoader());
                final Message message = bundle.getParcelable("com.quavaren.push.EXTRA_PUSH_MESSAGE");
                // A message with no link or an empty one leaves the intent unhandled and the
                // method returns false.
                if (message != null && message.getLinkUrl() != null
                        && !message.getLinkUrl().isEmpty()) {
                    handler.openPushLink(message.getLinkUrl());
                    return true;
                }
            }
        }
        return false;
    }

    void registerDevice(final String token) {
        // The builder collects the registration log; it is posted now and again with the outcome
        // appended, so lastLogMessage first shows the token and then the result.
        final StringBuilder registerLog = new StringBuilder("Register Device with token: ")
                .append(token);
        lastLogMessage.postValue(registerLog.toString());

        final String registeredToken = sharedPreferences.getString("REGISTERED_TOKEN", null);
        // Registration is skipped when this token matches the last one the server accepted; on
        // first run the stored value is null, so registration goes ahead.
        if (!token.equals(registeredToken)) {
            final DeviceRegistration deviceRegistration = new DeviceRegistration(packageName,
                    versionName, token, deviceId, DEVICE_TYPE);
            pushApi.registerDevice(deviceRegistration).enqueue(new Callback<PushResponse>() {
                @Override
                public void onResponse(final Call<PushResponse> call,
                                       final Response<PushResponse> response) {
                    if (response.isSuccessful()) {
                        final PushResponse pushResponse = response.body();
                        if (pushResponse != null) {
                            if (pushResponse.isSuccess()) {
                                Log.d(TAG, "registerDevice success: " + pushResponse.getMessage());
                                // The token is stored only after a success response, so every
                                // failure path leaves it unset and registration is retried on the
                                // next token callback or app start.
                                sharedPreferences.edit().putString("REGISTERED_TOKEN", token)
                                        .apply();
                                registerLog.append('\n').append("success: ")
                                        .append(pushResponse.getMessage());
                                // A fresh registration also refreshes topics, still subject to the
                                // one-hour limit in getTopicsRunnable.
                                executor.execute(getTopicsRunnable);
                            } else {
                                Log.w(TAG, "registerDevice failed: " + pushResponse.getMessage());
                                registerLog.append('\n').append("failed: ")
                                        .append(pushResponse.getMessage());
                            }
                        } else {
                            Log.w(TAG, "registerDevice missing body");
                            registerLog.append('\n').append("failed: response missing body");
                        }
                    } else {
                        Log.w(TAG, "Failed to register device: " + response.code() + " "
                                + response.message());
                        registerLog.append('\n').append("failed: ").append(response.code())
                            .append(' ').append(response.message());
                    }
                    lastLogMessage.postValue(registerLog.toString());
                }

                @Override
                public void onFailure(final Call<PushResponse> call, final Throwable t) {
                    Log.w(TAG, "Failed to register device: " + t.getMessage(), t);
                    registerLog.append('\n').append("Network error: ").append(t.getMessage());
                    lastLogMessage.postValue(registerLog.toString());
                }
            });
        } else {
            registerLog.append("\nAlready registered.");
            lastLogMessage.postValue(registerLog.toString());
        }
    }

    /**
     * Called by MessagingService for each data message it can parse.
     */
    void onMessageReceived(final Context context, final Message message) {
        lastLogMessage.postValue(message.toString());
        Log.d(TAG, "onMessageReceived: " + message);
        // The received event is logged to the server whether or not notifications are enabled.
        pushApi.logEvent(Event.newReceived(message.getId(), deviceId)).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(final Call<PushResponse> call, final Response<PushResponse> response) {
                if (response.isSuccessful()) {
                    final PushResponse pushResponse = response.body();
                    if (pushResponse != null) {
                        if (pushResponse.isSuccess()) {
                            Log.d(TAG, "received event success");
                        } else {
                            Log.w(TAG, "received event error: " + pushResponse.getMessage());
                        }
                    } else {
                        Log.w(TAG, "received event missing body");
                    }
                } else {
                    Log.w(TAG, "received event failed: " + response.code() + " "
                            + response.message());
                }
            }

            @Override
            public void onFailure(final Call<PushResponse> call, final Throwable t) {
                Log.w(TAG, "received event failed: " + t.getMessage(), t);
            }
        });

        if (isEnabled()) {
            // Messages with an image go to NotificationService, while text-only ones are shown at
            // once on the calling thread; showNotification loads images with Picasso's blocking
            // get, which Picasso forbids on the main thread.
            if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty()) {
                NotificationService.enqueueMessage(context, message);
            } else {
                showNotification(context, message);
            }
        } else {
            Log.d(TAG, "message received while not enabled");
        }
    }

    void showNotification(final Context context, final Message message) {
        // The notification ID doubles as the PendingIntent request code, so the broadcasts of
        // different notifications don't replace each other; FLAG_UPDATE_CURRENT refreshes the
        // extras when an ID is reused after wrapping.
        final int id = getNextNotificationId();
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                NotificationReceiver.create(context, message), PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.push_notification_channel_id))
                .setAutoCancel(true)
                .setContentText(message.getBody())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher))
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // When the image loads, big-picture style replaces the big-text style set above; if
        // loading fails, the text-only notification is shown.
        if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty()) {
            try {
                final Bitmap bitmap = picasso.load(message.getMediaUrl()).get();
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            } catch (IOException e) {
                Log.w(TAG, "Error loading push image: " + message.getMediaUrl(), e);
            }
        }

        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Opens the app's launch activity with the message as an extra under the key handleIntent
     * reads, then logs a clicked event to the server.
     */
    void onNotificationClicked(final Context context, final Message message) {
        Log.d(TAG, "onNotificationClicked: " + message);
        final Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message);

            context.startActivity(launchIntent);
        }

        pushApi.logEvent(Event.newClicked(message.getId(), deviceId)).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(final Call<PushResponse> call, final Response<PushResponse> response) {
                if (response.isSuccessful()) {
                    final PushResponse pushResponse = response.body();
                    if (pushResponse != null) {
                        if (pushResponse.isSuccess()) {
                            Log.d(TAG, "clicked event success");
                        } else {
                            Log.w(TAG, "clicked event error: " + pushResponse.getMessage());
                        }
                    } else {
                        Log.w(TAG, "clicked event missing body");
                    }
                } else {
                    Log.w(TAG, "clicked event failed: " + response.code() + " "
                            + response.message());
                }
            }

            @Override
            public void onFailure(final Call<PushResponse> call, final Throwable t) {
                Log.w(TAG, "clicked event failed: " + t.getMessage(), t);
            }
        });
    }

    private void updateRegistration() {
        // Firebase supplies the current token asynchronously; a failed fetch is only logged, and
        // MessagingService.onNewToken also calls registerDevice when the token changes.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    final String token = task.getResult().getToken();
                    registerDevice(token);
                });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(final Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The channel ID matches the one passed to the builder in showNotification.
            final NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.push_notification_channel_id),
                    context.getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel
                    .setDescription(
                        context.getString(R.string.push_notification_channel_description));
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Hands out IDs 10 through 1023 in order and then starts over: a counter at 1023 returns 1023
     * and becomes 1024, and the next call resets it and returns 10.
     */
    private int getNextNotificationId() {
        synchronized (Jacapush.class) {
            if (notificationId > 1023) {
                notificationId = 10;
            }
            return notificationId++;
        }
    }

    /**
     * Adds the precomputed Basic credentials header to every request made through the client it is
     * attached to.
     */
    private static class AuthenticationInterceptor implements Interceptor {

        private final String authenticationHeader;

        AuthenticationInterceptor(final String token) {
            this.authenticationHeader = "Basic " + token;
        }

        @Override
        public okhttp3.Response intercept(final Chain chain) throws IOException {
            final Request requestWithAuth = chain.request().newBuilder()
                    .addHeader("Authorization", this.authenticationHeader)
                    .build();
            return chain.proceed(requestWithAuth);
        }
    }

    public static final class Builder {
        private final Context context;
        private final String token;
        private String packageName;
        private OkHttpClient okHttpClient;
        private Moshi moshi;
        private Picasso picasso;
        private Executor executor;
        private String baseUrl;

        /**
         * Credentials are encoded once as Base64 of username, colon and password; NO_WRAP keeps
         * line breaks out of the header value, and the fallback uses the platform default charset.
         */
        public Builder(final Context context, final String username, final String password) {
            this.context = context;
            String token;
            try {
                token = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "UnsupportedEncodingException generating token", e);
                token = Base64.encodeToString((username + ":" + password).getBytes(),
                        Base64.NO_WRAP);
            }
            this.token = token;
        }

        public Builder packageName(final String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * Package-private, so only code in this package can point the client at another server.
         */
        Builder baseUrl(final String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Fills each unset option with a default, then constructs the client; called from
         * initialize.
         */
        Jacapush build() {
            if (this.packageName == null) {
                this.packageName = context.getPackageName();
            }
            if (this.okHttpClient == null) {
                this.okHttpClient = new OkHttpClient.Builder().build();
            }
            // The default Picasso gets the client before the auth interceptor is added below, so
            // image downloads don't carry the credentials header.
            if (this.picasso == null) {
                this.picasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(this.okHttpClient)).build();
            }
            // Applied to a supplied client as well, producing a new client that shares its
            // settings.
            this.okHttpClient = this.okHttpClient.newBuilder()
                    .addInterceptor(new AuthenticationInterceptor(this.token))
                    .build();
            if (this.moshi == null) {
                // The TopicList adapter is registered so topic responses can be parsed.
                this.moshi = new Moshi.Builder().add(new TopicList.JsonAdapter()).build();
            }
            if (this.executor == null) {
                this.executor = Executors.newCachedThreadPool();
            }
            if (this.baseUrl == null) {
                this.baseUrl = "https://dashboard.push.example/";
            }
            return new Jacapush(this.context, this.packageName, this.okHttpClient, this.moshi,
                    this.picasso, this.executor, this.baseUrl);
        }
    }
}
