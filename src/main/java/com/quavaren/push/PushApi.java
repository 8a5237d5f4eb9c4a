/*
 * Retrofit declarations of the four dashboard calls: device registration, the topic list for a
 * package and device, subscription changes and event logging. The POST calls send their model as
 * the serialized request body and get a PushResponse back, while the topic query passes its two
 * values as URL parameters.
 */
package com.quavaren.push;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.TopicList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The push dashboard's HTTP API, relative to the builder's base URL.
 */
interface PushApi {
    @POST("api/devices")
    Call<PushResponse> registerDevice(@Body DeviceRegistration deviceRegistration);

    @GET("api/topics")
    Call<TopicList> getTopics(@Query("packageName") String packageName,
                              @Query("deviceId") String deviceId);

    @POST("api/subscriptions")
    Call<PushResponse> updateSubscriptions(@Body SubscriptionUpdate subscriptionUpdate);

    @POST("api/events")
    Call<PushResponse> logEvent(@Body Event event);
}
