/*
 * Lists interest groups fetched through GroupsManager and lets the user join them or skip ahead to
 * HomeActivity. onCreate sets up the toolbar and recycler, then queryGroups runs the query. Its
 * callback builds an OtherInterestGroupAdapter whose listener shows a Snackbar and drops each
 * joined group from the list. The skip button stores a shared-preference flag before leaving.
 */
package com.evletor.apps.android.ticketing.activities

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.OtherInterestGroupAdapter
import com.evletor.apps.android.ticketing.fragments.GroupsFragment
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.GenericSharedPreferences
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class JoinGroupsActivity : AppCompatActivity() {

    /**
     * Null until queryGroups gets a successful result, so the join listener reaches it through a
     * safe call.
     */
    var groupsAdapter: OtherInterestGroupAdapter? = null
    val groupsManager:GroupsManager = GroupsManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_groups)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val otherRecycler: RecyclerView = findViewById(R.id.other_groups_recycler)
        // No adapter is attached here; the list stays empty until the query callback sets one.
        otherRecycler.setHasFixedSize(true)

        queryGroups()

        findViewById<Button>(R.id.btn_skip)
                .setOnClickListener {
                    // Records the discover-groups flag, opens HomeActivity and finishes this
                    // activity so Back does not return here.
                    GenericSharedPreferences.setPrefShownDiscoverGroups(applicationContext, true)
                    FormatUtils.launchActivity(this@JoinGroupsActivity, HomeActivity::class.java, null)
                    finish()
                }
    }

    private fun queryGroups(){

        // Query the other InterestGroups
        groupsManager.queryInterestGroups(false,
                { result, errMsg, interestGroups ->
                    if (result && interestGroups != null) {
                        Timber.d("${javaClass.name}::getOtherInterestGroups: Other interestGroups size = ${interestGroups.size}.")
                        // On success an adapter is built from the returned groups; on failure
                        // nothing is attached and only an error is logged.
                        groupsAdapter = OtherInterestGroupAdapter(interestGroups,
                                this, object : GroupsFragment.JoinGroupListener {
                            override fun onJoinedGroup(group: InterestGroup, msg: String, position: Int) {
                                showMessage(msg)
                                groupsAdapter?.removeItem(group)
                            }
                            override fun onError(msg: String) {
                                showMessage(msg)
                            }
                        })
                        // The recycler is looked up again because the local from onCreate is out
                        // of scope in this callback.
                        val others:RecyclerView = findViewById(R.id.other_groups_recycler)
                        others.adapter = groupsAdapter
                    } else {
                        Timber.e("${javaClass.name}::getOtherInterestGroups: Other interestGroups query failed.")
                    }
                }
        )
    }

    /**
     * Anchored to the toolbar; setAction with a null listener leaves no action button visible.
     */
    internal fun showMessage(msg:String) {
        Snackbar.make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
    }
}
