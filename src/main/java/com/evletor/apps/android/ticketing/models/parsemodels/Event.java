package com.evletor.apps.android.ticketing.models.parsemodels;

import android.text.TextUtils;

import com.evletor.apps.android.ticketing.helpers.FormatUtils;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * <code>Event</code> object. This is a Parse model (POJO) that wraps the
 * <code>Event<code/> Parse Class.
 */
@ParseClassName("Event")
public class Event extends ParseObject {

    /* **********************************
     * Valid/Legal Values for eventType *
     * *************************************************************************************** */
    public static final int EVENT_TYPE_BASKETBALL = 0;
    /**
     * Types are stored as plain ints. setEventType accepts any value, not only these three.
     */
    public static final int EVENT_TYPE_HOCKEY = 1;
    public static final int EVENT_TYPE_CONCERT = 2;

    /* **********************************
     * Valid/Legal Values for eventStatus.
     * Used to keep track of an Event object
     * *************************************************************************************** */
    public static final int EVENT_STATUS_OPEN = 0;
    /**
     * A missing eventStatus column reads back as 0, which is EVENT_STATUS_OPEN. setEventStatus
     * does no range check.
     */
    public static final int EVENT_STATUS_RELEASED = 1;
    public static final int EVENT_STATUS_RESERVED = 2;


    /* ********************
     * Parse Column Names *
     * *************************************************************************************** */
    public static final String PARSE_KEY_TOTAL_TICKETS = "totalTickets";
    public static final String PARSE_KEY_EVENT_STATUS = "eventStatus";
    public static final String PARSE_KEY_EVENT_TYPE = "eventType";
    public static final String PARSE_KEY_EVENT_NAME = "eventName";
    public static final String PARSE_KEY_EVENT_DATE = "eventDate";
    public static final String PARSE_KEY_EVENT_RELEASED_GROUPS = "releasedGroups";
    public static final String PARSE_KEY_EVENT_REQ_CUTOFF_DATE = "requestCutoffDate";

    /* *************************************************************************************** */


    /* *****************************
     * Fields that map to Parse Columns *
     * *************************************************************************************** */
    private int totalTickets; //The number of tickets to be released
    /**
     * These fields only mirror the last value read or written. Every getter re-reads the Parse
     * object, so the fields are never the source of truth.
     */
    private int eventStatus;
    private int eventType;
    private String eventName;
    private Date eventDate;
    /**
     * This empty list is replaced on the first getReleasedGroups call, and the replacement can be
     * null.
     */
    private List<EndUserGroup> releasedGroups = new ArrayList<>();
    private Date requestCutOffDate;
    /* ****************************
     * End of Fields (Parse) *
     * *************************************************************************************** */


    /**
     * This empty Constructor is used internally by Parse to instantiate <code>Event</code>
     * objects when queries are run.
     * NEVER CALL IT YOURSELF
     */
    public Event() { }


    public List<EndUserGroup> getReleasedGroups() {
        releasedGroups = getList(PARSE_KEY_EVENT_RELEASED_GROUPS);

        //if for some reason it wasn't set upon saving
        if (releasedGroups == null || releasedGroups.isEmpty()) {
            // The error is only logged. A null or empty list is still returned, so callers must
            // check for both.
            Timber.e("Event:getReleasedGroups: ERROR releasedGroups is empty or null");
        }

        return releasedGroups;
    }


    /**
     * A missing column reads as 0. Since setTotalTickets rejects values below 1, 0 here means the
     * count was never set.
     */
    public int getTotalTickets() {
        totalTickets = getInt(PARSE_KEY_TOTAL_TICKETS);
        return totalTickets;
    }

    public int getEventStatus() {
        eventStatus = getInt(PARSE_KEY_EVENT_STATUS);
        return eventStatus;
    }

    public int getEventType() {
        // A missing column reads as 0, which is EVENT_TYPE_BASKETBALL.
        eventType = getInt(PARSE_KEY_EVENT_TYPE);
        return eventType;
    }

    public String getEventName() {
        eventName = getString(PARSE_KEY_EVENT_NAME);
        // A null or empty name is returned as "" so callers never get null.
        eventName = TextUtils.isEmpty(eventName) ? "" : eventName;

        return eventName;
    }

    public Date getEventDate() {
        // May be null when no date was saved.
        eventDate = getDate(PARSE_KEY_EVENT_DATE);

        return eventDate;
    }

    /**
     * @return the event date formatted as "Mon, Nov 26, 2012 at 07:30 PM" in US/Central time,
     * or an empty String if there is no date.
     */
    public String getEventDateFormatted() {

        // Returns "" rather than passing a null date to the formatter.
        if (getEventDate() == null) {
            Timber.e("Event:getEventDateFormatted: ERROR getEventDate() is null");
            return "";
        }

        // 'at' is quoted so it is printed as literal text. hh with a gives a zero-padded 12-hour
        // clock, so 19:30 prints as 07:30 PM.
        String dateFormat = "EEE, MMM d, yyyy 'at' hh:mm a";

        // The zone is fixed to US/Central whatever the device zone is.
        return FormatUtils.getDateFormatted(
                getEventDate(),
                dateFormat,
                TimeZone.getTimeZone("US/Central")
        );
    }


    /**
     * Get the cutoff time for the application process for an event.
     * @return a {@link java.util.Date Date} object.
     */
    public Date getRequestCutOffDate() {
        // May be null when no cutoff was saved.
        requestCutOffDate = getDate(PARSE_KEY_EVENT_REQ_CUTOFF_DATE);

        return requestCutOffDate;
    }


    /**
     * Set the number of tickets to be released for an Event. This will not save it
     * but rather just set it.
     * NOTE: No negative values or zero
     */
    public void setTotalTickets(final int val) {
        // Zero and negative values are dropped silently, with no log. The previous value stays in
        // place.
        if (val < 1) {
            return;
        }
        totalTickets = val;
        put(PARSE_KEY_TOTAL_TICKETS, val);
    }


    public void setEventStatus(int val) {
        eventStatus = val;
        put(PARSE_KEY_EVENT_STATUS, val);
    }


    public void setEventType(int val) {
        eventType = val;
        put(PARSE_KEY_EVENT_TYPE, val);
    }


    public void setEventName(final String name) {
        eventName = name;
        put(PARSE_KEY_EVENT_NAME, name);
    }


    public void setEventDate(final Date date) {
        eventDate = date;
        put(PARSE_KEY_EVENT_DATE, date);
    }


    /**
     * The list of groups of end users who get these tickets
     */
    public void setReleasedGroups(final List<EndUserGroup> releasedGroups) {
        this.releasedGroups = releasedGroups;
        put(PARSE_KEY_EVENT_RELEASED_GROUPS, releasedGroups);
    }

    /**
     * Set the cutoff time for the application process for an event.
     */
    public void setRequestCutOffDate(Date requestCutOffDate) {
        this.requestCutOffDate = requestCutOffDate;
        put(PARSE_KEY_EVENT_REQ_CUTOFF_DATE, requestCutOffDate);
    }

    /**
     * Get the <code>ParseQuery</code> instance for this class. This allows you to query for
     * {@link Event Event} objects.
     * @return a <code>ParseQuery</code>instance that can be used to fetch many
     * <code>Event<code/>s
     */
    public static ParseQuery<Event> getQuery() {
        return ParseQuery.getQuery(Event.class);
    }

}
