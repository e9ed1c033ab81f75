// Stand-in for the Google Mobile Ads SDK's AdRequest (pre-v20 API; the SDK is not used here): an
// empty request, built with AdRequest.Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
