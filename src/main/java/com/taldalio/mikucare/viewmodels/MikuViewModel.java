/*
 * Base for the view models. It takes the API clients and the repository from the application,
 * collects subscriptions in one CompositeDisposable that onDestroy clears, and turns request
 * failures into user-facing text on serverError. ErrorHandlerFunction is the hook passed to
 * onErrorResumeNext: it reports the error and replaces the failed Single with one that never
 * emits, so the outer stream survives.
 */
package com.taldalio.mikucare.viewmodels;

import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.services.CareplusApiClient;
import com.taldalio.mikucare.services.MikuApiClient;
import com.taldalio.mikucare.services.responses.ErrorResponse;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import timber.log.Timber;

public class MikuViewModel extends ViewModel {
	public final MikuApiClient client;
	public final CareplusApiClient apiGatewayClient;
	public final Repository repository;
	public final MikuApplication application;

	public MikuViewModel(MikuApplication application) {
		this.application = application;
		client = application.client();
		apiGatewayClient = application.apiGatewayClient();
		repository = application.repository();
	}

	/**
	 * Package-private so subclasses in this package can subscribe; fed only by handleError in this
	 * class.
	 */
	final PublishSubject<String> serverError = PublishSubject.create();

	/**
	 * clear disposes every added subscription but leaves the container usable.
	 */
	public void onDestroy() {
		compositeDisposable.clear();
	}

	private final CompositeDisposable compositeDisposable = new CompositeDisposable();
	public void addDisposable(Disposable disposable) {
		compositeDisposable.add(disposable);
	}

	/**
	 * Resolution order: for an HttpException with a body, the JSON message, then its error field,
	 * then the default string resource; an unreadable body gives a fixed apology; any other
	 * throwable, or no body, gives the default resource.
	 */
	String errorMessage(Throwable e) {
		if (e instanceof HttpException) {
			HttpException httpException = (HttpException) e;
			ResponseBody errorBody = httpException.response().errorBody();
			if (errorBody != null) {
				Gson gson = new Gson();
				TypeAdapter<ErrorResponse> adapter = gson.getAdapter(ErrorResponse.class);
				try {
					// string() consumes the response body, so it can be read only once.
					ErrorResponse errorResponse = adapter.fromJson(errorBody.string());

					String error = errorResponse.message;
					if (error == null) {
						error = errorResponse.error;
					}

					if (error == null) {
						error = application.getString(R.string.error_default);
					}
					return error;
				} catch (IOException e1) {
					e1.printStackTrace();
					return "Sorry, something went wrong.";
				}
			}
		}
		return application.getString(R.string.error_default);
	}

	private void handleError(Throwable e) {
		serverError.onNext(errorMessage(e));
	}

	/**
	 * The error of a value that failed to load (see LoadedValue).
	 */
	public static class Error extends java.lang.Error {
		public Error(String message) {
			super(message);
		}
	}

	/**
	 * An inner, non-static class, so each instance reports through the serverError of the view
	 * model that created it.
	 */
	public class ErrorHandlerFunction<T> implements Function<Throwable, SingleSource<? extends T>> {
		@Override
		public SingleSource<? extends T> apply(Throwable e) {
			Timber.e("error handler: %s", e.getLocalizedMessage());
			handleError(e);
			return Single.never();
		}
	}
}
