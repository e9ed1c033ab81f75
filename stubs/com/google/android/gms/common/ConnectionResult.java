// Stand-in for Google Play services' ConnectionResult (play-services-base; Play services is not
// used here): the outcome code of a connection attempt.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
