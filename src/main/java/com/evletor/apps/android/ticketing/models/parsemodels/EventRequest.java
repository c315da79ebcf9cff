/*
 * Wraps one row of the EventRequest Parse class, linking a requesting User to an Event with a
 * ticket count, a pickup date and three status flags. Each getter reads its column from the
 * object's Parse data and copies the value into the matching field before returning it; each
 * setter puts the value into the Parse data, then mirrors it into the field. Setters change only
 * local data until the object is saved through the ParseObject save methods.
 */
package com.evletor.apps.android.ticketing.models.parsemodels;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

import timber.log.Timber;

/**
 * <code>EventRequest</code> object. This is a Parse model (POJO) that wraps the
 * <code>EventRequest<code/> Parse Class.
 */
@ParseClassName("EventRequest")
public class EventRequest extends ParseObject {

    /* ********************
     * Parse Column Names *
     * *************************************************************************************** */
    public static final String PARSE_KEY_EXPIRED = "expired";
    public static final String PARSE_KEY_PICKEDUP = "pickedUp";
    public static final String PARSE_KEY_AWARDED = "awarded";
    public static final String PARSE_KEY_NUMBER_OF_TICKETS = "numberOfTickets";
    /**
     * getPickupDate and setPickupDate read and write the "pickupByDate" column through this key.
     */
    public static final String PARSE_KEY_PICKEDUP_DATE = "pickupByDate";
    public static final String PARSE_KEY_REQUESTED_EVENT = "requestedEvent";
    public static final String PARSE_KEY_REQUESTING_USER = "requestingUser";

    /* ****************************
     * Fields that map to Parse Columns *
     * *************************************************************************************** */
    private boolean expired;
    /**
     * These fields are only caches: each getter overwrites its field with the current Parse value,
     * so assigning a field directly has no effect on what is saved or returned.
     */
    private boolean pickedUp;
    private boolean awarded;
    private int numberOfTickets;
    private Date pickupDate;
    private Event requestedEvent;
    private User requestingUser;
    /* ****************************
     * End of Fields (Parse) *
     * *************************************************************************************** */


    /**
     * This empty Constructor is used internally by Parse to instantiate <code>EventRequest</code>
     * objects when queries are run.
     * NEVER CALL IT YOURSELF
     */
    public EventRequest() { }


    /**
     * Parse getBoolean yields false when the column is unset, so a missing flag reads as not
     * expired; isPickedUp and isAwarded behave the same way.
     */
    public boolean isExpired() {
        expired = getBoolean(PARSE_KEY_EXPIRED);
        return expired;
    }

    public void setExpired(final boolean val) {
        put(PARSE_KEY_EXPIRED, val);
        expired = val;
    }


    public boolean isPickedUp() {
        pickedUp = getBoolean(PARSE_KEY_PICKEDUP);
        return pickedUp;
    }

    public void setPickedUp(final boolean val) {
        put(PARSE_KEY_PICKEDUP, val);
        pickedUp = val;
    }


    public boolean isAwarded() {
        awarded = getBoolean(PARSE_KEY_AWARDED);
        return awarded;
    }

    public void setAwarded(final boolean val) {
        put(PARSE_KEY_AWARDED, val);
        awarded = val;
    }


    /**
     * An unset column reads as 0 through getInt.
     */
    public int getNumberOfTickets() {
        numberOfTickets = getInt(PARSE_KEY_NUMBER_OF_TICKETS);
        return numberOfTickets;
    }

    /**
     * Unlike Event.setTotalTickets, which ignores values below 1, this stores any int, including
     * zero or negatives.
     */
    public void setNumberOfTickets(final int val) {
        put(PARSE_KEY_NUMBER_OF_TICKETS, val);
        numberOfTickets = val;
    }


    public Date getPickupDate() {
        pickupDate = getDate(PARSE_KEY_PICKEDUP_DATE);
        return pickupDate;
    }

    public void setPickupDate(final Date val) {
        put(PARSE_KEY_PICKEDUP_DATE, val);
        pickupDate = val;
    }


    /**
     * Returns null when no pointer is stored under the key.
     */
    public Event getRequestedEvent() {
        requestedEvent = (Event) getParseObject(PARSE_KEY_REQUESTED_EVENT);
        return requestedEvent;
    }

    public void setRequestedEvent(Event requestedEvent) {
        put(PARSE_KEY_REQUESTED_EVENT, requestedEvent);
        this.requestedEvent = requestedEvent;
    }


    public User getRequestingUser() {
        requestingUser = (User) getParseUser(PARSE_KEY_REQUESTING_USER);

        // A null user is only logged, not replaced, so callers still receive null and must check
        // it.
        if (requestingUser == null) {
            Timber.e("EventRequest:getRequestingUser: ERROR requestingUser is null");
        }

        return requestingUser;
    }

    public void setRequestingUser(User requestingUser) {
        put(PARSE_KEY_REQUESTING_USER, requestingUser);
        this.requestingUser = requestingUser;
    }

    /**
     * Get the <code>ParseQuery</code> instance for this class. This allows you to query for
     * {@link EventRequest EventRequest} objects.
     * @return a <code>ParseQuery</code>instance that can be used to fetch many
     * <code>EventRequest<code/>s
     */
    public static ParseQuery<EventRequest> getQuery() {
        // Each call builds a new query, so constraints added by one caller do not carry over to
        // another.
        return ParseQuery.getQuery(EventRequest.class);
    }

}
