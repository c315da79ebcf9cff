/*
 * Maps the Parse "InterestGroupPost" class through ParseDelegate, keying each property by its
 * name, with a typed query and key constants for filtering by group or author.
 */
package com.evletor.apps.android.ticketing.models.parsemodels

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("InterestGroupPost")
class InterestGroupPost : ParseObject() {

    var postText: String? by ParseDelegate()
    var associatedGroup: InterestGroup? by ParseDelegate()
    var postedBy: User? by ParseDelegate()
    var likedByUsers: List<User>? by ParseDelegate()

    companion object {
        val query: ParseQuery<InterestGroupPost> get() {
            return ParseQuery.getQuery(InterestGroupPost::class.java)
        }

        // Both keys equal property names and must stay in step with them.
        const val PARSE_KEY_GROUP = "associatedGroup"
        const val PARSE_KEY_POSTED_BY = "postedBy"
    }
}
