/*
 * Shows one event, passed in as a Parcelable extra, and lets the current user request tickets for
 * it or cancel an existing request through Parse cloud functions. On create it starts an
 * asynchronous Stripe check that sets hasCardPaymentDetails, fills in the event text and backdrop,
 * sets up the ticket counter, and queries for an existing EventRequest. A found request switches
 * the screen from request mode to cancel mode and, when tickets were awarded, shows the pickup
 * details. A countdown to the request cut-off date is started on each resume and cancelled on
 * stop. Both cloud calls return to AllEventsActivity and finish this screen on success.
 */
package com.evletor.apps.android.ticketing.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evletor.apps.android.ticketing.R;
import com.evletor.apps.android.ticketing.helpers.FormatUtils;
import com.evletor.apps.android.ticketing.helpers.StripeManager;
import com.evletor.apps.android.ticketing.models.parsemodels.Event;
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest;
import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.hariofspades.incdeclibrary.IncDecCircular;
import com.hariofspades.incdeclibrary.IncDecImageButton;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class EventDetailActivity extends AppCompatActivity {

  /**
   * Bundle key under which the launching intent carries the Event Parcelable read in onCreate.
   */
  public static final String EXTRA_EVENT_PARCEL = "event_parcel";

  /**
   * Event type codes compared with Event.getEventType() in loadBackDrop to pick the header image.
   */
  public static final int EVENT_BASKETBALL = 0;
  public static final int EVENT_HOCKEY = 1;
  public static final int EVENT_CONCERT = 2;


  /**
   * Per-ticket price in dollars; getTicketTotal multiplies it by ticketCount for the displayed
   * total.
   */
  private final int ticketPrice = 25;
  /**
   * Mirrors the counter's value, refreshed in setTicketTotalText, and is the numTickets value sent
   * by requestEventTicket.
   */
  private int ticketCount = 1;

  private TextView viewCutoffTimer;
  private TextView viewTicketTotal;
  private TextView viewTicketPrice;
  private TextView lbl_ticket_requested;
  private View container_event_close;
  private View container_ticket_pickup;
  private View container_ticket_counter;
  private TextView txt_pickup_date;
  private View btn_request_event;
  private View btn_cancel_request;
  private TextView lbl_tickets_awarded;
  IncDecCircular incdec;
  private IncDecImageButton incdecInt;

  /**
   * Set only by queryRequest when the user already has a request for this event;
   * cancelTicketRequest does nothing while it is null.
   */
  private EventRequest currentEventRequest;
  private Event event;

  /**
   * Created once in onCreate and used only for the default-card check.
   */
  private StripeManager stripeManager;
  /**
   * The current user, read once on create; the query and both cloud requests return early when it
   * is null.
   */
  private User user;
  /**
   * Created in setupTimer on resume and cancelled and cleared in onStop, so no tick updates the
   * label while the screen is stopped.
   */
  private CountDownTimer mCutoffCountdownTimer;
  /**
   * Stays false until the asynchronous default-source check reports a card, so a tap on the
   * request button before that answer arrives shows the missing-payment dialog.
   */
  private boolean hasCardPaymentDetails = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event_detail);
    Toolbar toolbar = findViewById(R.id.detail_toolbar);
    setSupportActionBar(toolbar);

    // get view references
    viewCutoffTimer = findViewById(R.id.countdown_timer_text);
    viewTicketTotal = findViewById(R.id.textview_ticket_total);
    viewTicketPrice = findViewById(R.id.txtview_ticket_price);
    lbl_ticket_requested = findViewById(R.id.lbl_ticket_requested);
    container_event_close = findViewById(R.id.container_event_close);
    container_ticket_pickup = findViewById(R.id.container_ticket_pickup);
    container_ticket_counter = findViewById(R.id.container_ticket_counter);
    txt_pickup_date = findViewById(R.id.txt_pickup_date);
    btn_request_event = findViewById(R.id.btn_request_event);
    btn_cancel_request = findViewById(R.id.btn_cancel_request);
    lbl_tickets_awarded = findViewById(R.id.lbl_tickets_awarded);

    // Initialize a new StripeManager to manipulate and manage credit cards
    stripeManager = new StripeManager();

    // get current user
    user = User.getUser();

    Intent intent = getIntent();
    Bundle args = intent.getExtras();
    // The event stays null when the intent has no extras; each use below checks for null before
    // touching it.
    event = null;
    if (args != null) {
      event = args.getParcelable(EXTRA_EVENT_PARCEL);
    }

    final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
    AppBarLayout mAppBarLayout = findViewById(R.id.app_bar);
    // Collapse is detected when the negative offset cancels out the total scroll range; for
    // example, a range of 400 and an offset of -400 sum to 0. Only then does the toolbar show the
    // event name, falling back to a fixed label when there is no event.
    mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Verify if header has been collapsed, and if it has not been collapsed fill with blank text
        if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
          collapsingToolbarLayout.setTitle((EventDetailActivity.this.event != null) ? EventDetailActivity.this.event.getEventName() : "AAC Event");
        } else {
          collapsingToolbarLayout.setTitle(" ");
        }
      }
    });


    // verify user has payment details attached to them before requesting tickets
    verifyDefaultSource();

    // setup event details UI
    loadEventDetails(event);

    // setup the ticket counter UI
    setupTicketCounter();

    // query database and see if user already has a request for this event
    queryRequest();

    // setup button for request submission
    btn_request_event.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestEventTicket();
      }
    });

    // setup button for request cancelation
    btn_cancel_request.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelTicketRequest();
      }
    });

    FloatingActionButton fab = findViewById(R.id.fab);

    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
      }
    });

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  }

  /**
   * Binds the counter widget and shows the total for its starting value at once. It then
   * recomputes the total through setTicketTotalText on every value change, which also keeps
   * ticketCount in step for the request.
   */
  private void setupTicketCounter() {

    incdecInt = findViewById(R.id.incdecButtonInt);
    incdecInt.setConfiguration(0, IncDecImageButton.TYPE_INTEGER, IncDecImageButton.DECREMENT, IncDecImageButton.INCREMENT);
    incdecInt.setupValues(1, 2, 1, 1);
    incdecInt.enableLongPress(true, true, 500);
    setTicketTotalText();
    incdecInt.setOnValueChangeListener(new IncDecImageButton.OnValueChangeListener() {
      @Override
      public void onValueChange(IncDecImageButton view, float oldValue, float newValue) {
        setTicketTotalText();
      }
    });

  }

  /**
   * Looks up the first EventRequest whose event and requesting user match this screen; after a
   * failed query or when nothing is found, the screen keeps its request layout.
   */
  private void queryRequest() {
    Timber.d("EventDetailActivity::queryRequest: queryRequest called");
    if (event == null) {
      Timber.e("EventDetailActivity::queryRequest: ERROR, event is null, bail!");
      return;
    }

    if (user == null) {
      Timber.e("EventDetailActivity::queryRequest: ERROR, user is null, bail!");
      return;
    }

    final Resources res = getResources();

    ParseQuery<EventRequest> query = EventRequest.getQuery();
    query.whereEqualTo("requestedEvent", event);
    query.whereEqualTo("requestingUser", user);
    query.getFirstInBackground(new GetCallback<EventRequest>() {
      @Override
      public void done(EventRequest request, ParseException e) {
        // A query error is only logged; the user can still submit a new request from the unchanged
        // layout.
        if (e != null) {
          Timber.e("EventDetailActivity::queryRequest:done ERROR occurred during query. msg = %s", e.getLocalizedMessage());
          return;
        }

        // A found request swaps the counter and the request button for the requested-ticket label
        // and the cancel button. It is stored so that cancellation can send its id.
        if (request != null) {
          Timber.d("EventDetailActivity::queryRequest:done request already exists, update UI");
          currentEventRequest = request;
          // The ticket count serves both as the plural selector and as the format argument; for
          // example, 2 picks the plural form and fills in 2.
          String tickRequestedShort = res.getQuantityString(R.plurals.txt_ticket_requested_formatted, currentEventRequest.getNumberOfTickets(), currentEventRequest.getNumberOfTickets());
          lbl_ticket_requested.setVisibility(View.VISIBLE);
          lbl_ticket_requested.setText(tickRequestedShort);
          btn_request_event.setVisibility(View.GONE);
          btn_cancel_request.setVisibility(View.VISIBLE);
          container_ticket_counter.setVisibility(View.GONE);
          // if user has been awarded, handle the display for the confirmation details
          if (request.isAwarded() && request.getPickupDate() != null) {
            // Pickup details replace the close section only when the request is awarded and has a
            // pickup date; the date is always rendered in US Central time, whatever the device
            // zone.
            String dateValue = FormatUtils.getDateFormatted(request.getPickupDate(), "EEE, MMM d, yyyy, hh:mm a", TimeZone.getTimeZone("US/Central"));
            container_event_close.setVisibility(View.GONE);
            container_ticket_pickup.setVisibility(View.VISIBLE);
            txt_pickup_date.setText(dateValue);
            lbl_tickets_awarded.setVisibility(View.VISIBLE);
          }
        }
      }
    });
  }

  /**
   * Asks StripeManager whether the customer has a default card. The listener sets
   * hasCardPaymentDetails from whether a card came back, not from the success flag.
   */
  private void verifyDefaultSource() {

    Timber.d("EventDetailActivity:verifyDefaultSource:: verifying default source on our current customer, if any!");
    StripeManager.DefaultSourceListener sourceListener = (success, card) -> {
      Timber.d("EventDetailActivity:verifyDefaultSource:onDefaultSourceRetrieved: we have a saved payment detail, show edit card label");
      if (card != null) {
        hasCardPaymentDetails = true;
      } else {
        Timber.d("EventDetailActivity:verifyDefaultSource:onCustomerRetrieved: we DON'T HAVE A saved payment detail");
        hasCardPaymentDetails = false;
      }
    };
    // The answer arrives later through the listener; until then requestEventTicket takes the
    // missing-payment branch.
    stripeManager.checkCustomerDefaultSource(sourceListener, getApplicationContext());

  }

  /**
   * Requires a loaded event and user. With a card on file it calls the enterRequest cloud function
   * with the event's object id and the counter's ticket count; otherwise it offers to add a
   * payment card.
   */
  private void requestEventTicket() {
    Timber.d("EventDetailActivity::requestEventTicket: requestEventTicket called");
    if (event == null) {
      Timber.e("EventDetailActivity::requestEventTicket: ERROR, event is null, bail!");
      return;
    }

    if (user == null) {
      Timber.e("EventDetailActivity::requestEventTicket: ERROR, user is null, bail!");
      return;
    }

    if (hasCardPaymentDetails) {
      Timber.d("EventDetailActivity::requestEventTicket: calling CLOUD_FUNCTION_GET_STRIPE_SEND_EVENT_REQUEST. ticket count = %d, event = %s", ticketCount, event.getEventName());
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("eventID", event.getObjectId());
      params.put("numTickets", ticketCount);
      // On failure the screen stays open with a toast so the user can retry. On success it leaves
      // for the events list, which finishes this activity.
      ParseCloud.callFunctionInBackground("enterRequest", params, new FunctionCallback<Object>() {
        @Override
        public void done(Object response, ParseException e) {
          if (e != null) {
            Timber.e("EventDetailActivity::requestEventTicket:done: ERROR request response. Error = %s", e.getLocalizedMessage());
            Toast.makeText(getApplicationContext(), "Unable to process request, please try again!", Toast.LENGTH_LONG).show();
            return;
          }
          Toast.makeText(getApplicationContext(), "Your request has been received. You will receive a notification if you've been selected.", Toast.LENGTH_LONG).show();
          launchEventsActivity();
        }
      });
    } else {
      showMissingPaymentDialog();
    }
  }

  /**
   * Sends the stored request's object id to the cancelRequest cloud function; it returns early
   * until queryRequest has found a request.
   */
  private void cancelTicketRequest() {
    Timber.d("EventDetailActivity::cancelTicketRequest: cancelTicketRequest called");
    if (currentEventRequest == null) {
      Timber.e("EventDetailActivity::cancelTicketRequest: ERROR, currentEventRequest is null, bail!");
      return;
    }

    if (user == null) {
      Timber.e("EventDetailActivity::cancelTicketRequest: ERROR, user is null, bail!");
      return;
    }

    Timber.d("EventDetailActivity::cancelTicketRequest: calling CLOUD_FUNCTION_GET_STRIPE_SEND_EVENT_REQUEST. requestID = %s", currentEventRequest.getObjectId());
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("requestID", currentEventRequest.getObjectId());
    // Success returns to the events list just as a new request does, so another request can be
    // started from there.
    ParseCloud.callFunctionInBackground("cancelRequest", params, new FunctionCallback<Object>() {
      @Override
      public void done(Object response, ParseException e) {
        if (e != null) {
          Timber.e("EventDetailActivity::cancelTicketRequest:done: ERROR request response. Error = %s", e.getLocalizedMessage());
          Toast.makeText(getApplicationContext(), "Unable to cancel request, please try again!", Toast.LENGTH_LONG).show();
          return;
        }
        Toast.makeText(getApplicationContext(), "Your request has been cancelled. You're free to make another request if you would like.", Toast.LENGTH_LONG).show();
        launchEventsActivity();
      }
    });

  }

  /**
   * Finishing after the launch removes this screen from the back stack, so going back from the
   * list does not show the request state that was just changed.
   */
  private void launchEventsActivity() {

    FormatUtils.launchActivity(this, AllEventsActivity.class, null);
    finish();
  }

  /**
   * The positive button opens ProfileActivity with user_launched set, as the home button of
   * AllEventsActivity does; the cancel button is given no listener.
   */
  private void showMissingPaymentDialog() {

    FormatUtils.showAlertDialog(this, "Missing Payment Details",
            "You haven't added any payment details. You won't be able to request tickets without a default payment card.",
            "Add Payment",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                Bundle bundle = new Bundle();
                bundle.putBoolean("user_launched", true);
                // The timer label's context is this activity; it is used because inside the
                // listener this refers to the anonymous class.
                FormatUtils.launchActivity(viewCutoffTimer.getContext(), ProfileActivity.class, bundle);
              }
            },
            "Cancel", null, null, null);
  }

  // Simple method that sets up the formatted ticket total.
  private void setTicketTotalText() {

    // Returns early until setupTicketCounter has assigned the counter.
    if (incdecInt == null) return;
    Timber.d("EventDetailActivity::setTicketTotalText: setupTimer called. incdecInt current value = %s", incdecInt.getValue());
    // Keeps ticketCount in step with the counter, so the next request sends the number the user
    // sees.
    ticketCount = Integer.valueOf(incdecInt.getValue());
    String ticketTotal = getTicketTotal(ticketCount, ticketPrice);
    viewTicketTotal.setText(ticketTotal);

  }

  /**
   * Formats whole dollars with no decimals; for example, 2 tickets at 25 give $50.
   */
  private String getTicketTotal(int ticketCount, int ticketPrice) {

    int total = ticketCount * ticketPrice;
    String totalText = "$" + Integer.toString(total);
    return totalText;
  }

  @Override
  protected void onResume() {

    Timber.d("EventDetailActivity::onResume: onResume called");
    super.onResume();

    // The timer is rebuilt on each resume because onStop cancels and discards it.
    if (event != null && event.getRequestCutOffDate() != null)
      setupTimer(event.getRequestCutOffDate());
    else
      Timber.e("EventDetailActivity::onResume: ERROR event is null or getRequestCutOffDate is null");

  }

  private void loadEventDetails(Event event) {

    // With no event, the text views keep the values from the layout and no backdrop is loaded.
    if (event == null) return;

    TextView viewEventText = findViewById(R.id.event_text);
    TextView viewEventDate = findViewById(R.id.event_date);
    viewEventText.setText(event.getEventName());
    viewEventDate.setText(event.getEventDateFormatted());
    // The label text matches the 25 held in ticketPrice and used for totals.
    viewTicketPrice.setText("$25 each");
    loadBackDrop(event);

  }

  @Override
  protected void onStop() {

    Timber.d("EventDetailActivity::onStop: onStop called");
    super.onStop();

    // Cancelling stops further ticks; clearing the field lets the next resume start a fresh timer.
    if (mCutoffCountdownTimer != null) {
      mCutoffCountdownTimer.cancel();
      mCutoffCountdownTimer = null;
    }

  }

  @Override
  protected void onDestroy() {

    Timber.d("EventDetailActivity::onDestroy: onDestroy called");
    super.onDestroy();

  }

  @Override
  protected void onPause() {

    super.onPause();

  }

  /**
   * Chooses a bundled header drawable by event type and loads it into the backdrop through Glide.
   */
  private void loadBackDrop(Event event) {

    final int imageId;
    // Every other value, including EVENT_BASKETBALL, uses the default header.
    switch (event.getEventType()) {
      case EVENT_HOCKEY:
        imageId = R.drawable.stars_header;
        break;
      case EVENT_CONCERT:
        imageId = R.drawable.concert_header;
        break;
      default:
        imageId = R.drawable.mavericks_header;
        break;
    }
    final ImageView imageView = findViewById(R.id.backdrop);
    // The header is decoded as a full-colour ARGB_8888 bitmap with its source cached on disk, then
    // centre-cropped to fill the backdrop.
    Glide.with(getApplicationContext())
            .load(imageId)
            .asBitmap()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .centerCrop()
            .into(imageView);
  }

  /**
   * Counts down from now to the cut-off date in one-second ticks. A cut-off that has already been
   * reached or passed shows the registration-passed text at once.
   */
  private void setupTimer(Date endpoint) {
    Timber.d("EventDetailActivity::setupTimer: setupTimer called");
    // A resume without a stop still has a running timer; it is cancelled before it is replaced.
    if (mCutoffCountdownTimer != null) mCutoffCountdownTimer.cancel();

    Calendar currentTime = Calendar.getInstance();
    long cutOffDateLong = FormatUtils.dateToCalendar(endpoint).getTimeInMillis();
    // The time left, in milliseconds; zero or a negative value means the cut-off has passed.
    long milis = cutOffDateLong - currentTime.getTimeInMillis();
    if (milis > 0) {

      // The timer is stored so that onStop and the next setupTimer call can cancel it.
      mCutoffCountdownTimer = new CountDownTimer(milis, 1000) {

        public void onTick(long millisUntilFinished) {

          // Splits the remaining time into days, hours, minutes and seconds, taking each remainder
          // before dividing. For example, 90061000 ms is 90061 s, leaving 1 s and 1501 min, then 1
          // min and 25 h, then 1 h and 1 day, shown as "1 day 1 hour 1 minute 1 second".
          long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
          long secondsOver = (seconds % 60);
          seconds /= 60;
          // A value of exactly 1 takes the singular label; any larger value takes the plural.
          String secondLabel = (secondsOver > 1) ? "seconds" : "second";
          long minutes = (seconds);
          long minutesOver = (minutes % 60);
          minutes /= 60;
          String minuteLabel = (minutesOver > 1) ? "minutes" : "minute";
          long hours = (minutes);
          long hoursOver = (hours % 24);
          hours /= 24;
          String hourLabel = (hoursOver > 1) ? "hours" : "hour";
          long days = hours;
          String dayLabel = (days > 1) ? "days" : "day";
          // A unit whose value is 0 is dropped; for example, 2 days and 0 hours shows no hour
          // part.
          String daysText = (days > 0) ? days + " " + dayLabel : "";
          String hoursText = ((hoursOver > 0) ? " " + hoursOver + " " + hourLabel : "");
          String minText = ((minutesOver > 0) ? " " + minutesOver + " " + minuteLabel : "");
          String secText = ((secondsOver > 0) ? " " + secondsOver + " " + secondLabel : "");
          String countdownString = daysText + hoursText + minText + secText;
          viewCutoffTimer.setText(countdownString);
        }

        public void onFinish() {
          Timber.d("EventDetailActivity::setupTimer:onFinish: Timer has reached endpoint");
          // At the end the countdown gives way to the same text shown when the cut-off had already
          // passed on resume.
          viewCutoffTimer.setText(R.string.txt_registration_passed);
        }
      }.start();
    } else {
      Timber.e("EventDetailActivity::setupTimer:: ERROR cuttofftime has passed, set an info text");
      viewCutoffTimer.setText(R.string.txt_registration_passed);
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
    // Home here simply goes back, unlike on the events list, where home opens the profile.
    switch (item.getItemId()) {
      case android.R.id.home:
        Timber.d("Option Home.. Proceed to the main activity");
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

}
