/*
 * Adds an Authorization bearer header to each outgoing OkHttp request. The token is read from the
 * application's repository at the moment of the call. When the held value is null, the request
 * proceeds without that header.
 */
package com.taldalio.mikucare.services.interceptors;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.Repository;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CognitoAuthInterceptor implements Interceptor {
	
	private final Repository repository;
	
	public CognitoAuthInterceptor(MikuApplication application) {
		repository = application.repository();
	}
	
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request.Builder builder = chain.request().newBuilder();
		// Blocks the network thread until the token stream emits its first item, then reads the
		// wrapper's value.
		String token = repository.cognitoToken().blockingFirst().value;
		if (token != null) {
			builder.addHeader("Authorization", "Bearer " + token);
		}
		return chain.proceed(builder.build());
	}
	
}
