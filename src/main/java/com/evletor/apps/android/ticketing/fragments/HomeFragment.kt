package com.evletor.apps.android.ticketing.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.GroupEventsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.adapters.PostsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.adapters.TicketsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.helpers.EventsHelper
import com.evletor.apps.android.ticketing.helpers.PostInteractionListener
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupPost
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.snackbar.Snackbar
import com.parse.FindCallback
import com.parse.ParseException
import timber.log.Timber

class HomeFragment : Fragment() {
    // a reference to the fragment listener
    private var mListener: OnFragmentInteractionListener? = null

    private var mParam1: String? = null
    private var mParam2: String? = null
    private var rootView: View? = null

    private val eventsHelper: EventsHelper = EventsHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The posts list is set up once per view creation. Its adapter is swapped on each
        // successful load.
        val postsRecycler = requireView().findViewById<RecyclerView>(R.id.newsfeed_recycler)
        postsRecycler.setHasFixedSize(true)
        // With nested scrolling off, the list does not take nested scroll events for itself.
        postsRecycler.isNestedScrollingEnabled = false

        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_refresh)
        swipeRefresh.setOnRefreshListener { refreshData() }
        // The first load runs as soon as the view exists. A pull-to-refresh repeats the same full
        // reload through refreshData().
        refreshData()


    }

    private fun refreshData() {
        Timber.d("${javaClass.name}:refreshData: refreshData called")
        getEvents()
        getRecentPosts()
    }

    private fun getEvents() {
        // The requested-tickets query runs only when the current user has a group. Otherwise the
        // user just sees a message and the ticket section is left as it was.
        User.getUser()?.group?.let {
            // get requested tickets from Parse
            Timber.d("${javaClass.name}::getEvents: getEvents called")

            eventsHelper.queryRequestedTickets { success, msg, result ->
                if (activity == null || view == null) {
                    return@queryRequestedTickets
                }

                if (success && result != null) {

                    // if the returned list is empty, show the empty state
                    if (result.isEmpty()) {
                        // An empty result and a failed query lead to the same empty-state view.
                        Timber.d("${javaClass.name}::getEvents: Requested ticketRequests are empty. failed. Show empty state")

                        requireView().findViewById<RecyclerView>(R.id.home_tickets_recycler).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.home_tickets_empty).visibility = View.VISIBLE

                        return@queryRequestedTickets
                    }

                    // create a new list with just the TicketRequestEvents
                    val ticketedEventsList = ArrayList<Event>()

                    // get events the user requested tickets to and add them to the list
                    for (request in result) {
                        // Entries with no requestedEvent are skipped, so the adapter list can be
                        // shorter than result. The logged size below is the raw result count.
                        request.requestedEvent?.let {
                            ticketedEventsList.add(it)
                        }
                    }

                    Timber.d("${javaClass.name}::getEvents: Upcoming ticketRequests are valid. size = ${result.size}")
                    requireView().findViewById<RelativeLayout>(R.id.home_tickets_empty).visibility = View.GONE
                    // The empty view is hidden before the list is shown, so only one of the two is
                    // visible at a time.
                    requireView().findViewById<RecyclerView>(R.id.home_tickets_recycler).apply {
                        visibility = View.VISIBLE
                        adapter = TicketsRecyclerViewAdapter(ticketedEventsList, activity!!, true)
                    }
                } else {
                    // if we failed to query the tickets, show the empty state
                    Timber.d("${javaClass.name}::getEvents: Requested ticketRequests query failed. Show user message. message = $msg")

                    requireView().findViewById<RecyclerView>(R.id.home_tickets_recycler).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.home_tickets_empty).visibility = View.VISIBLE
                }
            }
        } ?: showMessage("You have not been assigned to a Group yet!")

        // This query runs whether or not the user has a group: all upcoming events of the user's
        // groups, with no RSVP filter.
        eventsHelper.queryUserGroupEvents(checkRSVP = false) { success: Boolean, result: List<InterestGroupEvent>? ->
            if (activity == null || view == null) {
                return@queryUserGroupEvents
            }

            if (success && result != null) {
                // if the returned list is empty, show the empty state
                if (result.isEmpty()) {
                    Timber.d("${javaClass.name}::getEvents: groupEvents are empty. Show empty state")
                    requireView().findViewById<RecyclerView>(R.id.home_group_events_recycler).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.home_events_empty).visibility = View.VISIBLE

                    return@queryUserGroupEvents
                }

                Timber.d("${javaClass.name}::getEvents: groupEvents are valid. size = ${result.size}")
                requireView().findViewById<RecyclerView>(R.id.home_group_events_recycler).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.home_events_empty).visibility = View.GONE
                // A new adapter replaces the old one on every refresh rather than updating it in
                // place.
                requireView().findViewById<RecyclerView>(R.id.home_group_events_recycler).apply {
                    adapter = GroupEventsRecyclerViewAdapter(result, activity!!, true)
                }
            } else {
                // if we failed to query the group events, show the empty state
                Timber.d("${javaClass.name}::getEvents: groupEvents query failed.")

                requireView().findViewById<RecyclerView>(R.id.home_group_events_recycler).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.home_events_empty).visibility = View.VISIBLE
            }
        }
    }

    /** Grab the latest information (Posts) from the server, rebuild the recycler view,
     * and show it to the user.
     */
    fun getRecentPosts() {
        val user = User.getUser()
        // Selects every group whose groupMembers contains the current user.
        val mainInnerGroupQuery = InterestGroup.query.whereEqualTo("groupMembers", user)
        // Keeps posts whose associatedGroup is one of those groups. Posts from all of the user's
        // groups end up in one list.
        val innerPostsQuery = InterestGroupPost.query.whereMatchesQuery("associatedGroup", mainInnerGroupQuery)
        // Newest posts come first.
        innerPostsQuery.orderByDescending("createdAt")
        // include() fetches the linked group and poster objects in the same request. The adapter
        // can then read them without fetching each one.
        innerPostsQuery.include("associatedGroup")
        innerPostsQuery.include("postedBy")
        innerPostsQuery.findInBackground(object : FindCallback<InterestGroupPost> {
            override fun done(posts: List<InterestGroupPost>?, e: ParseException?) {
                // the user has exited the fragment already
                val activity = activity ?: return
                // The view may be gone while the activity stays, e.g. after moving to another screen.
                if (view == null) return

                (requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe_refresh)).isRefreshing = false

                // first, check for errors
                if (e != null) {
                    Timber.e("${this@HomeFragment.javaClass.name}:getRecentPosts: Error! Failed to get posts. msg = %s", e.localizedMessage)

                    // A query error and an empty result both show the same empty-posts text.
                    requireView().findViewById<RecyclerView>(R.id.newsfeed_recycler).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.txt_empty_posts).visibility = View.VISIBLE
                    return
                }

                // next, check if the returned result is valid
                if (posts == null || posts.isEmpty()) {
                    Timber.e("${this@HomeFragment.javaClass.name}:getRecentPosts: Error! posts list is null or empty.")

                    requireView().findViewById<RecyclerView>(R.id.newsfeed_recycler).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.txt_empty_posts).visibility = View.VISIBLE

                    return
                }

                // If we get here, successfully return from the server. now pass our query result to the adapter to display the User's posts
                Timber.d("${this@HomeFragment.javaClass.name}:getRecentPosts: Success! posts have been received from query. posts size = ${posts.size}")

                // show the posts and hide the empty posts (TextView)
                requireView().findViewById<RecyclerView>(R.id.newsfeed_recycler).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txt_empty_posts).visibility = View.GONE

                // give the adapter the posts and other necessary data
                val adapter = PostsRecyclerViewAdapter(posts, activity, object : PostInteractionListener {
                    override fun onPostDeleted(group: InterestGroup, post: InterestGroupPost, msg: String, position: Int) {
                        /*
                        The post has been deleted,
                        so reload the posts and show the message
                         */
                        getRecentPosts()
                        showMessage(msg)
                    }

                    override fun onError(msg: String) {
                        showMessage(msg)
                    }
                })
                // A new adapter is created per load. Its listener closes over this fragment for
                // reloads and messages.
                requireView().findViewById<RecyclerView>(R.id.newsfeed_recycler).adapter = adapter
            }
        })
    }

    fun showMessage(message: String) {
        val coordinatorLayout = rootView

        // Shows nothing if the fragment is detached or its view has not been inflated yet.
        if (activity != null && coordinatorLayout != null) {
            // The Snackbar is anchored to the android.R.id.content view looked up inside rootView.
            Snackbar.make(coordinatorLayout.findViewById(android.R.id.content), message,
                    Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        // the fragment initialization parameters
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment.
         */
        fun newInstance(param1: String, param2: String): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            // The arguments bundle is kept by the framework when the fragment is recreated, unlike
            // constructor parameters.
            fragment.arguments = args
            return fragment
        }
    }
}
