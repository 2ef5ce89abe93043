/*
 * Declares the two Mikucare notification calls that MikucareApiClient wraps: reading the unread
 * count with device and app details as query parameters, and marking notifications read with a
 * JSON body.
 */
package com.taldalio.mikucare.services;

import com.taldalio.mikucare.services.requests.MikucareReadNotificationRequest;
import com.taldalio.mikucare.services.responses.MikucareNotificationCountResponse;
import com.taldalio.mikucare.services.responses.MikucareReadNotificationResponse;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface MikucareApiService {
    /**
     * Retrofit leaves out any query parameter whose value is null.
     */
    @GET("notifications/unread/json")
    Single<MikucareNotificationCountResponse> getNotificationCount(
            @Query("deviceId") String deviceId,
            @Query("mikujwtToken") String mikujwtToken,
            @Query("type") String type,
            @Query("model") String model,
            @Query("osVersion") String osVersion,
            @Query("appVersion") String appVersion,
            @Query("mfg") String mfg,
            @Query("language") String language
    );

    /**
     * The request object is serialized by the Gson converter of the Retrofit that creates this
     * service.
     */
    @POST("notifications/read")
    Single<MikucareReadNotificationResponse> readNotification(
            @Body MikucareReadNotificationRequest request
    );
}
