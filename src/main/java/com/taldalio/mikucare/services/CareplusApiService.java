/*
 * Declares the Retrofit endpoints that CareplusApiClient turns into a proxy. Each method maps to
 * one relative path resolved against the client's base URL. @Query values are appended to the
 * query string, @Header values are sent as Accept-Language, and the @Body object is serialised by
 * the client's Gson.
 */
package com.taldalio.mikucare.services;

import com.taldalio.mikucare.models.SurveyHealthIssue;
import com.taldalio.mikucare.services.requests.SubmitSurveyRequest;
import com.taldalio.mikucare.services.responses.DisplaySurveyResponse;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.ui.v2.historicalsession.HistoricalSessionList;
import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.DetailedSleepSession;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface CareplusApiService {
    // region cognito
    @GET("user/illness/survey/display")
    Single<DisplaySurveyResponse> displaySurvey(@Query("deviceId") String deviceId);

    @GET("user/illness/survey/healthissues")
    Single<List<SurveyHealthIssue>> surveyHealthIssues(@Header("Accept-Language") String locale);

    @POST("user/illness/survey")
    Single<SuccessResponse> submitSurvey(@Header("Accept-Language") String acceptLanguage, @Body SubmitSurveyRequest submitSurveyRequest);

    // endregion

    @GET("sleep_session/summary")
    Single<HistoricalSessionList> historicalSessionList(@Query("device_id") String deviceId, @Query("date") String dateStr);

    /**
     * This method spells its parameter device_id while displaySurvey sends deviceId. session_id is
     * an int and is written in decimal.
     */
    @GET("sleep_session")
    Single<DetailedSleepSession> detailedSleepSession(@Query("device_id") String deviceId, @Query("session_id") int sessionId);

}
