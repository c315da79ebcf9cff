// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: one entry of a
// customer's sources, a Card (object "card") or a Source (object "source"); toString gives its JSON.
package com.stripe.android.model;

import org.json.JSONObject;

public class CustomerSource {
    private final JSONObject json;
    private final Card card;
    private final Source source;

    CustomerSource(JSONObject json) {
        this.json = json;
        String object = json.optString("object");
        card = "card".equals(object) ? new Card(json) : null;
        source = "source".equals(object) ? new Source(json) : null;
    }

    public String getId() {
        return json.optString("id");
    }

    public Card asCard() {
        return card;
    }

    public Source asSource() {
        return source;
    }

    public String getSourceType() {
        return card != null ? "card" : source != null ? source.getType() : "unknown";
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
