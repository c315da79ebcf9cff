// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: the card details
// of a Source of type "card" (the same brand and last 4 digits as a Card).
package com.stripe.android.model;

import org.json.JSONObject;

public class SourceCardData extends Card {
    SourceCardData(JSONObject json) {
        super(json);
    }
}
