/*
 * Shows upcoming events of one event status in a vertical list, loaded from Parse each time the
 * fragment resumes. newInstance stores the status in the arguments, onCreate reads it back,
 * onViewCreated gives the recycler its layout manager, and onResume starts queryEvents. While the
 * query runs, showProgress swaps the list for a progress bar. The callback checks that the
 * fragment is still attached and its view still exists before touching any view, then installs a
 * new adapter or clears it.
 */
package com.evletor.apps.android.ticketing.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.AdminEventsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.fragments.dummy.DummyContent
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.parse.FindCallback
import com.parse.ParseException

import java.util.ArrayList
import java.util.Calendar

import timber.log.Timber

/**
 * A fragment showing a list of upcoming events with a given event status.
 */
class AdminEventsFragment : Fragment() {

    /**
     * Stays 0 when the fragment has no arguments; otherwise onCreate sets it before onResume runs
     * the first query.
     */
    private var eventStatus = 0
    private var mListener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            eventStatus = it.getInt(ARG_EVENT_STATUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_admin_events_list, container, false)


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler =
            requireView().findViewById<RecyclerView>(R.id.admin_events_recycler)
        // Only the layout manager is set here; the adapter is set later by the query callback.
        recycler.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
    }

    private fun setupRecycler(view: View) {
        val context = view.context
    }


    /**
     * Matches events whose eventDate is strictly after the current moment (Calendar.getInstance()
     * holds the present time, not midnight) and whose eventStatus equals the argument, sorted
     * earliest first.
     */
    private fun queryEvents(eventStatus: Int) {
        Timber.d("AdminEventsFragment:queryTickets: queryTickets called. Performing query")
        showProgress(true)
        val calendar = Calendar.getInstance()
        val currentDay = calendar.time
        val query = Event.getQuery()
        query.orderByAscending("eventDate")
        query.whereGreaterThan("eventDate", currentDay)
        query.whereEqualTo("eventStatus", eventStatus)
        // findInBackground runs the query off the calling thread and reports through done with
        // either a list or an exception.
        query.findInBackground(object : FindCallback<Event> {
            override fun done(eventsList: MutableList<Event>?, e: ParseException?) {
                Timber.d("AdminEventsFragment:queryTickets:findInBackground: query completed. Checking data")
                // The user may have left the screen before done runs. Without these checks,
                // showProgress would throw from requireView once the view is gone.
                if (activity != null && isAdded) {
                    if (view != null && view?.findViewById<RecyclerView>(R.id.admin_events_recycler) != null) {
                        // Called before the error and empty checks so the spinner stops on every
                        // outcome, including failures.
                        showProgress(false)

                        if (e != null) {
                            Timber.e(
                                "AdminEventsFragment:queryTickets: Error! Failed to get events. msg = %s",
                                e.localizedMessage
                            )
                            // On error the adapter from any earlier load stays in place.
                            return
                        }
                        // A null or empty result empties the list, so no adapter from an earlier
                        // load stays in place.
                        if (eventsList == null || eventsList.isEmpty()) {
                            Timber.e("AdminEventsFragment:queryTickets: Error! Events list is null or empty.")
                            view!!.findViewById<RecyclerView>(R.id.admin_events_recycler).adapter = null
                            return
                        }

                        Timber.d("AdminEventsFragment:queryTickets:findInBackground: query success. Loading adapter")
                        val recyclerView =
                            view!!.findViewById<RecyclerView>(R.id.admin_events_recycler)


                        // A new adapter is built on every successful load and replaces the
                        // previous one.
                        recyclerView.adapter = AdminEventsRecyclerViewAdapter(eventsList as ArrayList<Event>)


                    } else {
                        Timber.e("AdminEventsFragment:queryTickets:findInBackground: ERROR view  or admin_events_recycler is null")
                    }
                } else {
                    Timber.e(
                        "AdminEventsFragment:queryTickets:findInBackground: ERROR activity is null or isAdded is false. isAdded = %b",
                        isAdded
                    )
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen reloads the list.
        queryEvents(eventStatus)
    }

    /**
     * Shows progress bar when data is loading
     */
    private fun showProgress(show: Boolean) {
        // retrieve the shortAnimTime
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        var recyclerView =
            requireView().findViewById<RecyclerView>(R.id.admin_events_recycler)
        // When show is true, the list is set GONE at once while its alpha animates to 0, and the
        // progress bar is set VISIBLE while its alpha animates to 1; false does the reverse. Both
        // fades last the platform's short animation time in milliseconds.
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.admin_events_recycler)
            .animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 0 else 1).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                // view can be null if the fade ends after the view is destroyed, so safe calls are
                // used here instead of requireView.
                override fun onAnimationEnd(animation: Animator) {
                    view?.findViewById<RecyclerView>(R.id.admin_events_recycler)?.visibility = if (show) View.GONE else View.VISIBLE
                }
            })
        val progressIcon =
            requireView().findViewById<ProgressBar>(R.id.admin_event_progress)
        progressIcon.visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.admin_event_progress)
            .animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view?.findViewById<ProgressBar>(R.id.admin_event_progress)?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }


    /**
     * Callback for interactions with items in this list.
     */
    interface OnListFragmentInteractionListener {
        /**
         * The item is nullable, so implementers must handle a call with no item.
         */
        fun onListFragmentInteraction(item: DummyContent.DummyItem?)
    }

    companion object {

        /**
         * Key under which newInstance writes the status and onCreate reads it.
         */
        private var ARG_EVENT_STATUS = "event-status"

        /**
         * Puts the status in the arguments bundle that onCreate reads; e.g. newInstance(2) makes
         * every query filter on eventStatus equal to 2.
         */
        fun newInstance(eventStatus: Int): AdminEventsFragment {
            val fragment = AdminEventsFragment()
            val args = Bundle()
            args.putInt(ARG_EVENT_STATUS, eventStatus)
            fragment.arguments = args
            return fragment
        }
    }
}
