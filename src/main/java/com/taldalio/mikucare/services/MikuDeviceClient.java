/*
 * Talks to a monitor device directly over its local HTTPS API. The constructor builds one OkHttp
 * client and a Retrofit implementation of MikuDeviceService. Every interface method delegates to
 * that implementation unchanged, adding only subscribeOn(Schedulers.io()) so the network call
 * never runs on the subscriber's thread. The extra overloads at the end fill in fixed command
 * strings.
 */
package com.taldalio.mikucare.services;

import android.net.Network;
import android.os.Build;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.services.adapters.InvalidTypeParserFactory;
import com.taldalio.mikucare.services.responses.MikuApiResponse;
import com.taldalio.mikucare.services.responses.MikuVersionResponse;
import com.taldalio.mikucare.services.responses.MusicResponse;
import com.taldalio.mikucare.services.responses.PairingResponse;
import com.taldalio.mikucare.services.responses.StatusResponse;
import com.taldalio.mikucare.services.responses.WifiNetworkResponse;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

public class MikuDeviceClient implements MikuDeviceService {
    private static final String TAG = "MikuDeviceClient";
    private final MikuDeviceService service;

    /**
     * requestTimeout is in seconds and bounds both connecting and each read. network may be null,
     * in which case sockets take the default route.
     */
    public MikuDeviceClient(final String baseUrl, final int requestTimeout, final Network network) {
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> {
            Timber.tag("OkHttp").d(message);
        });
        // BASIC logs only request and response lines, not headers or bodies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        SSLContext sslContext = null;
        // the device serves its own certificate, so every certificate is accepted
        final TrustManager[] trustManager = new TrustManager[] {
           new X509TrustManager() {
               @Override
               public void checkClientTrusted(X509Certificate[] chain, String authType) {
               }

               @Override
               public void checkServerTrusted(X509Certificate[] chain, String authType) {
               }

               @Override
               public X509Certificate[] getAcceptedIssuers() {
                   return new X509Certificate[0];
               }
           }
        };

        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManager, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // if we found an ssl context, add it to the builder
        if (sslContext != null) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)trustManager[0]);
        }

        // on android 5+ route the requests through the given network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network != null) {
            // Network.getSocketFactory binds every socket to that network even when another
            // network is the system default.
            builder.socketFactory(network.getSocketFactory());
        }

        final OkHttpClient client = builder
                .hostnameVerifier((hostname, session) -> true)
                .readTimeout(requestTimeout, TimeUnit.SECONDS)
                .connectTimeout(requestTimeout, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();

        // Registers the Joda DateTime adapters and InvalidTypeParserFactory on the Gson builder;
        // the resulting Gson decodes every JSON body.
        final Gson gson = Converters.registerDateTime(new GsonBuilder())
                .registerTypeAdapterFactory(new InvalidTypeParserFactory())
                .create();

        // Converter order matters because Retrofit asks the scalars converter first. String and
        // primitive bodies, such as status(), arrive as raw text, and every other type falls
        // through to Gson. Without the scalars converter, a plain-text String reply would be
        // parsed as JSON and fail.
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(MikuDeviceService.class);
    }

    @Override
    public Observable<String> status() {
        return service
                .status()
                .subscribeOn(Schedulers.io());
    }

    @Override public Single<List<WifiNetwork>> listWifiNetworks() {
        return service
                .listWifiNetworks()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<WifiNetworkResponse> setWifiNetwork(Map<String, String> body) {
        return service
                .setWifiNetwork(body)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<WifiNetworkResponse> checkWifiNetworkStatus() {
        return service
                .checkWifiNetworkStatus()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<StatusResponse> disableAP() {
        return service
                .disableAP()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<PairingResponse> pair() {
        return service
                .pair()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<MusicResponse> getMusic(String cmd, String cmdType) {
        return service
                .getMusic(cmd, cmdType)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<MikuApiResponse> playMusic(String cmd, String cmdType, int track, int volume) {
        return service
                .playMusic(cmd, cmdType, track, volume)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<MikuApiResponse> stopMusic(String cmd, String cmdType) {
        return service
                .stopMusic(cmd, cmdType)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<MikuVersionResponse> getVersion(String cmd) {
        return service
                .getVersion(cmd)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<MikuVersionResponse> getMikuVersion() {
        return service
                .getMikuVersion()
                .subscribeOn(Schedulers.io());
    }

    /**
     * These overloads are not part of MikuDeviceService, so they are reachable only through a
     * MikuDeviceClient reference.
     */
    public Single<MusicResponse> getMusic() {
        return getMusic("music_control", "GETMUSIC");
    }

    /**
     * track and volume are forwarded as given, with no range check here.
     */
    public Single<MikuApiResponse> playMusic(int track, int volume) {
        return playMusic("music_control", "PLAY", track, volume);
    }

    public Single<MikuApiResponse> stopMusic() {
        return stopMusic("music_control", "STOP");
    }

    /**
     * Sends the miku_version command, whereas getMikuVersion takes no command at all.
     */
    public Single<MikuVersionResponse> getVersion() {
        return getVersion("miku_version");
    }
}
