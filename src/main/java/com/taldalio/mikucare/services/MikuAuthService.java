/*
 * Exposes just the login POST, the same request MikuApiService.login makes, for code that only
 * needs to sign in.
 */
package com.taldalio.mikucare.services;

import com.taldalio.mikucare.services.requests.CognitoLoginRequest;
import com.taldalio.mikucare.services.responses.LoginResponse;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MikuAuthService {
    @POST("users/login")
    Single<LoginResponse> login(@Body CognitoLoginRequest loginRequest);
}
