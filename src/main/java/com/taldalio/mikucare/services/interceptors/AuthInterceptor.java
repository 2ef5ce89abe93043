/*
 * Copies each outgoing request, adds the bearer header when a token is stored, and passes it on
 * down the chain.
 */
package com.taldalio.mikucare.services.interceptors;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.Repository;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds a bearer Authorization header with the stored API token to every request that passes
 * through this OkHttp interceptor. When MikuAuthenticator gets a new token after a 401, it stores
 * it, so later requests carry the new one.
 */
public class AuthInterceptor implements Interceptor {

	private final Repository repository;

	public AuthInterceptor(MikuApplication application) {
		repository = application.repository();
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		// newBuilder starts from a copy, so the original request is left unchanged.
		Request.Builder builder = chain.request().newBuilder();
		// Without a stored token the request goes out without the header.
		String token = repository.getToken();
		if (token != null) {
			builder.addHeader("Authorization", "Bearer " + token);
		}
		return chain.proceed(builder.build());
	}

}
