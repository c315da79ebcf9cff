// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: a payment source
// (object "source"); a "card" source carries its SourceCardData.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Source {
    private final String type;
    private final SourceCardData cardData;

    Source(JSONObject json) {
        type = json.optString("type");
        JSONObject card = json.optJSONObject("card");
        cardData = "card".equals(type) && card != null ? new SourceCardData(card) : null;
    }

    /** The source in this JSON, or null when it is none. */
    public static Source fromString(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            return "source".equals(json.optString("object")) ? new Source(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public SourceCardData getSourceTypeModel() {
        return cardData;
    }
}
