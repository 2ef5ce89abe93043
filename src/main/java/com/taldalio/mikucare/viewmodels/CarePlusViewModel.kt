/*
 * Builds the web portal URL for the CarePlus screen. In init, every change of current user or
 * device id fetches a token from cognitoToken() into credsSubject; each new credential is then
 * paired with the latest pending deep link, whose page and id are copied in before the link is
 * cleared, and pushed to deepLinkCredsSubject. deepLink() maps those credentials to the final URL,
 * and carePlus() reports whether the current device unlocks the content.
 */
package com.taldalio.mikucare.viewmodels

import android.os.Build
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.viewmodels.data.WebCredentials
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.Locale

class CarePlusViewModel(application: MikuApplication) : MikuViewModel(application) {

	enum class Environment {
		DEV,
		TEST,
		STAGE,
		PROD,
		AUTO;

		companion object {
			fun stringArray(): Array<String> {
				return values().map { it.name }.toTypedArray()
			}
		}

		// AUTO prefers the value supplied by the device, falling back to the production host
		fun host(autoValue: String?): String {
			// Only AUTO looks at autoValue; for example AUTO.host(null) and PROD.host("x") both
			// give the production host.
			return when (this) {
				AUTO -> autoValue ?: AUTO.carePlusUrl()
				else -> carePlusUrl()
			}
		}

		private fun carePlusUrl(): String {
			return when (this) {
				DEV -> "dev.portal.example"
				TEST -> "test.portal.example"
				STAGE -> "stage.portal.example"
				PROD, AUTO -> "portal.example"
			}
		}
	}

	// Triggers

	private val onResumeSubject = PublishSubject.create<Boolean>()
	fun onResume() {
		this.onResumeSubject.onNext(true)
	}

	// Outputs

	fun creds(): Observable<WebCredentials> = this.credsSubject
	private val credsSubject = BehaviorSubject.create<WebCredentials>()

	fun carePlus(): Observable<Boolean> {
		return repository.currentDevice().map {
			it.showUnlockedCarePlusContent()
		}
	}

	fun deepLink(): Observable<String> {
		return this.deepLinkCredsSubject.map {
			val model = Build.MODEL
			val osVersion = Build.VERSION.RELEASE
			val deviceName = Build.MANUFACTURER
			val language = Locale.getDefault().language

			val device = repository.getCurrentDevice()
			val userCarePlusEnvironment = device.careplusEnvironment
			val defaultHost = this.repository.preferences().getCarePlusEnv()

			// The stored preference picks the environment, and the device's own value only matters
			// when that preference is AUTO.
			val host = defaultHost.host(userCarePlusEnvironment)

			val urlStr = "https://$host?deviceId=${it.deviceId}&mikujwtToken=${it.token}&type=android&model=$model&osVersion=$osVersion&appVersion=1.4.1&mfg=$deviceName&language=$language&page=${it.page}&id=${it.id}&userId=${it.userId}"
			Timber.d("load care plus url: https://%s", host)

			urlStr
		}
	}

	private val deepLinkCredsSubject = BehaviorSubject.create<WebCredentials>()

	/**
	 * This block must run after the subject fields above are initialised; the error handling turns
	 * a failed token fetch into an empty stream, so credsSubject never ends and later user or
	 * device changes still produce credentials.
	 */
	init {
		val userDeviceObservable = Observables
			.combineLatest(repository.currentUser(), this.repository.currentDeviceId())

		userDeviceObservable.flatMap {
			application.cognitoToken()
				.doOnError { error ->
					Timber.e("token error: %s", error.localizedMessage)
				}
				.map { token ->
					WebCredentials(it.first.userId, it.second, token)
				}
				.onErrorResumeNext(Observable.empty<WebCredentials>())
		}.subscribe(this.credsSubject)

		// withLatestFrom emits nothing until carePlusDeepLink has emitted once; a link with no
		// deviceId or a matching one has its page and id written into the same creds object that
		// credsSubject holds.
		addDisposable(this.credsSubject.withLatestFrom(this.repository.carePlusDeepLink()) { creds, deepLinkCreds ->
			if (deepLinkCreds.deviceId == null || deepLinkCreds.deviceId == creds.deviceId) {
				creds.page = deepLinkCreds.page
				creds.id = deepLinkCreds.id
			}
			creds
		}.subscribe {
			deepLinkCredsSubject.onNext(it)
			this.repository.setCarePlusDeepLink(null)
		})
	}

}
