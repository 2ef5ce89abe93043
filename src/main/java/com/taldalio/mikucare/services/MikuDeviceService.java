/*
 * Declares the Retrofit calls made to a device over HTTP: a root status read, pairing, Wi-Fi
 * status, scan list and setup, turning off its access point, and music and version commands. Each
 * call returns an RxJava Single, except status, which returns an Observable; the host comes from
 * the Retrofit instance that creates this interface.
 */
package com.taldalio.mikucare.services;

import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.services.responses.MikuApiResponse;
import com.taldalio.mikucare.services.responses.MikuVersionResponse;
import com.taldalio.mikucare.services.responses.MusicResponse;
import com.taldalio.mikucare.services.responses.PairingResponse;
import com.taldalio.mikucare.services.responses.StatusResponse;
import com.taldalio.mikucare.services.responses.WifiNetworkResponse;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MikuDeviceService {

    /**
     * A leading slash resolves against the host root and drops any path in the base URL; the same
     * holds for setWifiNetwork.
     */
    @GET("/")
    Observable<String> status();

    @GET("requestuserpairing")
    Single<PairingResponse> pair();

    @GET("status")
    Single<WifiNetworkResponse> checkWifiNetworkStatus();

    @GET("WifiList")
    Single<List<WifiNetwork>> listWifiNetworks();

    @POST("disableap")
    Single<StatusResponse> disableAP();

    /**
     * Each map entry is sent as one form field, so the caller chooses the field names.
     */
    @FormUrlEncoded
    @POST("/")
    Single<WifiNetworkResponse> setWifiNetwork(
            @FieldMap Map<String, String> wifiParams
    );

    /**
     * getMusic, playMusic, stopMusic and getVersion all post to the same controller path and
     * differ only in the form fields they send.
     */
    @FormUrlEncoded
    @POST("apiv1/controller")
    Single<MusicResponse> getMusic(
            @Field("requestcode") String requestCode,
            @Field("cmd") String cmd
    );

    @FormUrlEncoded
    @POST("apiv1/controller")
    Single<MikuApiResponse> playMusic(
            @Field("requestcode") String requestCode,
            @Field("cmd") String cmd,
            @Field("sel") int sel,
            @Field("dur") int dur
    );

    @FormUrlEncoded
    @POST("apiv1/controller")
    Single<MikuApiResponse> stopMusic(
            @Field("requestcode") String requestCode,
            @Field("cmd") String cmd
    );

    @FormUrlEncoded
    @POST("apiv1/controller")
    Single<MikuVersionResponse> getVersion(
            @Field("requestcode") String requestCode
    );

    @GET("miku_version")
    Single<MikuVersionResponse> getMikuVersion();


}
