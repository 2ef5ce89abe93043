// Stand-in for androidx.renderscript's Type: the size of a 2D Allocation.
package androidx.renderscript;

public class Type {
    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
