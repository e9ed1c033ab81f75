// Stand-in for the Google Mobile Ads SDK's AdRequest (pre-v20 API; the SDK is not used here): an
// empty request, built with AdRequest.Builder, and the load error codes.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
