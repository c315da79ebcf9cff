/*
 * Maps the Parse "InterestGroup" class onto Kotlin properties, each read and written through
 * ParseDelegate under a key equal to its property name, and the companion builds typed queries.
 */
package com.evletor.apps.android.ticketing.models.parsemodels

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseRelation

@ParseClassName("InterestGroup")
class InterestGroup : ParseObject() {

    var groupName: String? by ParseDelegate()
    var groupModerator: User? by ParseDelegate()
    var groupDescription: String? by ParseDelegate()
    var groupMemberCount: Int? by ParseDelegate()
    var groupHero: ParseFile? by ParseDelegate()

    val groupEvents: ParseRelation<InterestGroupEvent>? by ParseDelegate()
    val groupMembers: ParseRelation<User>? by ParseDelegate()

    companion object {
        val query: ParseQuery<InterestGroup> get() {
            return ParseQuery.getQuery(InterestGroup::class.java)
        }

        // Must equal the groupMembers property name, because ParseDelegate stores that property
        // under its name.
        const val PARSE_KEY_MEMBERS = "groupMembers"
    }
}
