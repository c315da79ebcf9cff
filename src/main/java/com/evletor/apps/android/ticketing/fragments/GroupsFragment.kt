/*
 * Shows two lists of interest groups: the user's own groups, loaded with
 * queryInterestGroups(true), and other groups, loaded with queryInterestGroups(false). The loading
 * follows one pattern: view creation, every resume and pull-to-refresh all call refreshData, which
 * starts both queries. Each callback leaves early if the activity or the view is gone. Only the
 * other-groups callback stops the refresh spinner. The other-groups adapter gets a
 * JoinGroupListener: a successful join shows a snackbar and reloads both lists, while an error
 * only shows the message. A successful but empty result still shows the recycler, so the
 * placeholders appear only on failure or a null list.
 */
package com.evletor.apps.android.ticketing.fragments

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
import com.evletor.apps.android.ticketing.adapters.InterestGroupAdapter
import com.evletor.apps.android.ticketing.adapters.OtherInterestGroupAdapter
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class GroupsFragment : Fragment() {

    /* Fields */
    val groupsManager = GroupsManager()

    /* Interfaces */
    interface JoinGroupListener {
        // position defaults to 0, and the implementation below ignores it.
        fun onJoinedGroup(group: InterestGroup, msg: String, position: Int = 0)
        fun onError(msg: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup RecyclerViews
        requireView().findViewById<RecyclerView>(R.id.your_group_recycler).setHasFixedSize(true)
        // Both recyclers keep a fixed size for adapter changes and do not take part in nested
        // scrolling; the other-groups list gets the same setup.
        requireView().findViewById<RecyclerView>(R.id.your_group_recycler).isNestedScrollingEnabled = false

        requireView().findViewById<RecyclerView>(R.id.other_groups_recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.other_groups_recycler).isNestedScrollingEnabled = false

        // Initial load
        refreshData()

        // Pull-to-refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.groups_refresh).setOnRefreshListener {
            // The spinner stays on until getOtherInterestGroups' callback clears it.
            refreshData()
        }
    }

    override fun onResume() {
        Timber.d("${javaClass.name}:onResume: onResume called")
        super.onResume()
        // Reloads on every resume, so membership changes made on other screens show up on return.
        refreshData()
    }

    /**
     * Internal, so other code in the module can force both lists to reload.
     */
    internal fun refreshData() {
        Timber.d("${javaClass.name}:refreshData: refreshData called")
        getUserInterestGroups()
        getOtherInterestGroups()
    }

    private fun getUserInterestGroups() {
        // The callback's middle argument is not used here; only the success flag and the list
        // matter.
        groupsManager.queryInterestGroups(true) { success, _, interestGroups ->
            val context = activity ?: return@queryInterestGroups
            // The view may be gone while the activity stays, e.g. after moving to another screen.
            if (view == null) return@queryInterestGroups
            
            // A failed query and a null list are handled the same way: the user's recycler is
            // hidden and the groups placeholder is shown.
            if (!success || interestGroups == null) {
                Timber.e("${javaClass.name}::getUserInterestGroups: User interestGroups query failed.")
                requireView().findViewById<RecyclerView>(R.id.your_group_recycler).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.groups_empty).visibility = View.VISIBLE
                return@queryInterestGroups
            }
            
            // There is no empty-list check, so zero groups gives a visible but empty recycler
            // instead of the placeholder.
            Timber.d("${javaClass.name}::getUserInterestGroups: User interestGroups size = ${interestGroups.size}.")
            requireView().findViewById<RecyclerView>(R.id.your_group_recycler).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.groups_empty).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.your_group_recycler).adapter = 
                InterestGroupAdapter(interestGroups, context)
        }
    }

    private fun getOtherInterestGroups() {
        groupsManager.queryInterestGroups(false) { success, _, interestGroups ->
            val context = activity ?: return@queryInterestGroups
            // The view may be gone while the activity stays, e.g. after moving to another screen.
            if (view == null) return@queryInterestGroups
            
            // The spinner is cleared before the result is checked, so it also stops on failure.
            requireView().findViewById<SwipeRefreshLayout>(R.id.groups_refresh).isRefreshing = false
            
            if (!success || interestGroups == null) {
                Timber.e("${javaClass.name}::getOtherInterestGroups: Other interestGroups query failed.")
                requireView().findViewById<RecyclerView>(R.id.other_groups_recycler).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txt_other_groups_empty).visibility = View.VISIBLE
                return@queryInterestGroups
            }
            
            Timber.d("${javaClass.name}::getOtherInterestGroups: Other interestGroups size = ${interestGroups.size}.")
            requireView().findViewById<RecyclerView>(R.id.other_groups_recycler).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_other_groups_empty).visibility = View.GONE
            // Each refresh builds a new adapter and passes it a listener that reports join results
            // back to this fragment.
            requireView().findViewById<RecyclerView>(R.id.other_groups_recycler).adapter = 
                OtherInterestGroupAdapter(interestGroups, context, object : JoinGroupListener {
                    // After the message, both lists reload so the joined group's membership shows
                    // in both sections.
                    override fun onJoinedGroup(group: InterestGroup, msg: String, position: Int) {
                        showMessage(msg)
                        refreshData()
                    }

                    // No reload on error, so both lists keep what they showed before the failed
                    // join.
                    override fun onError(msg: String) {
                        showMessage(msg)
                    }
                })
        }
    }

    internal fun showMessage(msg: String) {
        // The snackbar is anchored to the refresh layout; the action is given a null listener, and
        // Material's Snackbar does not show an action button without a listener.
        Snackbar.make(requireView().findViewById(R.id.groups_refresh), msg, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }
}
