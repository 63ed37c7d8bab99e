// Stand-in for Google Play services' ConnectionResult, which no registry here serves: it carries
// the error code of a failed connection and prints it.
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }

}
