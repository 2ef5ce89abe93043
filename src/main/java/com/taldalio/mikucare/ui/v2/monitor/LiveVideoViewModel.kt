/*
 * Exposes live-monitor readings as LiveData: the temperature in the user's chosen unit, the
 * humidity, and an audio mode string. Each value comes from repository observables subscribed in
 * init, and each subscription is handed to addDisposable. The audio mode also needs the peer
 * connection client, which may be missing, so it is subscribed once at construction and again
 * whenever the service reports a connection.
 */
package com.taldalio.mikucare.ui.v2.monitor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.libs.Conversions
import com.taldalio.mikucare.pipe.data.TemperaturePacket
import com.taldalio.mikucare.viewmodels.MikuViewModel

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import timber.log.Timber

class LiveVideoViewModel(application: MikuApplication) : MikuViewModel(application) {

    private val _audioMode = MutableLiveData<String>()
    private val _temperature = MutableLiveData<Float>()
    private val _humidity = MutableLiveData<Float>()

    val audioMode: LiveData<String> get() = _audioMode
    val temperature: LiveData<Float> get() = _temperature
    val humidity: LiveData<Float> get() = _humidity

    init {
        // combineLatest emits only after both the packet stream and the unit flag have emitted at
        // least once, then again when either changes.
        addDisposable(
            Observable.combineLatest(repository.temperature(), repository.isUsingCelsius(),
                    BiFunction<TemperaturePacket, Boolean, Float> { temp, isCelsius ->
                        // A zero reading is passed through without conversion
                        if (temp.temperature == 0f) temp.temperature
                        else if (isCelsius) temp.temperature
                        else Conversions.celsiusToFahrenheit(temp.temperature.toDouble()).toFloat()
                    }

            )
                    .subscribe(_temperature::setValue)
        )

        // Humidity comes from the same packets and is passed on without unit conversion.
        addDisposable(
            repository.temperature()
                    .map<Float> { packet -> packet.humidity }
                    .subscribe(_humidity::setValue)
        )

        // False values are dropped, so only a connection triggers re-observation.
        addDisposable(
            repository.serviceConnected()
                    .filter { isConnected -> isConnected }
                    .subscribe { observePeerConnection() }
        )

        // This covers a client that already exists before any connection event.
        observePeerConnection()
    }

    private fun observePeerConnection() {
        // With no client, nothing is subscribed and audioMode keeps its previous value.
        application.peerConnectionClient()?.let { client ->
            addDisposable(
                Observable.combineLatest(
                        client.isSpeakerOn(),
                        repository.isBackgroundAudioEnabled(),
                        BiFunction<Boolean, Boolean, String> { isSpeakerOn, isBackgroundAudioEnabled ->
                            Timber.d("getting audio isOn:%s isBackground:%s", isSpeakerOn, isBackgroundAudioEnabled)
                            // Speaker off wins: (false, true) gives "off", (true, true) gives
                            // "background", (true, false) gives "foreground".
                            when {
                                !isSpeakerOn -> "off"
                                isBackgroundAudioEnabled -> "background"
                                else -> "foreground"
                            }
                        }
                )
                        .subscribe(_audioMode::setValue)
            )

        }
    }
}
