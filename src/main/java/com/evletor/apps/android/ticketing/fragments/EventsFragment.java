package com.evletor.apps.android.ticketing.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evletor.apps.android.ticketing.R;
import com.evletor.apps.android.ticketing.adapters.TicketsRecyclerViewAdapter;
import com.evletor.apps.android.ticketing.models.parsemodels.EndUserGroup;
import com.evletor.apps.android.ticketing.models.parsemodels.Event;
import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

/**
 * Lists upcoming events released to the signed-in user's group. It shows the empty-state layout
 * when there is no group, the query fails, or nothing matches.
 */
public class EventsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private View mProgressView;
    private View emptyStateLayout;
    View rootView;

    /**
     * Creates a new {@link EventsFragment} with an empty arguments bundle.
     * @return the new 'fragment'
     */
    public static EventsFragment newInstance(int type) {
        EventsFragment f = new EventsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_event_list, container, false);

        //Get view references
        mProgressView = rootView.findViewById(R.id.event_progress);
        mRecyclerView = rootView.findViewById(R.id.events_recycler);
        emptyStateLayout = rootView.findViewById(R.id.empty_state_container);

        //Setup the recyclerView and do your queries
        setupRecyclerView(rootView.getContext());
        // The query runs only after the view references are set, because queryEvents and its
        // callback use the recycler, progress and empty-state views.
        queryEvents();

        return rootView;
    }

    private void setupRecyclerView(Context context){

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * The two views are always toggled opposite each other, so exactly one of the list or the
     * empty state is visible.
     */
    private void showEmptyState(boolean showEmpty){
        if(showEmpty){
            mRecyclerView.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
        }else {
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        }
    }

    private void queryEvents(){
        showProgress(true);
        // The time is captured once. The comparison is strict, so an event whose eventDate equals
        // this instant is excluded.
        Date date = Calendar.getInstance().getTime();

        //1. Create query
        EndUserGroup currentUserGroup = null;
        User user = User.getUser();
        // With no signed-in user, currentUserGroup stays null, and the no-group branch below runs.
        if(user !=null){
            currentUserGroup = user.getGroup();
        }
        ParseQuery<Event> query = Event.getQuery();

        //2. Get all events that are still upcoming (event date > currentDate)
        query.orderByAscending("eventDate");
        query.whereGreaterThan("eventDate",date);
        if(currentUserGroup !=null){
            //3. Get all events released to the current user's group(only if the user is in a group)
            query.whereEqualTo("releasedGroups", currentUserGroup);

            //4. Submit query
            query.findInBackground((objects, e) -> {

                //Avoid null point exceptions if fragment is no longer attached
                if(getActivity() == null){return;}

                //Data returned - hide progress indicator
                showProgress(false);

                // A failed query and an empty result show the same empty-state layout; only the
                // log line tells them apart.
                if (e != null) {
                    Timber.e("queryTickets: Error! Failed to get events. msg = %s", e.getLocalizedMessage());
                    showEmptyState(true);
                } else if (objects == null || objects.isEmpty()) {
                    Timber.e("queryTickets: Error! Events list is null or empty.");
                    showEmptyState(true);
                } else {
                    mRecyclerView.setAdapter(new TicketsRecyclerViewAdapter(objects, getActivity(), false));
                    showEmptyState(false);
                }
            });

        }else{
            //Show a warning that the user has not been added to a group yet
            Snackbar.make(rootView, "You have not been assigned to a Group yet!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            showProgress(false);
            showEmptyState(true);//Show an empty state layout with a warning
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows the progress UI and hides the main content.
     */
    private void showProgress(final boolean show) {
        // The list and the progress view cross-fade over the platform's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set now and again when the fade ends. The view therefore ends in the state
        // given by show even if the fade is cut short; an empty state shown meanwhile keeps the
        // list hidden.
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRecyclerView.setVisibility(show || emptyStateLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
    
}
