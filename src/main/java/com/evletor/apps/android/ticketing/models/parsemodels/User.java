package com.evletor.apps.android.ticketing.models.parsemodels;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evletor.apps.android.ticketing.R;
import com.evletor.apps.android.ticketing.helpers.Constants;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import timber.log.Timber;

/**
 * <code>User</code> object. This is a Parse model (POJO) that wraps the
 * <code>User<code/> Parse Class.
 */
@ParseClassName("_User")
public class User extends ParseUser {

    /* ********************
     * Parse Column Names *
     * *************************************************************************************** */
    public static final String PARSE_KEY_USERNAME = "username";
    public static final String PARSE_KEY_EMAIL = "email";
    public static final String PARSE_KEY_PHONE_NUMBER = "phone";
    public static final String PARSE_KEY_EMAILVERIFIED = "emailVerified";
    public static final String PARSE_KEY_FULLNAME = "fullName";
    /**
     * The column name uses a capital "ID": "stripeCustomerID".
     */
    public static final String PARSE_KEY_STRIPE_CUST_ID = "stripeCustomerID";
    public static final String PARSE_KEY_GROUP = "group";
    public static final String PARSE_KEY_AVATARFILE = "avatarFile";

    /* ****************************
     * Fields that map to Parse Columns
     * *************************************************************************************** */
    ParseFile mAvatarFile;
    boolean mEmailVerified;
    String name;
    String phoneNumber;
    String stripeCustomerId;
    EndUserGroup group;
    /* ****************************
     * End of Fields (Parse) *
     * *************************************************************************************** */



    /* ****************************
     * Getters and Setters properly
     * formatting the String fields
     * *************************************************************************************** */

    /**
     * To get the name
     * @return the name as a String
     */
    public String getName() {
        name = getString(PARSE_KEY_FULLNAME);
        // A missing or empty name is returned as "" instead of null.
        name = TextUtils.isEmpty(name) ? "" : name;
        return name;
    }

    /**
     * To set a new name
     * @param value the new name as a String
     */
    public void setName(String value) {
        // Null or empty input is stored as "". The column is written as an empty string rather
        // than removed.
        name = TextUtils.isEmpty(value) ? "" : value;
        put(PARSE_KEY_FULLNAME, name);
    }

    public String getPhoneNumber() {
        phoneNumber = getString(PARSE_KEY_PHONE_NUMBER);
        phoneNumber = TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber;
        return phoneNumber;
    }

    /**
     * Prefix the username with an '@'
     */
    public String getUsernameWithAt() {
        // If getUsername() returns null, string concatenation yields "@null".
        return "@" + getUsername();
    }

    public boolean ismEmailVerified() {
        // Any exception while reading the flag is logged and treated as not verified.
        try {
            mEmailVerified = getBoolean(PARSE_KEY_EMAILVERIFIED);
        }
        catch (Exception e) {
            mEmailVerified = false;
            Timber.e("User::ismEmailVerified::ERROR!! An exception occurred while calling  ismEmailVerified(). mEmailVerified will be false. error = %s", e.getLocalizedMessage());
        }

        return mEmailVerified;
    }

    public ParseFile getmAvatarFile() {
        mAvatarFile = getParseFile(PARSE_KEY_AVATARFILE);
        return mAvatarFile;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Null or empty input is ignored and only logged, so this setter cannot clear a phone
        // number.
        if (TextUtils.isEmpty(phoneNumber)) {
            Timber.e("User::setPhoneNumber::ERROR!! phoneNumber is null or empty");
            return;
        }
        this.phoneNumber = phoneNumber;
        put(PARSE_KEY_PHONE_NUMBER, phoneNumber);
    }

    public void setmAvatarFile(ParseFile avatarFile) {
        // Null is ignored and only logged, so this setter cannot remove an avatar.
        if (avatarFile != null) {
            this.mAvatarFile = avatarFile;
            put(PARSE_KEY_AVATARFILE, avatarFile);
        }
        else {
            Timber.e("User::setmAvatarFile::ERROR!! avatarFile is null");
        }

    }

    public EndUserGroup getGroup() {
        // Returns null when no group is set, and that case is only logged. The cast requires the
        // stored object to be an EndUserGroup.
        group = (EndUserGroup) getParseObject(PARSE_KEY_GROUP);

        if (group == null) {
            Timber.e("User::getGroup::ERROR!! group is null");
        }

        return group;
    }



    /* ****************************
     * End of Getters and Setters *
     * *************************************************************************************** */



    /**
     * This empty Constructor is used internally by Parse to instantiate <code>User</code> objects
     * when queries are run. NEVER CALL IT YOURSELF
     */
    public User() { }



    public String getStripeCustomerId() {
        stripeCustomerId = getString(PARSE_KEY_STRIPE_CUST_ID);
        // A missing or empty id is returned as "" so callers never get null.
        stripeCustomerId = TextUtils.isEmpty(stripeCustomerId) ? "" : stripeCustomerId;
        return stripeCustomerId;
    }


    /**
     * Loads an avatar image into the given ImageView, falling back to the placeholder on error.
     *
     * @param avatarURLORFilePath Photo to use, as a URL or a local file path.
     * @param context Context to load from
     * @param imageView ImageView to load it to
     */
    public void loadAvatar(String avatarURLORFilePath, Context context, ImageView imageView) {
        // Reads nothing from this User; the image comes only from the argument. SOURCE caches the
        // original downloaded data on disk, and the placeholder is shown if loading fails.
        Glide.with(context)
            .load(avatarURLORFilePath).asBitmap()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .error(R.drawable.avatar_placeholder_1)
            .fitCenter()
            .into(imageView);
    }

    /**
     * Adapted to load local images as well.
     * @param resId if we want to use an image from the Resources (preferrably from the res/drawable folder)
     * @param context Context to load from
     * @param imageView ImageView to load to
     */
    public void loadAvatar(int resId, Context context, ImageView imageView) {
        // Same pipeline as the String overload, but it loads an app resource id.
        Glide.with(context)
                .load(resId).asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.avatar_placeholder_1)
                .fitCenter()
                .into(imageView);
    }


    /**
     * A convenience method to type cast the output of <code>getCurrentUser()</code> from
     * <code>ParseUser</code> to <code>User</code>.
     * @return the currently logged in User.
     */
    public static User getUser() {
        // Returns null when no user is logged in. The cast requires the current user to have been
        // created as a User.
        return (User) ParseUser.getCurrentUser();
    }

    /**
     * Gets the Query for the subclass of <code>ParseObject</code>
     */
    public static ParseQuery<User> getUserQuery() {
        ParseQuery<User> query = ParseQuery.getQuery(User.class);
        // Without a limit, the query falls back to Parse's default. With 999, any users beyond
        // that number are left out of a single query result.
        query.setLimit(Constants.PARSE_QUERY_LIMIT); //We want a huge number
        return query;
    }

}
