/*
 * Shows the events list by hosting an EventsFragment in this screen's container and passing the
 * launching intent's extras to it as its arguments. The action bar's home button carries a person
 * icon and, instead of going back, opens ProfileActivity through FormatUtils with a user_launched
 * flag set. The events menu is inflated into the options menu.
 */
package com.evletor.apps.android.ticketing.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.evletor.apps.android.ticketing.R;
import com.evletor.apps.android.ticketing.fragments.EventsFragment;
import com.evletor.apps.android.ticketing.helpers.FormatUtils;

import timber.log.Timber;

public class AllEventsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_all_events);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_person_black_24dp);
    setTitle(getString(R.string.activity_all_events_title));

    if (findViewById(R.id.events_fragment_container) != null) {
      // On recreation the fragment manager restores the fragment already added, so adding another
      // one here would stack a duplicate in the container.
      if (savedInstanceState != null) {
        return;
      }
      EventsFragment eventFragment = new EventsFragment();
      eventFragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager()
              .beginTransaction()
              .add(R.id.events_fragment_container, eventFragment)
              .commit();
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_events, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle item selection
    Timber.d("Option Item was selected");
    switch (item.getItemId()) {
      case android.R.id.home:
        Timber.d("Option Home.. Proceed to the main activity");
        Bundle bundle = new Bundle();
        // The same user_launched flag is set when EventDetailActivity sends a user to
        // ProfileActivity to add payment details.
        bundle.putBoolean("user_launched", true);
        FormatUtils.launchActivity(this, ProfileActivity.class, bundle);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

}
