// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: billing is not
// rebuilt, so init only reports the session's (empty) data to the listener.
package com.stripe.android;

import android.app.Activity;

public class PaymentSession {
    private final PaymentSessionData data = new PaymentSessionData();

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }

    public PaymentSession(Activity hostActivity) {
    }

    public boolean init(PaymentSessionListener listener, PaymentSessionConfig config) {
        listener.onPaymentSessionDataChanged(data);
        return true;
    }
}
