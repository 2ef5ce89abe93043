/*
 * Builds a Retrofit proxy of MikuApiService over an OkHttp client with the given timeout, and
 * exposes each endpoint as a Single subscribed on RxJava's io scheduler. Most methods only
 * delegate, though deviceActivity and savedDeviceActivity divide their cursor by 1000 first.
 * Helpers sit on top of the endpoints. addDeviceUser and deleteDeviceUser build request objects
 * from plain values or a SharedUser. notificationCount chains the application's Cognito token into
 * a call on the application's other client. The application passed in also feeds the auth
 * interceptor and the authenticator.
 */
package com.taldalio.mikucare.services;

import android.os.Build;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldalio.mikucare.BuildConfig;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.DeviceSensitivityDeserializer;
import com.taldalio.mikucare.models.Baby;
import com.taldalio.mikucare.models.DeviceCapabilities;
import com.taldalio.mikucare.models.DeviceSensitivity;
import com.taldalio.mikucare.models.NotificationSettings;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.models.UserSettings;
import com.taldalio.mikucare.services.adapters.GsonUTCDateAdapter;
import com.taldalio.mikucare.services.adapters.InvalidTypeParserFactory;
import com.taldalio.mikucare.services.authenticators.MikuAuthenticator;
import com.taldalio.mikucare.services.interceptors.AuthInterceptor;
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
import com.taldalio.mikucare.services.responses.DeleteDeviceUserResponse;
import com.taldalio.mikucare.services.responses.DeviceActivityDetailResponse;
import com.taldalio.mikucare.services.responses.DeviceActivityResponse;
import com.taldalio.mikucare.services.responses.DeviceResponse;
import com.taldalio.mikucare.services.responses.DeviceStateResponse;
import com.taldalio.mikucare.services.responses.DeviceUsersResponse;
import com.taldalio.mikucare.services.responses.DevicesResponse;
import com.taldalio.mikucare.services.responses.HasFriendResponse;
import com.taldalio.mikucare.services.responses.LeadSourceValuesResponse;
import com.taldalio.mikucare.services.responses.LoginResponse;
import com.taldalio.mikucare.services.responses.MikucareNotificationCountResponse;
import com.taldalio.mikucare.services.responses.NotificationSettingsResponse;
import com.taldalio.mikucare.services.responses.PairDeviceResponse;
import com.taldalio.mikucare.services.responses.SubjectRelationValuesResponse;
import com.taldalio.mikucare.services.responses.SubjectRespone;
import com.taldalio.mikucare.services.responses.SubscriptionsResponse;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.services.responses.UserResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class MikuApiClient implements MikuApiService {
    private final MikuApiService service;
    /**
     * Kept so that notificationCount can fetch a Cognito token and the other client at call time.
     */
    private final MikuApplication application;

    public MikuApiClient(MikuApplication application, int timeout, String baseUrl) {
        this.application = application;
        // A message of 3000 characters or more is replaced by a size line unless it starts with
        // '{'. For example, a 4000-character HTML body logs only its size, while a 5000-character
        // JSON object is logged whole. A large JSON array, which starts with '[', is skipped as
        // well. Shorter messages always pass.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> {
            int length = message.length();
            if (length >= 3000 && !message.startsWith("{")) {
                Timber.tag("OkHttp1").d("skip since msg size is larger than 3000 and it is not json msg, size: %s", length);
            } else {
                Timber.tag("OkHttp1").d(message);
            }
        });
        // BODY level makes the logger emit headers and full bodies, and the size filter above
        // trims those.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        AuthInterceptor authInterceptor = new AuthInterceptor(application);
        MikuAuthenticator mikuAuthenticator = new MikuAuthenticator(application);

        // timeout, in seconds, bounds both connecting and each read, while the write timeout keeps
        // OkHttp's default. The auth interceptor comes before the logger, so logged requests show
        // what it passes on. The authenticator is asked for a retry request only after a 401
        // reply.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(authInterceptor)
                .authenticator(mikuAuthenticator)
                .addInterceptor(interceptor)
                .build();

        // Registers Joda date-time adapters, then adapters for DeviceSensitivity and
        // java.util.Date, then InvalidTypeParserFactory. registerDateTime returns the builder,
        // which is why the result is reassigned.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder = Converters.registerDateTime(gsonBuilder);
        gsonBuilder.registerTypeAdapter(DeviceSensitivity.class, new DeviceSensitivityDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
        gsonBuilder.registerTypeAdapterFactory(new InvalidTypeParserFactory());
        Gson gson = gsonBuilder.create();

        // When baseUrl has a path it must end with '/', or Retrofit.Builder throws. With the
        // RxJava 2 adapter each Single is cold: every subscription sends a new request, and a
        // non-2xx status arrives as an HttpException error.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        service = retrofit.create(MikuApiService.class);
    }

    @Override
    public Single<LoginResponse> login(CognitoLoginRequest request) {
        // The call adapter runs requests on the subscribing thread by default. subscribeOn(io)
        // moves the network work off the caller's thread, and every delegating method below does
        // the same.
        return service.login(request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<UserResponse> me() {
        return service.me().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> updateUser(ProfileRequest request) {
        return service.updateUser(request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> updateUserSettings(UserSettings request) {
        return service.updateUserSettings(request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DevicesResponse> devices() {
        return service.devices().subscribeOn(Schedulers.io());
    }

    /**
     * Both multipart pieces are passed through unchanged, because this client builds no multipart
     * content itself.
     */
    @Override
    public Single<SuccessResponse> uploadLogs(MultipartBody.Part part, RequestBody body) {
        return service.uploadLogs(part, body).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> createClient(ClientRequest clientRequest) {
        return service.createClient(clientRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> updateMultiFactorAuthentication(MultiFactorAuthenticationRequest multiFactorAuthenticationRequest) {
        return service.updateMultiFactorAuthentication(multiFactorAuthenticationRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<PairDeviceResponse> pairDevice(DeviceRequest deviceRequest) {
        return service.pairDevice(deviceRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeviceResponse> device(String id) {
        return service.device(id).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SubjectRespone> updateDeviceSettings(String id, DeviceSettingsRequest deviceSettingsRequest) {
        return service.updateDeviceSettings(id, deviceSettingsRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeleteDeviceResponse> deleteDevice(String id) {
        return service.deleteDevice(id).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> confirmDeleteDevice(String id, DeleteDeviceRequest request) {
        return service.confirmDeleteDevice(id, request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeviceStateResponse> getDeviceState(String id) {
        return service.getDeviceState(id).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> updateDeviceState(String id, DeviceStateRequest request) {
        return service.updateDeviceState(id, request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AnalyticsResponse> deviceAnalytics(String id, String unit, String type) {
        // This overload asks by a type string. The overload below asks by start and end, and both
        // pass those values through with no conversion, unlike deviceActivity.
        return service.deviceAnalytics(id, unit, type).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AnalyticsResponse> deviceAnalytics(String id, String unit, long start, long end) {
        return service.deviceAnalytics(id, unit, start, end).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AnalyticsSummaryResponse> deviceAnalyticsSummary(String id, String unit) {
        // The two-argument overload sends no type, while the overload below adds one.
        return service.deviceAnalyticsSummary(id, unit).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AnalyticsSummaryResponse> deviceAnalyticsSummary(String id, String unit, String type) {
        return service.deviceAnalyticsSummary(id, unit, type).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeviceActivityResponse> deviceActivity(String id, String unit, long before, int limit) {
        // before is divided by 1000 with integer division before sending. For example, 12345678
        // becomes 12345, so a millisecond value goes out as whole seconds. unit and limit pass
        // through unchanged.
        return service.deviceActivity(id, unit, before/1000, limit).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeviceActivityDetailResponse> deviceActivityDetail(String id, String alarmId) {
        return service.deviceActivityDetail(id, alarmId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeviceActivityResponse> savedDeviceActivity(String id, long before, int limit) {
        // Same conversion as deviceActivity, and the truncation means a before of 999 is sent as
        // 0.
        return service.savedDeviceActivity(id, before/1000, limit).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> saveDeviceActivity(String id, String alarmId) {
        return service.saveDeviceActivity(id, alarmId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> deleteSavedDeviceActivity(String id, String alarmId) {
        return service.deleteSavedDeviceActivity(id, alarmId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> deleteDeviceActivity(String id, String alarmId) {
        return service.deleteDeviceActivity(id, alarmId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SubjectRespone> saveSubject(String id, Baby baby) {
        // Yields a SubjectRespone, the same type as updateDeviceSettings, rather than a
        // SuccessResponse.
        return service.saveSubject(id, baby).subscribeOn(Schedulers.io());

    }

    @Override
    public Single<DeviceUsersResponse> deviceUsers(String id) {
        return service.deviceUsers(id).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AddDeviceUsersResponse> addDeviceUsers(String id, DeviceUserRequest request) {
        // Also reached through the addDeviceUser helper, which builds the request from plain
        // values.
        return service.addDeviceUsers(id, request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> updateDeviceUser(String deviceId, String userId, UpdateDeviceUserRequest request) {
        return service.updateDeviceUser(deviceId, userId, request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> deleteDeviceUser(String deviceId, DeleteDeviceUserRequest request) {
        // The deleteDeviceUser helper taking a SharedUser calls this overload. This one sends a
        // prepared request and yields the raw SuccessResponse.
        return service.deleteDeviceUser(deviceId, request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> addPipeFriend(String deviceId, PipeFriendRequest friendRequest) {
        return service.addPipeFriend(deviceId, friendRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<HasFriendResponse> hasPipeFriend(String deviceId, PipeFriendRequest friendRequest) {
        return service.hasPipeFriend(deviceId, friendRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<NotificationSettingsResponse> getNotificationSettings(String deviceId, String userId) {
        return service.getNotificationSettings(deviceId, userId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<NotificationSettingsResponse> setNotificationSettings(String deviceId, String userId, NotificationSettings settings) {
        return service.setNotificationSettings(deviceId, userId, settings).subscribeOn(Schedulers.io());
    }


    @Override
    public Single<AlarmFeedbackReasonsResponse> getFeedbackReasons() {
        return service.getFeedbackReasons().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<String> sendAlarmFeedback(String alarmId, AlarmFeedbackRequest feedbackRequest) {
        // The reply is decoded as a String by the Gson-based converter rather than as a response
        // object.
        return service.sendAlarmFeedback(alarmId, feedbackRequest).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> logout() {
        // Only sends the request, and no local state is touched here.
        return service.logout().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> updateUserPhoto(MultipartBody.Part image) {
        return service.updateUserPhoto(image).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DeviceCapabilities> getDeviceCapabilities(String deviceId) {
        return service.getDeviceCapabilities(deviceId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<LeadSourceValuesResponse> getLeadSourceValues() {
        return service.getLeadSourceValues().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<BuySourceValuesResponse> getBuySourceValues() {
        return service.getBuySourceValues().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SubjectRelationValuesResponse> getSubjectRelationValues() {
        return service.getSubjectRelationValues().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SubscriptionsResponse> getDeviceSubscriptions(String deviceId, String documentId) {
        return service.getDeviceSubscriptions(deviceId, documentId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SubscriptionsResponse> registerDeviceSubscription(String deviceId, RegisterDeviceRequest request) {
        return service.registerDeviceSubscription(deviceId, request).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<CancelReasonsResponse> cancelReasonChoices() {
        return service.cancelReasonChoices().subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> cancelDeviceSubscription(String deviceId, CancelSubscriptionRequest request) {
        return service.cancelDeviceSubscription(deviceId, request).subscribeOn(Schedulers.io());
    }

    /**
     * The info center badge of a device: its unread notification count, asked of the Mikucare API
     * with a fresh Cognito token and this phone's details, as MonitorViewModel does.
     */
    public Single<MikucareNotificationCountResponse> notificationCount(String deviceId) {
        // firstOrError takes the first token the application emits and fails with
        // NoSuchElementException if that source completes empty. The request then goes through
        // application.mikucareClient() rather than this client's service. It carries the platform
        // fixed as android, the device model, the OS release, the app version name, the
        // manufacturer and the default locale's language code.
        return application.cognitoToken()
                .firstOrError()
                .flatMap(token -> application.mikucareClient().getNotificationCount(
                        deviceId,
                        token,
                        "android",
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        BuildConfig.VERSION_NAME,
                        Build.MANUFACTURER,
                        Locale.getDefault().getLanguage()));
    }

    public Single<AddDeviceUsersResponse> addDeviceUser(String deviceId, String userId, String email, String authToken, String lang) {
        // Packs the values into a DeviceUserRequest in the order userId, email, authToken, lang.
        // The request goes through addDeviceUsers, so io scheduling applies.
        return addDeviceUsers(deviceId, new DeviceUserRequest(userId, email, authToken, lang));
    }

    public Single<DeleteDeviceUserResponse> deleteDeviceUser(String deviceId, SharedUser sharedUser) {
        // userId wins over email. If both are set, only userId is assigned; if only email is set,
        // email is assigned; if both are null, neither field is assigned before sending.
        DeleteDeviceUserRequest request = new DeleteDeviceUserRequest();
        if (sharedUser.userId != null) {
            request.userId = sharedUser.userId;
        } else if (sharedUser.email != null) {
            request.email = sharedUser.email;
        }
        // Resolves to the overload that takes a DeleteDeviceUserRequest. Its success flag is then
        // paired with the same sharedUser so the subscriber knows which user the result concerns.
        // A failed call skips map and errors instead.
        return deleteDeviceUser(deviceId, request).map(response -> new DeleteDeviceUserResponse(response.success, sharedUser));
    }
}
