// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: a customer as the
// raw ephemeral key names it (id, default_source, sources.data).
package com.stripe.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the id, default_source and every sources.data entry from customer JSON; a missing id
 * throws JSONException, while missing sources leave the list empty.
 */
public class Customer {
    private final String id;
    private final String defaultSource;
    private final List<CustomerSource> sources = new ArrayList<>();

    private Customer(JSONObject json) throws JSONException {
        id = json.getString("id");
        defaultSource = json.isNull("default_source") ? null : json.getString("default_source");
        JSONObject list = json.optJSONObject("sources");
        JSONArray data = list == null ? null : list.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            sources.add(new CustomerSource(data.getJSONObject(i)));
        }
    }

    public static Customer fromJson(JSONObject json) throws JSONException {
        return new Customer(json);
    }

    public String getId() {
        return id;
    }

    public String getDefaultSource() {
        return defaultSource;
    }

    public List<CustomerSource> getSources() {
        return sources;
    }

    public CustomerSource getSourceById(String sourceId) {
        for (CustomerSource source : sources) {
            if (source.getId().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }
}
