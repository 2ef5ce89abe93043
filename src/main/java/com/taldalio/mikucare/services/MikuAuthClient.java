/*
 * The constructor builds one Retrofit implementation of MikuAuthService, and login forwards to it
 * after moving the call onto the IO scheduler. The OkHttp client only sets timeouts, and Gson is
 * set up for Joda time types and UTC dates.
 */
package com.taldalio.mikucare.services;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldalio.mikucare.services.adapters.GsonUTCDateAdapter;
import com.taldalio.mikucare.services.adapters.InvalidTypeParserFactory;
import com.taldalio.mikucare.services.requests.CognitoLoginRequest;
import com.taldalio.mikucare.services.responses.LoginResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Logs in to the API with a Cognito token. Unlike MikuApiClient it has no auth interceptor or
 * authenticator, because MikuAuthenticator uses it to get the token those need. The user in the
 * response is read with the same date adapters as MikuApiClient uses.
 */
public class MikuAuthClient implements MikuAuthService {
    private static final String BASE_URL = "https://api.vendor.example/";
    /**
     * Seconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10;

    private final MikuAuthService service;

    public MikuAuthClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();

        // Date fields are read with GsonUTCDateAdapter, so times in the response are taken as UTC.
        Gson gson = Converters.registerDateTime(new GsonBuilder())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .registerTypeAdapterFactory(new InvalidTypeParserFactory())
                .create();

        // Retrofit generates the interface implementation, and this class implements the same
        // interface only to delegate to it.
        service = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(MikuAuthService.class);
    }

    @Override
    public Single<LoginResponse> login(CognitoLoginRequest request) {
        // subscribeOn moves the request onto the IO pool, so callers need not do it. Results also
        // arrive on that pool unless the caller adds observeOn.
        return service.login(request).subscribeOn(Schedulers.io());
    }
}
