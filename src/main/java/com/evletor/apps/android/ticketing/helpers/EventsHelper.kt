/*
 * Runs Parse queries in the background for ticketed events, ticket requests, interest-group events
 * and RSVP'd users, and reports results through completion lambdas. Each method builds its query
 * and constrains it against the current time, captured when the method is called, then calls
 * findInBackground. The callbacks share one pattern: an exception or a null list gives false and
 * null, and otherwise true and the list. The helper keeps no state between calls.
 */
package com.evletor.apps.android.ticketing.helpers

import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery

import java.util.Calendar

import timber.log.Timber

class EventsHelper {

    /**
     * Query for events that the user can request to purchase tickets for.
     */
    fun queryUpcomingTickets(completionHandler: (Boolean, String, List<Event>?) -> Unit) {
        // Only carries text to the completion handler. The callback reassigns it before every
        // handler call.
        var userMessage = ""

        // The cutoff is fixed when this method is called, so only events strictly later than that
        // moment match.
        val todayDate = Calendar.getInstance().time
        val user = User.getUser()
        val userGroup = user?.group
        val eventsQuery = Event.getQuery()
        eventsQuery.orderByAscending("eventDate")
        eventsQuery.whereGreaterThan("eventDate", todayDate)

        // With no group, the handler runs synchronously with success true and a null list, and no
        // query is sent. Callers must therefore handle true paired with null.
        if (userGroup == null) {
            userMessage = "Seems like you haven't been assigned to a Group yet!"
            completionHandler(true, userMessage, null)
        } else {
            // In Parse, equality on an array field matches when the array contains the value, so
            // this keeps events whose releasedGroups includes the user's group.
            eventsQuery.whereEqualTo("releasedGroups", userGroup)
            eventsQuery.findInBackground(object : FindCallback<Event> {
                override fun done(events: List<Event>?, e: ParseException?) {
                    // Returning here makes sure the handler is called exactly once per query.
                    if (e != null) {
                        Timber.e("${this@EventsHelper.javaClass.name}:queryUpcomingTickets: Error! Failed to get events. msg = %s", e.localizedMessage)
                        userMessage = "Oh so empty! try again later for more events!"
                        completionHandler(false, userMessage, null)
                        return
                    }
                    // Only a null list counts as failure. An empty list takes the success branch
                    // with size 0.
                    if (events == null) {
                        Timber.e("${this@EventsHelper.javaClass.name}:queryUpcomingTickets: Error! Events list is null or empty.")
                        userMessage = "Oh so empty! try again later for more events!"
                        completionHandler(false, userMessage, null)
                        return
                    } else {
                        Timber.d("${this@EventsHelper.javaClass.name}:queryUpcomingTickets: Success! events have received from query. Events size = ${events.size}")
                        userMessage = "Found events!"
                        completionHandler(true, userMessage, events)
                    }
                }
            })
        }
    }

    fun queryRequestedTickets(completionHandler: (Boolean, String, List<EventRequest>?) -> Unit) {
        var userMessage = ""
        val today = Calendar.getInstance().time
        val user = User.getUser()
        // The server query has no date limit, because the date lives on the related event. Expired
        // requests are removed locally after the results arrive.
        val requestedTicketsQuery = EventRequest.getQuery()
        requestedTicketsQuery.whereEqualTo("requestingUser", user)
        // Fetches the full requestedEvent object with each request, so its eventDate can be read
        // in the filter below.
        requestedTicketsQuery.include("requestedEvent")
        requestedTicketsQuery.findInBackground(object: FindCallback<EventRequest> {
            override fun done(requests: List<EventRequest>?, e: ParseException?) {
                if (e != null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryRequestedTickets: Error! Failed to get requestedTickets. msg = %s", e.localizedMessage)
                    userMessage = "Error occurred while getting requested tickets. Error = ${e.localizedMessage}!"
                    completionHandler(false, userMessage, null)
                    return
                }
                if (requests == null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryRequestedTickets: Error! requestedTickets list is null or empty.")
                    userMessage = "Oh so empty! You don't have any requested tickets!"
                    completionHandler(false, userMessage, null)
                } else {
                    // Keeps a request only if its event exists and its date is strictly after
                    // today. For example, a request for an event dated yesterday, or one whose
                    // event or date is null, is dropped.
                    val returnValue = requests.filter {
                        it.requestedEvent?.eventDate != null &&
                                it.requestedEvent?.eventDate!!.after(today)
                    }

                    Timber.d("${this@EventsHelper.javaClass.name}:queryRequestedTickets: Success! requestedTickets have received from query. eventsRequested size = ${returnValue.size}")
                    userMessage = "Found eventsRequested!"
                    completionHandler(true, userMessage, returnValue)
                }
            }
        })
    }

