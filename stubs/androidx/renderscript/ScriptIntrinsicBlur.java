// Stand-in for androidx.renderscript's ScriptIntrinsicBlur: a Gaussian blur of the input Allocation
// into the output one, done in Java in two passes (rows, then columns) with edge pixels repeated.
// Like the intrinsic, sigma is 0.4 * radius + 0.6.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored in this stub; the real create throws for elements other than U8_4 or
     * U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * No range check here; the real setter throws RSIllegalArgumentException for a radius outside
     * (0, 25].
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.getType().width;
        int h = input.getType().height;
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        float[] rows = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int i = -r; i <= r; i++) {
                    int p = input.pixels[y * w + Math.min(w - 1, Math.max(0, x + i))];
                    add(rows, (y * w + x) * 4, p, kernel[i + r]);
                }
            }
        }
        float[] c = new float[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(c, 0);
                for (int i = -r; i <= r; i++) {
                    int at = (Math.min(h - 1, Math.max(0, y + i)) * w + x) * 4;
                    for (int ch = 0; ch < 4; ch++) {
                        c[ch] += rows[at + ch] * kernel[i + r];
                    }
                }
                output.pixels[y * w + x] = channel(c[0]) << 24 | channel(c[1]) << 16 | channel(c[2]) << 8 | channel(c[3]);
            }
        }
    }

    private static void add(float[] into, int at, int argb, float weight) {
        into[at] += (argb >>> 24) * weight;
        into[at + 1] += (argb >> 16 & 0xff) * weight;
        into[at + 2] += (argb >> 8 & 0xff) * weight;
        into[at + 3] += (argb & 0xff) * weight;
    }

    private static int channel(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
