/*
 * Stand-in for the ad service's AdRequest (the real ad SDK is not served by a registry).
 * A request carries nothing here: the stand-in ad views need no targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
