// Stand-in for the AppNexus/Xandr SDK's AdSize (com.appnexus.opensdk), which is not served.
package com.appnexus.opensdk;

/**
 * A creative size in dp.
 */
public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
