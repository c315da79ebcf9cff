// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers.
package com.stripe.android;

/**
 * Builds a config that holds the two shipping flags; both stay true unless the builder clears
 * them.
 */
public class PaymentSessionConfig {
    private final boolean shippingInfoRequired;
    private final boolean shippingMethodsRequired;

    private PaymentSessionConfig(Builder builder) {
        shippingInfoRequired = builder.shippingInfoRequired;
        shippingMethodsRequired = builder.shippingMethodsRequired;
    }

    public static class Builder {
        private boolean shippingInfoRequired = true;
        private boolean shippingMethodsRequired = true;

        public Builder setShippingInfoRequired(boolean required) {
            shippingInfoRequired = required;
            return this;
        }

        public Builder setShippingMethodsRequired(boolean required) {
            shippingMethodsRequired = required;
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(this);
        }
    }
}
