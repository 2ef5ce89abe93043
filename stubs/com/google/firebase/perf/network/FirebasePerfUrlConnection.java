// Stand-in for Firebase Performance's FirebasePerfUrlConnection (com.google.firebase.perf.network):
// opens the URL's stream; the real one also times the request for a remote service.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
