/*
 * Callbacks for post actions: an error message, or a deleted post with its group, message and
 * position (default 0).
 */
package com.evletor.apps.android.ticketing.helpers

import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupPost

interface PostInteractionListener {
    fun onError(msg: String)
    fun onPostDeleted(group: InterestGroup, post: InterestGroupPost, msg: String, position: Int = 0)
}
