// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: asks the app's
// EphemeralKeyProvider for a key, reads the customer (and its cards) out of the raw key JSON, and answers
// retrieveCurrentCustomer with it once a key has arrived; listeners wait until then, and get onError when the
// key fails. Billing is not rebuilt: the cards are whatever the server's billing stand-in put in the key.
package com.stripe.android;

import com.stripe.android.model.Customer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CustomerSession {
    private static final String API_VERSION = "2019-05-16";
    /** A key asked for this long ago without an answer is asked for again. */
    private static final long KEY_WAIT_MS = 30_000;
    private static CustomerSession instance;

    private final EphemeralKeyProvider provider;
    private final List<CustomerRetrievalListener> waiting = new ArrayList<>();
    private Customer customer;
    private long expiresMs;
    private long requestedMs;

    public interface CustomerRetrievalListener {
        void onCustomerRetrieved(Customer customer);

        void onError(int errorCode, String errorMessage);
    }

    private CustomerSession(EphemeralKeyProvider provider) {
        this.provider = provider;
    }

    public static void initCustomerSession(EphemeralKeyProvider provider) {
        instance = new CustomerSession(provider);
        instance.requestKey();
    }

    public static CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CustomerSession used before initCustomerSession");
        }
        return instance;
    }

    public void retrieveCurrentCustomer(CustomerRetrievalListener listener) {
        long now = System.currentTimeMillis();
        if (customer != null && now < expiresMs) {
            listener.onCustomerRetrieved(customer);
            return;
        }
        waiting.add(listener);
        if (now - requestedMs > KEY_WAIT_MS) {
            requestKey();
        }
    }

    private void requestKey() {
        requestedMs = System.currentTimeMillis();
        provider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            public void onKeyUpdate(String rawKey) {
                CustomerSession.this.onKeyUpdate(rawKey);
            }

            public void onKeyUpdateFailure(int responseCode, String message) {
                fail(responseCode, message);
            }
        });
    }

    /** The listeners waiting for this key get the failure; the next retrieve asks for a key again. */
    private void fail(int errorCode, String errorMessage) {
        for (CustomerRetrievalListener listener : answered()) {
            listener.onError(errorCode, errorMessage);
        }
    }

    /** Takes the listeners that waited for the key which has just answered. */
    private List<CustomerRetrievalListener> answered() {
        requestedMs = 0;
        List<CustomerRetrievalListener> listeners = new ArrayList<>(waiting);
        waiting.clear();
        return listeners;
    }

    private void onKeyUpdate(String rawKey) {
        try {
            JSONObject key = new JSONObject(rawKey);
            customer = Customer.fromJson(key.getJSONObject("customer"));
            expiresMs = key.has("expires") ? key.getLong("expires") * 1000 : Long.MAX_VALUE;
        } catch (JSONException e) {
            customer = null;
            fail(400, "Invalid ephemeral key: " + e.getMessage());
            return;
        }
        for (CustomerRetrievalListener listener : answered()) {
            listener.onCustomerRetrieved(customer);
        }
    }
}
