/*
 * Shows the members of one interest group passed in the launching intent under "group_parcel",
 * loading them through GroupsManager and listing them in a RecyclerView. onCreate sets the title
 * and starts the query, and queryGroupMembers keeps the list behind a progress indicator until the
 * manager's callback arrives. The callback then shows either the list or the empty text. Deletions
 * reported by the adapter through DeleteMemberListener appear as a Snackbar and are removed from
 * the adapter held in membersAdapter.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.GroupMembersAdapter
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_group_members.*
import timber.log.Timber

class GroupMembersActivity : AppCompatActivity() {

    private val groupsManger = GroupsManager()
    /**
     * Stays null until a query returns at least one member. The delete listener reads the adapter
     * through this field, so it is assigned before the adapter is set on the recycler.
     */
    var membersAdapter: GroupMembersAdapter? = null

    /**
     * The adapter reports the outcome of removing a member through this callback; the position
     * argument defaults to 0.
     */
    interface DeleteMemberListener {
        fun onMemberDeleted(group: InterestGroup, member: User, msg: String, position: Int = 0)
        fun onError(msg: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_members)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val extras = intent.extras

        val selectedGroupParcel = extras?.getParcelable<InterestGroup>("group_parcel")

        // Without the extra, the title is left unchanged and no query runs.
        if (selectedGroupParcel != null) {
            title = "Members of ${selectedGroupParcel.groupName}"
            refreshData(selectedGroupParcel)
        }

        group_members_recycler.setHasFixedSize(true)
        group_members_recycler.isNestedScrollingEnabled = false
        // add line decorators.
        group_members_recycler.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun refreshData(group: InterestGroup) {
        queryGroupMembers(group)
    }

    private fun queryGroupMembers(group: InterestGroup) {
        showProgress(true)

        // The callback both ends the progress display and chooses which view to show. A failed
        // query and an empty result both end with the recycler gone and the empty text visible.
        groupsManger.queryMembers(group) { success, members ->
            showProgress(false)

            if (success && members != null) {
                if (members.isEmpty()) {
                    Timber.e("${javaClass.name}::queryGroupMembers: members is empty, hide the recycler")

                    group_members_recycler.visibility = View.GONE
                    txt_group_members_empty.visibility = View.VISIBLE
                } else {
                    Timber.d("${javaClass.name}::queryGroupMembers: group members size = ${members.size}.")

                    group_members_recycler.visibility = View.VISIBLE
                    txt_group_members_empty.visibility = View.GONE

                    membersAdapter = GroupMembersAdapter(members,
                            group,
                            this,
                            object: DeleteMemberListener {
                                override fun onMemberDeleted(group: InterestGroup, member: User, msg: String, position: Int) {
                                    showMessage(msg)
                                    // The member is removed by value, so the position argument is
                                    // not used.
                                    membersAdapter?.removeItem(member)
                                }

                                override fun onError(msg: String) {
                                    showMessage(msg)
                                }

                            }
                    )

                    group_members_recycler.adapter = membersAdapter
                }
            } else {
                Timber.e( "${javaClass.name}::queryGroupMembers: members query failed.")

                group_members_recycler.visibility = View.GONE
                txt_group_members_empty.visibility = View.VISIBLE
            }
        }
    }

    private fun queryEventRSVPS() {

    }

    /**
     * The Snackbar is anchored on the empty-text view. The default callback is a plain
     * Snackbar.Callback, so dismissal triggers nothing unless a caller passes its own.
     */
    private fun showMessage(msg: String, onDismissCallback: Snackbar.Callback = Snackbar.Callback()) {
        Snackbar.make(txt_group_members_empty, msg, Snackbar.LENGTH_SHORT).setAction("Action", null).addCallback(onDismissCallback).show()
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The Up arrow enabled in onCreate arrives with this id and is handled as a back press.
        android.R.id.home -> {
            onBackPressed()
            true
        }

        else -> {
            // If we get here, the user's action was not recognized, so let's let the superclass
            // handle it and define what it will do.
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Cross-fades between container_members and members_progress over the system's short animation
     * time. For show = true, the container becomes GONE and fades to alpha 0, while the progress
     * becomes VISIBLE and fades to 1; show = false reverses both. Visibility is set at once and
     * again when each animation ends. The end listeners use safe calls on the views.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        container_members.visibility = if (show) View.GONE else View.VISIBLE
        container_members.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        container_members?.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        members_progress.visibility = if (show) View.VISIBLE else View.GONE
        members_progress.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        members_progress?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }
}
