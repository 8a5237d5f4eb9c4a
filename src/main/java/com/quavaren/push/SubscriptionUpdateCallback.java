/*
 * Retrofit callback for a single-topic subscription change sent by Jacapush.updateSubscription,
 * which fills its three fields before enqueuing it. Only a successful HTTP response whose body
 * reports success updates the cached topic; every other outcome is only logged.
 */
package com.quavaren.push;

import android.util.Log;

import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Topic;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SubscriptionUpdateCallback implements Callback<PushResponse> {
   Topic topic;
   boolean subscribed;
   Jacapush jacapush;

    @Override
    public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
        if (response.isSuccessful()) {
            PushResponse pushResponse = response.body();
            if (pushResponse != null) {
                if (pushResponse.isSuccess()) {
                    Log.d(Jacapush.TAG, "subscription update success");
                    // Builds the topic with its new subscribed value; the Room write goes to the
                    // executor because Retrofit runs this callback on the main thread.
                    final Topic updated = topic.withSubscribed(subscribed);
                    this.jacapush.executor.execute(() -> this.jacapush.topicDao.update(updated));
                } else {
                    Log.w(Jacapush.TAG, "subscription update failed: "
                            + pushResponse.getMessage());
                }
            } else {
                Log.w(Jacapush.TAG, "subscription update missing body");
            }
        } else {
            Log.w(Jacapush.TAG, "subscription update failed: " + response.code() + " "
                    + response.message());
        }
    }

    @Override
    public void onFailure(Call<PushResponse> call, Throwable t) {
        Log.w(Jacapush.TAG, "subscription update failed: " + t.getMessage(), t);
    }
}
