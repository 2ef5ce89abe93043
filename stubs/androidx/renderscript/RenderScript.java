// Stand-in for androidx.renderscript's RenderScript (support RenderScript ships with the SDK
// build-tools and needs its native runtime, neither available here): the context the other
// stand-in classes take. The work is done in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    /**
     * The context is ignored and no native runtime is started, unlike the real create.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
