package com.evletor.apps.android.ticketing.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.fragments.AdminEventsFragment
import com.google.android.material.tabs.TabLayout
import timber.log.Timber

/**
 * Admin screen with three tabs of events, one tab per EVENT_STATUS_* value. Each tab holds an
 * AdminEventsFragment.
 */
class AdminEventsActivity : AppCompatActivity() {

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_events)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)


        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter
        // Opens on tab 1 (Released), not the first tab. This has to come after the adapter is set,
        // because before that the pager has no pages.
        findViewById<ViewPager>(R.id.container).setCurrentItem(EVENT_STATUS_RELEASED, true)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.container))


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_admin_events, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getPageTitle(position: Int): CharSequence? {
            Timber.d("AdminEventsActivity:SectionsPagerAdapter:getPageTitle:: getPageTitle called. position = %d ", position)
            // Tab positions are the EVENT_STATUS_* values, so these cases must follow the same
            // order as getItem and getCount.
            when (position) {
                EVENT_STATUS_OPEN -> return "Non-Reserved"
                EVENT_STATUS_RELEASED -> return "Released"
                EVENT_STATUS_RESERVED -> return "Reserved"
            }
            // Only reached for a position outside 0..2. With getCount fixed at 3 that never
            // happens.
            return ""
        }


        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            Timber.d("AdminEventsActivity:SectionsPagerAdapter:getItem:: getItem called. position = %d ", position)
            // The page position is passed as the status value, so tab order must stay in step with
            // the EVENT_STATUS_* constants.
            return AdminEventsFragment.newInstance(position)
        }

        /**
         * Must equal the number of EVENT_STATUS_* constants, or some tabs get an empty title.
         */
        override fun getCount(): Int {
            // Show 3 total pages.
            return 3
        }
    }


    /**
     * These values also serve as tab positions, so they must stay 0..2 with no gaps.
     */
    companion object {
        const val EVENT_STATUS_OPEN = 0
        const val EVENT_STATUS_RELEASED = 1
        const val EVENT_STATUS_RESERVED = 2
    }
}
