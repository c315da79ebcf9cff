package com.evletor.apps.android.ticketing.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A sharedpreferences class containing all of the sharedpreferences needed in any app.
 * This will save/retrieve them from Android's preference manager.
 */
public class GenericSharedPreferences {

    // A constant for retrieving the "logged in" flag from SharedPreferences
    static final String PREF_LOGGED_IN = "LoggedIn";
    // A constant for retrieving the username from SharedPreferences
    static final String PREF_USERNAME = "UserName";
    // The key the password was once stored under in SharedPreferences
    static final String PREF_PASSWORD = "Password";
    // The password is held in memory for this process only, never in the preferences file, where
    // backups or anyone with access to the device could read it.
    private static String password = "";
    // Key name used to store whether the user has a default stripe source in the shared preferences
    static final String PREF_HAS_DEFAULT_CARD_SOURCE = "has_default_card_source";
    // the key name used to store a flag that tells us if the user has been shown the discover groups view or not.
    static final String PREF_SHOWN_DISCOVER_GROUPS = "shown_discover_groups";


    /**
     * Helper method to get access to the default {@link SharedPreferences} object.
     */
    static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Here is a method we will use to retrieve whether or not the user
     * has a source from Stripe. A source can be either a card, or a payment method linked to
     * their account.
     *
     * @param context the application context
     * @return true if user has a source, false if no source found.
     */
    public static boolean getPrefHasDefaultCardSource(Context context) {
        return getSharedPreferences(context)
                .getBoolean(PREF_HAS_DEFAULT_CARD_SOURCE, false);

    }

    /**
     * Here is a method we will use to set a flag that tells us whether the user has a default source
     * in their Stripe account or not.
     *
     * @param context   the application context
     * @param hasSource true if user has a source, false if none was found.
     */
    public static void setPrefHasDefaultCardSource(Context context, boolean hasSource) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_HAS_DEFAULT_CARD_SOURCE, hasSource);
        editor.apply();
    }

    /**
     * Here is a method we will use to retrieve the username
     *
     * @param context the application context
     */
    public static String getPrefUsername(Context context) {
        return getSharedPreferences(context)
                .getString(PREF_USERNAME, "");
    }

    /**
     * Here is a method we will use to set the username
     *
     * @param context  the application context
     * @param username the user's username
     */
    public static void setPrefUsername(Context context, String username) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_USERNAME, username);
        editor.apply();
    }

    /**
     * Here is a method we will use to retrieve the password
     *
     * @param context the application context
     */
    public static String getPrefPassword(Context context) {
        return password;
    }

    /**
     * Here is a method we will use to set the password
     *
     * @param context  the application context
     * @param password the user's password
     */
    public static void setPrefPassword(Context context, String password) {
        GenericSharedPreferences.password = password;
        // Clears a password that an earlier version wrote to the file.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(PREF_PASSWORD);
        editor.apply();
    }

    /**
     * Here is a method we will use to retrieve the loggedIn state of the app
     *
     * @param context the application context
     */
    public static boolean getPrefLoggedIn(Context context) {
        return getSharedPreferences(context)
                .getBoolean(PREF_LOGGED_IN, false);
    }

    /**
     * Here is a method we will use to store the user's logged in state
     *
     * @param context  the application context
     * @param loggedIn the user's logged in state. true if they have logged in, false if we logged them out
     */
    public static void setPrefLoggedIn(Context context, boolean loggedIn) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_LOGGED_IN, loggedIn);
        editor.apply();
    }

    /**
     * Here is a method we will use to retrieve whether or not the discover groups view has been shown or not.
     *
     * @param context the application context
     * @return true if discover groups view was shown previously, false if it has not.
     */
    public static boolean getPrefShownDiscoverGroups(Context context) {
        return getSharedPreferences(context)
                .getBoolean(PREF_SHOWN_DISCOVER_GROUPS, false);

    }

    /**
     * Here is a method we will use to set a flag that tells us whether the user has seen the discover groups view
     * or not.
     *
     * @param context   the application context
     * @param hasSource true if they have seen the discover groups view, false if not
     */
    public static void setPrefShownDiscoverGroups(Context context, boolean hasSource) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_SHOWN_DISCOVER_GROUPS, hasSource);
        editor.apply();
    }
}
