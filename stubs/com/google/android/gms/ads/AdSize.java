// Stand-in: Google Mobile Ads (play-services-ads) is not served by the registries this build can
// reach. Only the members the app calls.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize LEADERBOARD = new AdSize(728, 90);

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
