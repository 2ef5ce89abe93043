/*
 * Declares the cloud REST API as a Retrofit interface. Each method maps one HTTP verb and path to
 * a Single, with the path taken relative to the base URL of whatever Retrofit instance creates the
 * interface. The Single emits the decoded response body once or fails with the HTTP or network
 * error. Calls fall into three groups: account endpoints under users/me, per-device endpoints
 * keyed by the id path segment, and lookup lists under app/. Nothing is sent until a Single is
 * subscribed, and each subscription makes its own request. The interface is package-private, so
 * only code in this package can create or call it.
 */
package com.taldalio.mikucare.services;

import com.taldalio.mikucare.models.Baby;
import com.taldalio.mikucare.models.DeviceCapabilities;
import com.taldalio.mikucare.models.NotificationSettings;
import com.taldalio.mikucare.models.UserSettings;
import com.taldalio.mikucare.services.requests.AlarmFeedbackRequest;
import com.taldalio.mikucare.services.requests.CancelSubscriptionRequest;
import com.taldalio.mikucare.services.requests.ClientRequest;
import com.taldalio.mikucare.services.requests.CognitoLoginRequest;
import com.taldalio.mikucare.services.requests.DeleteDeviceRequest;
import com.taldalio.mikucare.services.requests.DeleteDeviceUserRequest;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceSettingsRequest;
import com.taldalio.mikucare.services.requests.DeviceStateRequest;
import com.taldalio.mikucare.services.requests.DeviceUserRequest;
import com.taldalio.mikucare.services.requests.MultiFactorAuthenticationRequest;
import com.taldalio.mikucare.services.requests.PipeFriendRequest;
import com.taldalio.mikucare.services.requests.ProfileRequest;
import com.taldalio.mikucare.services.requests.RegisterDeviceRequest;
import com.taldalio.mikucare.services.requests.UpdateDeviceUserRequest;
import com.taldalio.mikucare.services.responses.AddDeviceUsersResponse;
import com.taldalio.mikucare.services.responses.AlarmFeedbackReasonsResponse;
import com.taldalio.mikucare.services.responses.AnalyticsResponse;
import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse;
import com.taldalio.mikucare.services.responses.BuySourceValuesResponse;
import com.taldalio.mikucare.services.responses.CancelReasonsResponse;
import com.taldalio.mikucare.services.responses.DeleteDeviceResponse;
import com.taldalio.mikucare.services.responses.DeviceActivityDetailResponse;
import com.taldalio.mikucare.services.responses.DeviceActivityResponse;
import com.taldalio.mikucare.services.responses.DeviceResponse;
import com.taldalio.mikucare.services.responses.DeviceStateResponse;
import com.taldalio.mikucare.services.responses.DeviceUsersResponse;
import com.taldalio.mikucare.services.responses.DevicesResponse;
import com.taldalio.mikucare.services.responses.HasFriendResponse;
import com.taldalio.mikucare.services.responses.LeadSourceValuesResponse;
import com.taldalio.mikucare.services.responses.LoginResponse;
import com.taldalio.mikucare.services.responses.NotificationSettingsResponse;
import com.taldalio.mikucare.services.responses.PairDeviceResponse;
import com.taldalio.mikucare.services.responses.SubjectRelationValuesResponse;
import com.taldalio.mikucare.services.responses.SubjectRespone;
import com.taldalio.mikucare.services.responses.SubscriptionsResponse;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.services.responses.UserResponse;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface MikuApiService {

    /**
     * The path names no user id, so the server resolves the user from the request itself.
     */
    @GET("users/me")
    Single<UserResponse> me();

    @PUT("users/me")
    Single<SuccessResponse> updateUser(@Body ProfileRequest request);

    /**
     * The Part annotation has no name here, so the MultipartBody.Part passed in must carry its own
     * form-data name and filename.
     */
    @Multipart
    @POST("users/me/photo")
    Single<SuccessResponse> updateUserPhoto(@Part MultipartBody.Part file);

    @PUT("users/me/settings")
    Single<SuccessResponse> updateUserSettings(@Body UserSettings settings);

    @PUT("users/me/mfa")
    Single<SuccessResponse> updateMultiFactorAuthentication(@Body MultiFactorAuthenticationRequest request);

    @GET("users/me/devices")
    Single<DevicesResponse> devices();

    @POST("users/me/client")
    Single<SuccessResponse> createClient(@Body ClientRequest request);

    @POST("users/me/client/logout")
    Single<SuccessResponse> logout();

    /**
     * Same path and body type as MikuAuthService.login, so either interface can perform a login.
     */
    @POST("users/login")
    Single<LoginResponse> login(@Body CognitoLoginRequest request);

    /**
     * The file part carries its own name, while type goes as a separate form field named type
     * whose content is the given RequestBody.
     */
    @Multipart
    @POST("users/me/logs")
    Single<SuccessResponse> uploadLogs(
            @Part MultipartBody.Part file,
            @Part("type") RequestBody type
    );

    @GET("devices/{id}/state")
    Single<DeviceStateResponse> getDeviceState(@Path("id") String deviceId);

    @PUT("devices/{id}/state")
    Single<SuccessResponse> updateDeviceState(@Path("id") String deviceId, @Body DeviceStateRequest deviceStateRequest);

    @GET("devices/{id}")
    Single<DeviceResponse> device(@Path("id") String deviceId);

    /**
     * Returns a SubjectRespone rather than a SuccessResponse, the same type saveSubject returns.
     */
    @PUT("devices/{id}")
    Single<SubjectRespone> updateDeviceSettings(@Path("id") String deviceId, @Body DeviceSettingsRequest deviceSettingsRequestequest);

    /**
     * Plain DELETE with no body that returns a DeleteDeviceResponse; confirmDeleteDevice targets
     * the same path but also sends a DeleteDeviceRequest.
     */
    @DELETE("devices/{id}")
    Single<DeleteDeviceResponse> deleteDevice(@Path("id") String deviceId);

    /**
     * Retrofit's DELETE annotation does not allow a Body parameter, so the generic HTTP annotation
     * with hasBody set is needed to send one; switching to DELETE would make Retrofit reject this
     * method.
     */
    @HTTP(method = "DELETE", path = "devices/{id}", hasBody = true)
    Single<SuccessResponse> confirmDeleteDevice(@Path("id") String deviceId, @Body DeleteDeviceRequest deleteDeviceRequest);

    @POST("users/me/devices")
    Single<PairDeviceResponse> pairDevice(@Body DeviceRequest deviceRequest);

    /**
     * Retrofit leaves a null query value out of the URL, so a null platform sends no platform
     * parameter at all.
     */
    @GET("devices/{id}/subscriptions-new")
    Single<SubscriptionsResponse> getDeviceSubscriptions(@Path("id") String deviceId, @Query("platform") String platform);

    @POST("devices/{id}/subscriptions-new")
    Single<SubscriptionsResponse> registerDeviceSubscription(@Path("id") String deviceId, @Body RegisterDeviceRequest request);

    @GET("app/subscriptioncancelreasonchoices")
    Single<CancelReasonsResponse> cancelReasonChoices();

    @GET("devices/{id}/capabilities")
    Single<DeviceCapabilities> getDeviceCapabilities(@Path("id") String deviceId);

    /**
     * before and limit are primitives, so both are always sent, even as 0; only a null type is
     * left out of the query.
     */
    @GET("devices/{id}/activity")
    Single<DeviceActivityResponse> deviceActivity(@Path("id") String deviceId, @Query("type") String type, @Query("before") long before, @Query("limit") int limit);

    @GET("devices/{id}/activity/saved")
    Single<DeviceActivityResponse> savedDeviceActivity(@Path("id") String deviceId, @Query("before") long before, @Query("limit") int limit);

    /**
     * Both ids are path segments that Retrofit URL-encodes, so an id containing a slash still
     * stays a single segment.
     */
    @GET("devices/{id}/activity/{activityId}")
    Single<DeviceActivityDetailResponse> deviceActivityDetail(@Path("id") String deviceId, @Path("activityId") String activityId);

    @DELETE("devices/{id}/activity/{activityId}")
    Single<SuccessResponse> deleteDeviceActivity(@Path("id") String deviceId, @Path("activityId") String activityId);

    /**
     * Saving is a POST and unsaving is a DELETE on the same saved/{activityId} path.
     */
    @POST("devices/{id}/activity/saved/{activityId}")
    Single<SuccessResponse> saveDeviceActivity(@Path("id") String deviceId, @Path("activityId") String activityId);

    @DELETE("devices/{id}/activity/saved/{activityId}")
    Single<SuccessResponse> deleteSavedDeviceActivity(@Path("id") String deviceId, @Path("activityId") String activityId);

    @GET("devices/{id}/users")
    Single<DeviceUsersResponse> deviceUsers(@Path("id") String deviceId);

    @POST("devices/{id}/users")
    Single<AddDeviceUsersResponse> addDeviceUsers(@Path("id") String deviceId, @Body DeviceUserRequest deviceUserRequest);

    @PUT("devices/{id}/users/{userId}")
    Single<SuccessResponse> updateDeviceUser(@Path("id") String deviceId, @Path("userId") String userId, @Body UpdateDeviceUserRequest updateDeviceUserRequest);

    /**
     * Same reason as confirmDeleteDevice: a DELETE with a body needs the HTTP annotation, and the
     * user to remove is named in the body, not the path.
     */
    @HTTP(method = "DELETE", path = "devices/{id}/users", hasBody = true)
    Single<SuccessResponse> deleteDeviceUser(@Path("id") String deviceId, @Body DeleteDeviceUserRequest deleteDeviceUserRequest);

    @GET("devices/{id}/users/{userId}/settings/notifications")
    Single<NotificationSettingsResponse> getNotificationSettings(@Path("id") String deviceId, @Path("userId") String userId);

    /**
     * The PUT replies with the stored settings object rather than a bare success flag.
     */
    @PUT("devices/{id}/users/{userId}/settings/notifications")
    Single<NotificationSettingsResponse> setNotificationSettings(@Path("id") String deviceId, @Path("userId") String userId, @Body NotificationSettings notificationSettings);

    @GET("app/subjectrelationvalues")
    Single<SubjectRelationValuesResponse> getSubjectRelationValues();

    @GET("app/buysourcevalues")
    Single<BuySourceValuesResponse> getBuySourceValues();

    @GET("app/leadsourcevalues")
    Single<LeadSourceValuesResponse> getLeadSourceValues();

    @GET("app/alarmfeedbackreasons")
    Single<AlarmFeedbackReasonsResponse> getFeedbackReasons();

    /**
     * The Baby model is serialized directly as the request body.
     */
    @POST("devices/{id}/subject")
    Single<SubjectRespone> saveSubject(@Path("id") String deviceId, @Body Baby baby);

    /**
     * Range form of deviceAnalytics: from and until go in the query as longs next to a timezone.
     * The overload below puts a single date in the path instead. Java tells the two apart by
     * parameter types: String, String, long, long here against String, String, String there.
     */
    @GET("devices/{id}/analytics")
    Single<AnalyticsResponse> deviceAnalytics(
            @Path("id") String deviceId,
            @Query("timezone") String timezone,
            @Query("from") long from,
            @Query("until") long until
    );

    @GET("devices/{id}/analytics/{date}")
    Single<AnalyticsResponse> deviceAnalytics(
            @Path("id") String deviceId,
            @Path("date") String date,
            @Query("timezone") String timezone
    );

    /**
     * The summary overloads differ from the analytics ones: here the date goes in the path and no
     * timezone is sent, and the range form takes from and until as Strings rather than longs.
     */
    @GET("devices/{id}/analytics/summary/{date}")
    Single<AnalyticsSummaryResponse> deviceAnalyticsSummary(
            @Path("id") String deviceId,
            @Path("date") String date
    );

    @GET("devices/{id}/analytics/summary")
    Single<AnalyticsSummaryResponse> deviceAnalyticsSummary(
            @Path("id") String deviceId,
            @Query("from") String from,
            @Query("until") String until
    );

    /**
     * The reply is returned as a raw String, so the Retrofit instance building this interface
     * needs a converter able to produce String, such as the scalars converter.
     */
    @POST("devices/{id}/alarmfeedback")
    Single<String> sendAlarmFeedback(@Path("id") String deviceId, @Body AlarmFeedbackRequest alarmFeedbackRequest);

    @POST("devices/{id}/subscriptions/cancelreasons")
    Single<SuccessResponse> cancelDeviceSubscription(@Path("id") String deviceId, @Body CancelSubscriptionRequest cancelSubscriptionRequest);

    /**
     * hasPipeFriend and addPipeFriend POST the same body type to the same path and differ only in
     * how the reply is decoded. Whatever separates a check from an add therefore has to be in the
     * PipeFriendRequest contents.
     */
    @POST("devices/{id}/pipe/friend")
    Single<HasFriendResponse> hasPipeFriend(@Path("id") String deviceId, @Body PipeFriendRequest pipeFriendRequest);

    @POST("devices/{id}/pipe/friend")
    Single<SuccessResponse> addPipeFriend(@Path("id") String deviceId, @Body PipeFriendRequest pipeFriendRequest);
}
