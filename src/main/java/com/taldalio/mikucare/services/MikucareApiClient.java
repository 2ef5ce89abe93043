/*
 * Builds one Retrofit service for the Mikucare web API and forwards each call to it, moving the
 * subscription onto RxJava's I/O scheduler. Every request passes an auth interceptor and is
 * logged, a 401 reply goes to MikuAuthenticator for a fresh token, and JSON values that fail to
 * parse become null instead of failing the whole response.
 */
package com.taldalio.mikucare.services;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.services.adapters.InvalidTypeParserFactory;
import com.taldalio.mikucare.services.authenticators.MikuAuthenticator;
import com.taldalio.mikucare.services.interceptors.AuthInterceptor;
import com.taldalio.mikucare.services.requests.MikucareReadNotificationRequest;
import com.taldalio.mikucare.services.responses.MikucareNotificationCountResponse;
import com.taldalio.mikucare.services.responses.MikucareReadNotificationResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class MikucareApiClient implements MikucareApiService {

    private final MikucareApiService service;

    public MikucareApiClient(MikuApplication application) {
        // Sends each OkHttp log line to Timber under the tag OkHttp.
        HttpLoggingInterceptor.Logger loggingInterceptor = message -> Timber.tag(
                "OkHttp").d(message);

        HttpLoggingInterceptor loggingInterceptor2 = new HttpLoggingInterceptor(loggingInterceptor);
        // BODY level logs request and response lines, headers and bodies.
        loggingInterceptor2.setLevel(HttpLoggingInterceptor.Level.BODY);

        AuthInterceptor authInterceptor = new AuthInterceptor(application);
        MikuAuthenticator authenticator = new MikuAuthenticator(application);

        // Application interceptors run in the order added, so the logger sees the request after
        // the auth interceptor has changed it; OkHttp calls the authenticator only on a 401 reply.
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .authenticator(authenticator)
                .addInterceptor(loggingInterceptor2)
                .build();

        // Adds Joda date-time converters, then the factory that turns unparsable values into null.
        Gson gson = Converters
                .registerDateTime(new GsonBuilder())
                .registerTypeAdapterFactory(new InvalidTypeParserFactory())
                .create();

        service = new Retrofit.Builder()
                .baseUrl("https://api.mikucare.com/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(MikucareApiService.class);
    }

    @Override
    public Single<MikucareNotificationCountResponse> getNotificationCount(
            String deviceId,
            String mikujwtToken,
            String type,
            String model,
            String osVersion,
            String appVersion,
            String mfg,
            String language
    ) {
        // subscribeOn runs the HTTP call on an I/O thread whichever thread subscribes; results
        // arrive on that thread unless the caller adds observeOn.
        return service.getNotificationCount(deviceId, mikujwtToken, type, model, osVersion, appVersion, mfg, language)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<MikucareReadNotificationResponse> readNotification(
            MikucareReadNotificationRequest request
    ) {
        return service.readNotification(request).subscribeOn(Schedulers.io());
    }

}
