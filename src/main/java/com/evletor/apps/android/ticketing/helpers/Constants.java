/*
 * Holds the app-wide constants that other classes read through this interface. These are the
 * logcat tag, activity request codes, Parse query limits, the Parse app id, the names of cloud
 * functions called on the server, the Stripe publishable key, a phone number and default map
 * coordinates.
 */
package com.evletor.apps.android.ticketing.helpers;

import android.util.Log;

public interface Constants {

    //DEBUGGING
    String LOG = "com.android.ticketing"; //Debug tag to filter logcat

    // Activity request codes
    int PROFILE_ACTIVITY = 0;
    /**
     * The request codes run from 0 to 5 with no repeats, though they are not listed in order; a
     * new code must not reuse one of them.
     */
    int ADMIN_EVENTS_ACTIVITY = 4;
    int LOGIN_ACTIVITY = 1;
    int EVENTS_ACTIVITY = 2;
    int EVENT_DETAIL_ACTIVITY = 3;
    int JOIN_GROUPS_ACTIVITY = 5;


    /**
     * Holds the same priority value as android.util.Log.DEBUG.
     */
    int LOG_DEBUG = Log.DEBUG;
    /**
     * These are maximum result counts per query; with no pagination, results past the limit are
     * not fetched.
     */
    int PARSE_QUERY_LIMIT = 999;
    int PARSE_QUERY_LIMIT_PHOTOS = 100; //Separate limit for Photo queries
    //TODO: implement pagination

    String PARSE_SERVER_APPID_NAMC18 = "YOUR_PARSE_APP_ID";


    //CLOUD FUNCTIONS

    String CLOUD_FUNCTION_PARSE_AWARD_TICKETS = "awardRequests";
    /**
     * Each cloud function string is sent as a function name, so it has to match the name defined
     * on the server exactly.
     */
    String CLOUD_FUNCTION_PARSE_NOTIFY_WAITLIST = "notifyWaitlist";
    String CLOUD_FUNCTION_PARSE_NOTIFY_RELEASE_EVENT = "notifyReleasedEvent";
    String CLOUD_FUNCTION_PARSE_MARK_EXPIRED = "markExpired";

    String CLOUD_FUNCTION_GET_STRIPE_SEND_EVENT_REQUEST = "enterRequest";
    String CLOUD_FUNCTION_GET_STRIPE_CANCEL_REQUEST = "cancelRequest";
    String CLOUD_FUNCTION_GET_STRIPE_EPHEMERAL_KEY = "ephemeralKeys";

    String CLOUD_FUNCTION_PARSE_CONFIRM_PICKUP = "confirmPickup";

    //PUBLIC API KEYS
    String STRIPE_PUBLISHABLE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";


    String CLOUD_FUNCTION_POST_EVENT_TO_GROUP = "postEventToGroup";
    String CLOUD_FUNCTION_POST_TO_GROUP = "postToGroup";
    String CLOUD_FUNCTION_LIKE_POST = "likePost";
    String CLOUD_FUNCTION_DELETE_POST = "deletePostFromGroup";
    String CLOUD_FUNCTION_RSVP_FOR_EVENT = "rsvpForEvent";
    String CLOUD_FUNCTION_JOIN_GROUP = "joinGroup";
    String CLOUD_FUNCTION_LEAVE_GROUP = "leaveGroup";

    //PHONE NUMBERS
    String HOTEL_GAYLORD_PHONE = "+18177781000";//1-817-778-1000

    //MAP Coordinates
    double DEFAULT_LAT = 32.8208747;
    /**
     * Forms a latitude and longitude pair, in degrees, together with DEFAULT_LAT.
     */
    double DEFAULT_LONG = -96.8717653;

}
