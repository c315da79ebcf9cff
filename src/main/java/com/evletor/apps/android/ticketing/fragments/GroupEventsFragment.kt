/*
 * Shows two lists of group events for the user: the ones they have RSVPd to, loaded with
 * queryUserGroupEvents(true), and upcoming ones, loaded with queryUserGroupEvents(false). Both
 * lists reload when the view is created, on every resume and on pull-to-refresh, each time through
 * refreshData, which starts both queries. Because onResume follows onViewCreated, a newly created
 * view runs refreshData twice. Each callback first checks that the fragment still has an activity
 * and a view. It then either shows its recycler with a freshly built adapter, or hides the
 * recycler and shows that section's empty placeholder. Only the upcoming-events callback stops the
 * refresh spinner.
 */
package com.evletor.apps.android.ticketing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.GroupEventRsvpRecyclerAdapter
import com.evletor.apps.android.ticketing.adapters.GroupEventsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.helpers.EventsHelper
import timber.log.Timber

class GroupEventsFragment : Fragment() {

    /* Fields */
    private var eventsHelper = EventsHelper()

    // region Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_group_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Setup RecyclerViews
        requireView().findViewById<RecyclerView>(R.id.group_rsvp_events_recycler).setHasFixedSize(true)
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // and turning off nested scrolling stops this list from taking part in nested scrolling
        // with its parent; the upcoming list gets the same setup.
        requireView().findViewById<RecyclerView>(R.id.group_rsvp_events_recycler).isNestedScrollingEnabled = false

        requireView().findViewById<RecyclerView>(R.id.upcoming_group_events_recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.upcoming_group_events_recycler).isNestedScrollingEnabled = false

        // Initial load
        refreshData()

        // Pull-to-refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.group_events_refresh).setOnRefreshListener {
            // A swipe reruns both queries; the spinner stays on until getUpcomingEvents' callback
            // clears it.
            refreshData()
        }
    }

    override fun onResume() {
        Timber.d("${javaClass.name}:onResume: onResume called")
        super.onResume()
        // Reloading on every resume means returning from another screen shows current data without
        // a manual swipe.
        refreshData()
    }
    // endregion

    // region Data Loading
    private fun refreshData() {
        Timber.d("${javaClass.name}:refreshData: refreshData called")
        // The two queries are started back to back, and each callback updates only its own
        // section, so either one can finish first.
        getRSVPEvents()
        getUpcomingEvents()
    }

    private fun getRSVPEvents() {
        // The callback may run after the user has left the screen, so the activity (needed for the
        // adapter) and the view are both checked before any findViewById, because requireView
        // would throw without a view.
        eventsHelper.queryUserGroupEvents(true) { success, rsvpEvents ->
            val context = activity ?: return@queryUserGroupEvents
            // The view may be gone while the activity stays, e.g. after moving to another screen.
            if (view == null) return@queryUserGroupEvents
            
            // A failed query and a null list are treated like an empty result: the recycler is
            // hidden and the RSVP placeholder is shown.
            if (!success || rsvpEvents == null) {
                Timber.e("${javaClass.name}::getRSVPEvents: RSVP groupEvents query failed.")
                requireView().findViewById<RecyclerView>(R.id.group_rsvp_events_recycler).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.group_rsvp_empty).visibility = View.VISIBLE
                return@queryUserGroupEvents
            }
            
            if (rsvpEvents.isEmpty()) {
                Timber.e("${javaClass.name}::getRSVPEvents: RSVP groupEvents is empty, hide the recycler")
                requireView().findViewById<RecyclerView>(R.id.group_rsvp_events_recycler).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.group_rsvp_empty).visibility = View.VISIBLE
                return@queryUserGroupEvents
            }
            
            Timber.d("${javaClass.name}::getRSVPEvents: RSVPd group events size = ${rsvpEvents.size}.")
            requireView().findViewById<RecyclerView>(R.id.group_rsvp_events_recycler).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.group_rsvp_empty).visibility = View.GONE
            // Each refresh builds a new adapter, replacing the old list rather than merging into
            // it.
            requireView().findViewById<RecyclerView>(R.id.group_rsvp_events_recycler).adapter = 
                GroupEventRsvpRecyclerAdapter(rsvpEvents, context)
        }
    }

    private fun getUpcomingEvents() {
        eventsHelper.queryUserGroupEvents(false) { success, upcomingEvents ->
            val context = activity ?: return@queryUserGroupEvents
            // The view may be gone while the activity stays, e.g. after moving to another screen.
            if (view == null) return@queryUserGroupEvents
            
            // The spinner is cleared before the result is checked, so it also stops when the query
            // fails or comes back empty.
            requireView().findViewById<SwipeRefreshLayout>(R.id.group_events_refresh).isRefreshing = false
            
            if (!success || upcomingEvents == null) {
                Timber.e("${javaClass.name}::getUpcomingEvents: groupEvents query failed.")
                requireView().findViewById<RecyclerView>(R.id.upcoming_group_events_recycler).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.group_events_empty).visibility = View.VISIBLE
                return@queryUserGroupEvents
            }
            
            if (upcomingEvents.isEmpty()) {
                Timber.e("${javaClass.name}::getUpcomingEvents: UPCOMING groupEvents is empty, hide the recycler")
                requireView().findViewById<RecyclerView>(R.id.upcoming_group_events_recycler).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.group_events_empty).visibility = View.VISIBLE
                return@queryUserGroupEvents
            }
            
            Timber.d("${javaClass.name}::queryUserGroupEvents: Upcoming group events size = ${upcomingEvents.size}.")
            requireView().findViewById<RecyclerView>(R.id.upcoming_group_events_recycler).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.group_events_empty).visibility = View.GONE
            // The third argument is false here; the RSVP list uses a different adapter class.
            requireView().findViewById<RecyclerView>(R.id.upcoming_group_events_recycler).adapter = 
                GroupEventsRecyclerViewAdapter(upcomingEvents, context, false)
        }
    }
    // endregion
}
