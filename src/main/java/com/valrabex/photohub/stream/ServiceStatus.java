/*
 * Lists the states of a stream service, each paired with fixed display text returned by
 * getStatusText. Idle shows as "Logged In".
 */
package com.valrabex.photohub.stream;

public enum ServiceStatus {

    Authenticating("Authenticating"),
    NotAuthenticated("Not Authenticated"),
    AuthenticationSuccessful("Authentication Successful"),
    AuthenticationFailed("Authentication Failed"),
    RequestingImages("Requesting Images"),
    Idle("Logged In");

    private String mStatusText;

    ServiceStatus(String pStatusText) {
        mStatusText = pStatusText;
    }

    public String getStatusText() {
        return mStatusText;
    }
}
