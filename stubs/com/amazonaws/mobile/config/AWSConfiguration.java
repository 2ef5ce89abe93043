// Stand-in for the AWS Android SDK's AWSConfiguration (com.amazonaws.mobile.config). The real one
// reads res/raw/awsconfiguration.json; the stand-in AWSMobileClient needs no settings from it.
package com.amazonaws.mobile.config;

import android.content.Context;

public class AWSConfiguration {
    public AWSConfiguration(Context context) {
    }
}
