package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the AdMob SDK's ad request (an ad service that can't be had here); the stand-in
 * ad views load the same for any request.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Its add methods ignore their arguments, where the SDK's builder keeps them in the built
     * request.
     */
    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
