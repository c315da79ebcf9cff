// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: a saved card.
package com.stripe.android.model;

import org.json.JSONObject;

public class Card {
    private final String brand;
    private final String last4;

    Card(JSONObject json) {
        brand = json.optString("brand");
        last4 = json.optString("last4");
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
