// Stand-in for the AWS Android SDK's Callback (com.amazonaws.mobile.client): the answer of an
// AWSMobileClient call, a result or an error.
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
