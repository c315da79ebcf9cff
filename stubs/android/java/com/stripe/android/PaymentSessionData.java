// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: the data a
// PaymentSession reports; the app reads none of it.
package com.stripe.android;

public class PaymentSessionData {
}
