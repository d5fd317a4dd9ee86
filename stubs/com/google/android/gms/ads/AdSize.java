// Stand-in for Google Mobile Ads' AdSize (not served by Maven Central): only the size the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * This stub's size carries no dimensions.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
