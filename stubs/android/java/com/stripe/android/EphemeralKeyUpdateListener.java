// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String rawKey);

    void onKeyUpdateFailure(int responseCode, String message);
}
