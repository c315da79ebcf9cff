// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: keeps the publishable key.
package com.stripe.android;

public final class PaymentConfiguration {
    private static String publishableKey;

    private PaymentConfiguration() {
    }

    public static void init(String key) {
        publishableKey = key;
    }
}
