// Stand-in for the Mobile Ads SDK, which no registry serves: the members the app calls, no network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
