// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: the app's own
// provider fetches the raw key from its server (billing stand-in) and hands it to the listener.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
