/*
 * Fetches a Stripe ephemeral key for the signed-in Parse user by calling the Parse cloud function
 * "ephemeralKeys" with the requested Stripe API version and the user's Stripe customer ID. Each
 * outcome goes first to Stripe's per-request update listener, then to the EphemeralKeyListener
 * given at construction. With no current user, both listeners fail at once with code 401. A cloud
 * error passes on its own code and message, and a null or empty result fails with 500.
 */
package com.evletor.apps.android.ticketing.helpers;

import android.text.TextUtils;

import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * This is our EphemeralKeyProvider implementation, it will connect with the server
 * and retrieve an ephemeral key for our current user.
 */
public class StripeEphemeralKeyProvider implements EphemeralKeyProvider {

    /**
     * Set once in the constructor and shared by every key request made through this provider.
     */
    private EphemeralKeyListener mEphemeralKeyListener;

    public interface EphemeralKeyListener {
        void onKeyRetrieved(String responseString);
        void onError(String errorMessage);
    }

    public StripeEphemeralKeyProvider(EphemeralKeyListener mListener) {
        mEphemeralKeyListener = mListener;
    }

    @Override
    public void createEphemeralKey(String apiVersion,
                                   EphemeralKeyUpdateListener keyUpdateListener) {

        // Parse returns the signed-in user, cast to the app's User model; null means nobody is
        // signed in, so no server call is made.
        final User mCurrentUser = (User) ParseUser.getCurrentUser();
        if (null == mCurrentUser) {
            Timber.e("StripeEphemeralKeyProvider::createEphemeralKey:done: ERROR! user is null,  bail!");
            keyUpdateListener.onKeyUpdateFailure(401, "ERROR! user is null");
            mEphemeralKeyListener.onError("ERROR! user is null");
            return;
        }

        Timber.d("StripeEphemeralKeyProvider::createEphemeralKey:done: User is valid,  stripeID = %s", mCurrentUser.getStripeCustomerId());

        final Map<String, String> apiParamMap = new HashMap<>();
        final String customerID = mCurrentUser.getStripeCustomerId();
        apiParamMap.put("stripeVersion", apiVersion);
        apiParamMap.put("customerID", customerID);

        // The callback runs after this method has returned, so listeners hear of server outcomes
        // asynchronously.
        ParseCloud.callFunctionInBackground("ephemeralKeys", apiParamMap, (rawKey, error) -> {
            if (null != error) {
                Timber.e("StripeEphemeralKeyProvider::createEphemeralKey:done: ERROR getting ephemeral key. Error = %s", error.getLocalizedMessage());
                keyUpdateListener.onKeyUpdateFailure(error.getCode(), error.getLocalizedMessage());
                mEphemeralKeyListener.onError(error.getLocalizedMessage());
                return;
            }

            // The raw result is judged by its string form, so an empty string fails the same way
            // as null.
            if (null == rawKey || TextUtils.isEmpty(rawKey.toString())) {
                Timber.e("StripeEphemeralKeyProvider::createEphemeralKey:done: ERROR! ephemeral Key is empty or null");
                keyUpdateListener.onKeyUpdateFailure(500, "ERROR! ephemeral Key is empty or null");
                mEphemeralKeyListener.onError("ERROR! ephemeral Key is empty or null");
                return;
            }

            Timber.d("StripeEphemeralKeyProvider::createEphemeralKey:done: rawKey received");
            keyUpdateListener.onKeyUpdate(rawKey.toString());
            mEphemeralKeyListener.onKeyRetrieved(rawKey.toString());
        });

    }
}
