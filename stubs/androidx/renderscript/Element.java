// Stand-in for androidx.renderscript's Element: the cell format of an Allocation. Only U8_4 (one
// 8-bit RGBA pixel, as in an ARGB_8888 bitmap) is used.
package androidx.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    /**
     * One shared instance whatever rs is given, unlike the real class, which keeps one per
     * context.
     */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
