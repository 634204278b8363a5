// Stand-in: Google Mobile Ads (play-services-ads) is not served by the registries this build can
// reach. A request carries nothing here.
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