    /**
     * With pastEvents true, the query returns events before now, newest first. Otherwise it
     * returns events after now, soonest first. An event timed at exactly now matches neither.
     */
    fun queryGroupEvents(group: InterestGroup, pastEvents: Boolean = false, completionHandler: (Boolean, List<InterestGroupEvent>?) -> Unit) {
        val todayDate = Calendar.getInstance().time
        val eventsQuery = InterestGroupEvent.query
        eventsQuery.whereEqualTo("associatedGroup", group)

        if (pastEvents) {
            eventsQuery.orderByDescending("eventTime")
            eventsQuery.whereLessThan("eventTime", todayDate)
        } else {
            eventsQuery.orderByAscending("eventTime")
            eventsQuery.whereGreaterThan("eventTime", todayDate)
        }
        // Fetches the full associatedGroup object with each event, so its fields are available to
        // callers.
        eventsQuery.include("associatedGroup")
        eventsQuery.findInBackground(object : FindCallback<InterestGroupEvent> {
            override fun done(events: List<InterestGroupEvent>?, e: ParseException?) {
                if (e != null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryGroupEvents: Error! Failed to get groupEvents. msg = %s", e.localizedMessage)
                    completionHandler(false, null)
                    return
                }
                if (events == null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryGroupEvents: Error! groupEvents list is NULL.")
                    completionHandler(false, null)
                } else {
                    Timber.d("${this@EventsHelper.javaClass.name}queryGroupEvents: Success! events have received from query. Events size = ${events.size}")
                    completionHandler(true, events)
                }
            }
        })
    }

    fun queryUserGroupEvents(checkRSVP: Boolean = false, completionHandler: (Boolean, List<InterestGroupEvent>?) -> Unit) {
        // This subquery selects groups whose groupMembers contain the current user. It is never
        // run on its own and only serves as the match condition below.
        val userGroupsQuery: ParseQuery<InterestGroup> = InterestGroup.query
        val user = User.getUser()
        val todayDate = Calendar.getInstance().time
        userGroupsQuery.whereEqualTo("groupMembers", user)

        val userGroupEventsQuery = InterestGroupEvent.query
        // With checkRSVP set, the results narrow further to events whose usersRSVPComing contains
        // the current user.
        if (checkRSVP) {
            userGroupEventsQuery.whereEqualTo("usersRSVPComing", user)
        }
        // Restricts results to events whose associatedGroup is one of the groups from the
        // subquery. Combined with the later-than-now filter, this yields the user's upcoming group
        // events, soonest first.
        userGroupEventsQuery.whereMatchesQuery("associatedGroup", userGroupsQuery)
        userGroupEventsQuery.include("associatedGroup")
        userGroupEventsQuery.orderByAscending("eventTime")
        userGroupEventsQuery.whereGreaterThan("eventTime", todayDate)
        userGroupEventsQuery.findInBackground(object: FindCallback<InterestGroupEvent> {
            override fun done(events: List<InterestGroupEvent>?, e: ParseException?) {
                if (e != null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryUserGroupEvents: Error! Failed to get groupEvents. msg = %s", e.localizedMessage)
                    completionHandler(false, null)
                    return
                }
                if (events == null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryUserGroupEvents: Error! groupEvents list is NULL.")
                    completionHandler(false, null)
                } else {
                    Timber.d("${this@EventsHelper.javaClass.name}queryUserGroupEvents: Success! events have received from query. Events size = ${events.size}")
                    completionHandler(true, events)
                }
            }
        })
    }

    fun queryEventRSVPS(event: InterestGroupEvent, completionHandler: (Boolean, List<User>?) -> Unit) {
        val usersQuery = User.getUserQuery()
        // Looks users up by the objectIds in the event's RSVP list and returns them sorted by
        // fullName. A null RSVP list is replaced by an empty one before querying.
        usersQuery.whereContainedIn("objectId", event.usersRSVPComing?.map { it.objectId } ?: emptyList())
        usersQuery.orderByAscending("fullName")
        usersQuery.findInBackground(object : FindCallback<User> {
            override fun done(users: List<User>?, e: ParseException?) {
                if (e != null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryEventRSVPS: Error! Failed to get event rsvps. msg = %s", e.localizedMessage)
                    completionHandler(false, null)
                    return
                }
                if (users == null) {
                    Timber.e("${this@EventsHelper.javaClass.name}:queryEventRSVPS: Error! event rsvps list is NULL.")
                    completionHandler(false, null)
                } else {
                    Timber.d("${this@EventsHelper.javaClass.name}queryEventRSVPS: Success! event rsvps have been received from query. rsvp size = ${users.size}")
                    completionHandler(true, users)
                }
            }
        })
    }
}
