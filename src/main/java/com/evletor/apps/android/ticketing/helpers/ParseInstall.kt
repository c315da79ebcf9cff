/*
 * Links this device's Parse installation to a signed-in user and sets its push channels to the
 * objectIds of the user's groups. initParseInstallForNotifications stores the user and seeds the
 * id list with user.group when that has a non-empty objectId. It then asks GroupsManager for the
 * groups the user belongs to. The installation is saved only inside that query's callback, which
 * GroupsManager calls on every outcome. Exceptions at each stage are logged, not thrown.
 */
package com.evletor.apps.android.ticketing.helpers

import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.parse.ParseInstallation

import kotlin.jvm.JvmStatic

import timber.log.Timber

object ParseInstall {
    private const val KEY_CHANNELS = "channels"

    @JvmStatic
    fun initParseInstallForNotifications(user: User) {

        try {
            Timber.d("${javaClass.name}:initParseInstallForNotifications:: Setting the current user to the parse installation and saving the installation")
            val currentInstallation = ParseInstallation.getCurrentInstallation()
            // This value is not saved here; the saveInBackground in the observer writes it.
            currentInstallation.put("currentUser", user)

            val interestGroupIds = mutableListOf<String>()
            val interestGroupId = user.group?.objectId ?: ""

            if (interestGroupId.isNotEmpty()) interestGroupIds.add(interestGroupId)
            subscribeForUserInterestGroups(user, interestGroupIds, currentInstallation)
        } catch (e: Exception) {
            Timber.e("${javaClass.name}:initParseInstallForNotifications:: ERROR failed to set the current user to the parse installation. Error = ${e.localizedMessage}")
        }
    }

    /**
     * The observer has its own try because it runs after the outer try in
     * initParseInstallForNotifications has already returned.
     */
    private fun subscribeForUserInterestGroups(user: User,
                                               interestGroupIds: MutableList<String>,
                                               currentInstallation: ParseInstallation) {

        // Runs later, when the group query returns, and replaces the channels list wholesale with
        // interestGroupIds. An empty result or a failed query still saves the currentUser and the
        // user's own group.
        val interestGroupsObserver = { success: Boolean, message: String, interestGroups: MutableList<InterestGroup>? ->
            try {
                // found interest groups to subscribe notifications to
                if (interestGroups != null && interestGroups.isNotEmpty()) {
                    Timber.d("${javaClass.name}:initParseInstallForNotifications:: Found group channels to subscribe to")
                    val interestGroupChannels = interestGroups.map { it.objectId }
                    interestGroupIds.addAll(interestGroupChannels)
                    Timber.d("${javaClass.name}:initParseInstallForNotifications:: subscribing to interestGroupChannels. Size = ${interestGroupChannels.size}")
                }
                // Channels end up as the seeded user.group id first, then member groups in query
                // order.
                currentInstallation.put(KEY_CHANNELS, interestGroupIds)
                currentInstallation.saveInBackground()

                Timber.d("${javaClass.name}:initParseInstallForNotifications:: successfully subscribed to group nots")
            } catch (e: Exception) {
                Timber.e("${javaClass.name}:initParseInstallForNotifications:: ERROR couldn't subscribe to interest group notifications. e = ${e.localizedMessage}")
            }
        }

        val groupManager = GroupsManager()
        // The query filters on User.getUser(), not on the user argument.
        groupManager.queryInterestGroups(true, interestGroupsObserver)

        // This is logged as soon as the query starts; the save itself happens later in the
        // observer.
        Timber.d("${javaClass.name}:initParseInstallForNotifications:: Parse install init finished. Saving silently")
    }
}
