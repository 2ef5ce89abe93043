/*
 * Builds one Retrofit proxy of CareplusApiService and wraps each of its calls so the request runs
 * on RxJava's io scheduler. The constructor assembles the stack in order: an OkHttp client with a
 * Cognito interceptor and authenticator built from the application, then a body-level logger, then
 * a Gson with Joda date-time adapters and InvalidTypeParserFactory, then Retrofit with the Gson
 * converter and the RxJava 2 call adapter. Callers subscribe to the returned Singles. Each
 * subscription sends a fresh HTTP request, and a non-2xx reply arrives as an error rather than a
 * value.
 */
package com.taldalio.mikucare.services;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.SurveyHealthIssue;
import com.taldalio.mikucare.services.adapters.InvalidTypeParserFactory;
import com.taldalio.mikucare.services.authenticators.CognitoAuthenticator;
import com.taldalio.mikucare.services.interceptors.CognitoAuthInterceptor;
import com.taldalio.mikucare.services.requests.SubmitSurveyRequest;
import com.taldalio.mikucare.services.responses.DisplaySurveyResponse;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.ui.v2.historicalsession.HistoricalSessionList;
import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.DetailedSleepSession;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class CareplusApiClient implements CareplusApiService {
    private final CareplusApiService service;

    public CareplusApiClient(MikuApplication application, String baseUrl) {
        // Every message the logger emits goes to Timber under the OkHttp tag with no size filter,
        // and at BODY level that means headers plus full request and response bodies.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Timber.tag("OkHttp").d(message));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        CognitoAuthInterceptor authInterceptor = new CognitoAuthInterceptor(application);
        CognitoAuthenticator cognitoAuthenticator = new CognitoAuthenticator(application);

        // The auth interceptor runs before the logger, so the logged request is the one it passes
        // on. OkHttp consults the authenticator only after a 401 reply, to build a retry request.
        // No timeouts are set, so OkHttp's defaults apply.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .authenticator(cognitoAuthenticator)
                .addInterceptor(interceptor)
                .build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder = Converters.registerDateTime(gsonBuilder);
        gsonBuilder.registerTypeAdapterFactory(new InvalidTypeParserFactory());
        Gson gson = gsonBuilder.create();

        // When baseUrl has a path it must end with '/', or Retrofit.Builder throws. The relative
        // endpoint paths of CareplusApiService are resolved against it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        service = retrofit.create(CareplusApiService.class);
    }

    // region cognito
    @Override
    public Single<DisplaySurveyResponse> displaySurvey(String deviceId) {
       // The RxJava 2 adapter runs the call on the subscribing thread by default. subscribeOn
       // moves it to io so callers may subscribe from the main thread, and every method below does
       // the same.
       return service.displaySurvey(deviceId).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<List<SurveyHealthIssue>> surveyHealthIssues(String acceptLanguage) {
        return service.surveyHealthIssues(acceptLanguage).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<SuccessResponse> submitSurvey(String acceptLanguage, SubmitSurveyRequest submitSurveyRequest) {
        return service.submitSurvey(acceptLanguage, submitSurveyRequest).subscribeOn(Schedulers.io());
    }

    // endregion

    @Override
    public Single<HistoricalSessionList> historicalSessionList(String deviceId, String dateStr) {
        // dateStr goes out unchanged as the date query value, because no formatting happens here.
        return service.historicalSessionList(deviceId, dateStr).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<DetailedSleepSession> detailedSleepSession(String deviceId, int sessionId) {
        return service.detailedSleepSession(deviceId, sessionId).subscribeOn(Schedulers.io());
    }
}
