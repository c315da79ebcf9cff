package com.evletor.apps.android.ticketing.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.fragments.GroupEventsFragment
import com.evletor.apps.android.ticketing.fragments.GroupsFragment
import com.evletor.apps.android.ticketing.fragments.HomeFragment
import com.evletor.apps.android.ticketing.fragments.TicketEventsFragment
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Hosts four fragments in R.id.container, switched from the bottom navigation. Fragments are
 * hidden and shown rather than replaced, so each keeps its state while the activity lives.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Each constant's name is also the tag its fragment is added under and looked up by.
     */
    enum class ActivityFragment {
        HOME,
        EVENTS,
        TICKETS,
        GROUPS
    }

    private val fragmentManager: FragmentManager = supportFragmentManager

    /**
     * Starts at HOME to match the fragment onCreate adds.
     */
    private var currentFragment = ActivityFragment.HOME

    // the fragments.
    private val homeFragment = HomeFragment()
    /**
     * One instance of each per activity. Each is added at most once and then only shown or hidden.
     * After a recreation, the instances restored under the tags are shown in their place.
     */
    private val groupEventsFragment = GroupEventsFragment()
    private val ticketEventsFragment = TicketEventsFragment()
    private val interestGroupFragment = GroupsFragment()

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                title = getString(R.string.title_home)
                setCurrentFragment(ActivityFragment.HOME)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_events -> {
                title = getString(R.string.title_events)
                setCurrentFragment(ActivityFragment.EVENTS)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_tickets -> {
                title = getString(R.string.title_tickets)
                setCurrentFragment(ActivityFragment.TICKETS)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_groups -> {
                title = getString(R.string.title_groups)
                setCurrentFragment(ActivityFragment.GROUPS)
                return@OnNavigationItemSelectedListener true
            }
        }
        // Returning false for an unknown id leaves the current tab selected.
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val toolbar = findViewById<Toolbar>(R.id.home_toolbar)
        setSupportActionBar(toolbar)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // HOME is added directly because currentFragment already equals HOME, so
        // setCurrentFragment(HOME) would return without adding anything. A recreated activity gets
        // its fragments back from the fragment manager, and the one not hidden is the current tab.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, homeFragment, currentFragment.name)
                    .commit()
        } else {
            currentFragment = ActivityFragment.values().first { fragmentManager.findFragmentByTag(it.name)?.isHidden == false }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        return when (item.itemId) {
            R.id.action_settings -> {
                launchProfileActivity()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun launchProfileActivity() {
        val bundle = Bundle()
        // The launched activity receives user_launched = true in its bundle.
        bundle.putBoolean("user_launched", true)

        FormatUtils.launchActivity(this, ProfileActivity::class.java, bundle)
    }

    private fun setCurrentFragment(activeFragment: ActivityFragment) {

        // Reselecting the visible tab runs no transactions.
        if (currentFragment == activeFragment) {
            // then nothing to do the user tried to select the fragment that is visible.
            return
        } else {

            // The outgoing fragment is found by its enum tag. If it was never added, nothing is
            // hidden.
            val hideFragment = fragmentManager.findFragmentByTag(currentFragment.name)
            hideFragment?.let {
                fragmentManager
                        .beginTransaction()
                        .hide(hideFragment)
                        .commit()
            }

            // This must be updated before the `when`, because the lookups below use
            // currentFragment.name as the tag of the incoming fragment.
            currentFragment = activeFragment

            when(activeFragment) {
                // If the tag is found, the fragment was added earlier (or restored with the
                // activity) and that instance only needs showing. Otherwise it is added once under
                // its tag.
                ActivityFragment.HOME -> {
                    // first check if we have the fragment and if not add it
                    fragmentManager.findFragmentByTag(currentFragment.name)?.also {
                        // the fragment is already added.
                        fragmentManager
                                .beginTransaction()
                                .show(it)
                                .commit()

                    } ?: kotlin.run {
                        // the fragment is not added yet.
                        fragmentManager.beginTransaction()
                                .add(R.id.container, homeFragment, currentFragment.name)
                                .commit()
                    }
                }

                ActivityFragment.EVENTS -> {
                    // first check if we have the fragment and if not add it
                    fragmentManager.findFragmentByTag(currentFragment.name)?.also {
                        // the fragment is already added.
                        fragmentManager
                                .beginTransaction()
                                .show(it)
                                .commit()

                    } ?: kotlin.run {
                        // the fragment is not added yet.
                        fragmentManager.beginTransaction()
                                .add(R.id.container, groupEventsFragment, currentFragment.name)
                                .commit()
                    }
                }

                ActivityFragment.TICKETS -> {
                    // first check if we have the fragment and if not add it
                    fragmentManager.findFragmentByTag(currentFragment.name)?.also {
                        // the fragment is already added.
                        fragmentManager
                                .beginTransaction()
                                .show(it)
                                .commit()

                    } ?: kotlin.run {
                        // the fragment is not added yet.
                        fragmentManager.beginTransaction()
                                .add(R.id.container, ticketEventsFragment, currentFragment.name)
                                .commit()
                    }
                }

                ActivityFragment.GROUPS -> {
                    // first check if we have the fragment and if not add it
                    fragmentManager.findFragmentByTag(currentFragment.name)?.also {
                        // the fragment is already added.
                        fragmentManager
                                .beginTransaction()
                                .show(it)
                                .commit()

                    } ?: kotlin.run {
                        // the fragment is not added yet.
                        fragmentManager.beginTransaction()
                                .add(R.id.container, interestGroupFragment, currentFragment.name)
                                .commit()
                    }

                }
            }

            // Rebuilds the options menu for the newly shown fragment.
            invalidateOptionsMenu()
        }
    }
}
