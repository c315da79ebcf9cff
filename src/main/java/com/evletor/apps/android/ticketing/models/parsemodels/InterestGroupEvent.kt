/*
 * Maps the Parse "InterestGroupEvent" class onto properties stored by ParseDelegate under their
 * own names, and the companion supplies a typed query and key constants for query filters.
 */
package com.evletor.apps.android.ticketing.models.parsemodels

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("InterestGroupEvent")
class InterestGroupEvent : ParseObject() {

    var eventName: String? by ParseDelegate()
    var eventTime: Date? by ParseDelegate()
    var eventDetails: String? by ParseDelegate()
    var usersRSVPComing: List<User>? by ParseDelegate()
    var eventLocationString: String? by ParseDelegate()
    var eventLocationGooglePlacesID: String? by ParseDelegate()
    var eventHeaderImage: ParseFile? by ParseDelegate()

    /**
     * Links the event back to its group, and PARSE_KEY_GROUP names this field for queries.
     */
    var associatedGroup: InterestGroup? by ParseDelegate()

    companion object {
        val query: ParseQuery<InterestGroupEvent> get() {
            return ParseQuery.getQuery(InterestGroupEvent::class.java)
        }

        // Each constant repeats a property name, so renaming a property without updating its
        // constant breaks the queries that use it.
        const val PARSE_KEY_GROUP = "associatedGroup"
        const val PARSE_KEY_EVENT_TIME = "eventTime"
        const val PARSE_KEY_RSVPS = "usersRSVPComing"
    }
}
