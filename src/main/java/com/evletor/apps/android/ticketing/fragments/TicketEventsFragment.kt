/*
 * Shows two lists on one screen: the user's RSVP ticket requests and their upcoming ticket events,
 * each with its own empty-state layout. The lists are reloaded when the view is created, on every
 * resume and on pull-to-refresh, and each reload starts two separate queries whose results may
 * arrive in any order. Results are applied only while the fragment still has its activity and
 * view. Only the upcoming-events path clears the pull-to-refresh spinner. A user with no group
 * gets a snackbar instead of any query.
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
import com.evletor.apps.android.ticketing.adapters.TicketEventRsvpRecyclerAdapter
import com.evletor.apps.android.ticketing.adapters.TicketsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.helpers.EventsHelper
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

/**
 * File-private and top-level, so every instance of this fragment uses the same helper object.
 */
private var eventsHelper: EventsHelper = EventsHelper()

class TicketEventsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ticket_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        // Turning off nested scrolling stops the list from sending scroll events to a scrolling
        // parent. The same two settings are applied to both lists.
        requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler).isNestedScrollingEnabled = false

        requireView().findViewById<RecyclerView>(R.id.upcoming_ticket_events_recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.upcoming_ticket_events_recycler).isNestedScrollingEnabled = false

        // onResume runs after onViewCreated, so a newly created view is refreshed by both calls.
        refreshData()

        requireView().findViewById<SwipeRefreshLayout>(R.id.ticket_events_refresh).setOnRefreshListener { refreshData() }
    }

    override fun onResume() {
        Timber.d("${javaClass.name}:onResume: onResume called")
        super.onResume()
        refreshData()
    }

    // Starts both queries without waiting for either, and each callback updates only its own list.
    private fun refreshData() {
        Timber.d("${javaClass.name}:refreshData: refreshData called")
        getRSVPTickets()
        getUpcomingTicketEvents()
    }

    private fun getRSVPTickets() {
        val user = User.getUser()
        // The check is false when there is no user or the user has no group, and then no query is
        // sent.
        if (user?.group != null) {
            Timber.d("${javaClass.name}::getRSVPTickets: getEvents called")
            // The result may arrive after the fragment has lost its view or its activity. Those
            // results are dropped, so the activity!! below is only reached while attached.
            eventsHelper.queryRequestedTickets(completionHandler = { success, userMessage, eventRequests ->
                if (activity == null || view == null) return@queryRequestedTickets

                if (success && eventRequests != null) {
                    // Both an empty result and a failed query show the same empty layout;
                    // userMessage is only logged.
                    if (eventRequests.isEmpty()) {
                        Timber.d("${javaClass.name}::getRSVPTickets: eventRequests is empty. Show empty state!")
                        requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.tickets_rsvp_empty).visibility = View.VISIBLE
                    } else {
                        Timber.d("${javaClass.name}::getRSVPTickets: eventRequests is valid. size = ${eventRequests.size}")

                        requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler).visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.tickets_rsvp_empty).visibility = View.GONE

                        // Each refresh sets a new adapter, replacing the one from the previous
                        // load.
                        requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler).adapter = TicketEventRsvpRecyclerAdapter(eventRequests, activity!!)
                    }
                } else {
                    Timber.d("${javaClass.name}::getRSVPTickets: eventRequests query failed. Show user message. message = $userMessage")
                    requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.tickets_rsvp_empty).visibility = View.VISIBLE
                }
            })
        } else {
            // This branch leaves the refresh spinner alone. getUpcomingTicketEvents runs the same
            // group check and clears it.
            showFailedSessionMsg("You have not been assigned to a Group yet!")
        }
    }

    private fun getUpcomingTicketEvents() {
        val user = User.getUser()
        // When no group is set, this check repeats the one in getRSVPTickets, so a single refresh
        // shows the snackbar twice.
        if (user?.group != null) {
            Timber.d("${javaClass.name}::getUpcomingTicketEvents: getEvents called")
            // The spinner is cleared here on success and failure alike, but only after the attach
            // check passes.
            eventsHelper.queryUpcomingTickets(completionHandler = { success, userMessage, upcomingEvents ->
                if (activity == null || view == null) return@queryUpcomingTickets

                requireView().findViewById<SwipeRefreshLayout>(R.id.ticket_events_refresh).isRefreshing = false

                if (success && upcomingEvents != null) {
                    if (upcomingEvents.isEmpty()) {
                        Timber.d("${javaClass.name}::getUpcomingTicketEvents: Upcoming tickets are empty. Show empty state!")
                        requireView().findViewById<RecyclerView>(R.id.upcoming_ticket_events_recycler).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.tickets_upcoming_empty).visibility = View.VISIBLE
                    } else {
                        Timber.d("${javaClass.name}::getUpcomingTicketEvents: Upcoming tickets are valid. Size = ${upcomingEvents.size}!")
                        requireView().findViewById<RecyclerView>(R.id.upcoming_ticket_events_recycler).visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.tickets_upcoming_empty).visibility = View.GONE
                        // Passes the nullable activity, unlike the RSVP adapter, which gets
                        // activity!!.
                        requireView().findViewById<RecyclerView>(R.id.upcoming_ticket_events_recycler).adapter = TicketsRecyclerViewAdapter(upcomingEvents, activity, false)
                    }
                } else {
                    Timber.d("${javaClass.name}::getUpcomingTicketEvents: Upcoming tickets query failed. Show user message. message = $userMessage")
                    requireView().findViewById<RecyclerView>(R.id.upcoming_ticket_events_recycler).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.tickets_upcoming_empty).visibility = View.VISIBLE
                }

            })
        } else {
            // No query runs to stop a pull-to-refresh spinner, so it is stopped here.
            requireView().findViewById<SwipeRefreshLayout>(R.id.ticket_events_refresh).isRefreshing = false
            // Same message as the RSVP path, so it is shown once by each method.
            showFailedSessionMsg("You have not been assigned to a Group yet!")
        }
    }

    // Uses requireView, so calling this without a view throws. The RSVP list is passed only as the
    // view the snackbar attaches to, and this is also used for messages about the upcoming list.
    fun showFailedSessionMsg(message: String) {
        Snackbar.make(requireView().findViewById<RecyclerView>(R.id.ticket_rsvp_recycler), message, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }

}
