/*
 * Shows one event and lets the user request tickets for it or cancel an earlier request. onCreate
 * reads the Event from the launching intent and fills the header. It then starts two asynchronous
 * lookups: one for a saved payment card, kept in hasCardPaymentDetails, and one for an existing
 * request, kept in currentEventRequest. The second lookup switches the screen between request mode
 * and status mode. Request and cancel calls go through TicketsManager, show a progress view while
 * waiting and return to HomeActivity on success. A cut-off countdown runs from onResume to onStop,
 * and app bar scrolling shows or hides the date card.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.EventDateView
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.StripeCard
import com.evletor.apps.android.ticketing.helpers.StripeManager
import com.evletor.apps.android.ticketing.helpers.TicketsManager
import com.evletor.apps.android.ticketing.helpers.pluralize
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.hariofspades.incdeclibrary.IncDecCircular
import com.hariofspades.incdeclibrary.IncDecImageButton

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_ticket_event_detail.*

import timber.log.Timber

class TicketEventDetailActivity : AppCompatActivity() {

    /**
     * Read from the "event_parcel" intent extra in onCreate and null if that extra is absent; the
     * request button, the previous-request lookup and the timer all do nothing without it.
     */
    var event: Event? = null

    /**
     * Set by queryPreviousRequest to whatever the lookup returned, even on failure; the cancel
     * button acts only when this is non-null.
     */
    private var currentEventRequest: EventRequest? = null
    /**
     * Created in setupTimer from onResume and cancelled and cleared in onStop, so at most one
     * countdown updates the views.
     */
    private var cutoffCountdownTimer: CountDownTimer? = null
    /**
     * Stays false until the default-source callback returns a card, so a request tap before that
     * callback arrives opens the missing-payment dialog.
     */
    private var hasCardPaymentDetails: Boolean = false

    val LINEAR_OUT_SLOW_IN_INTERPOLATOR: Interpolator = LinearOutSlowInInterpolator()
    val FAST_OUT_LINEAR_IN_INTERPOLATOR: Interpolator = FastOutLinearInInterpolator()
    /**
     * Shared show/hide state for the date card: NONE when idle, HIDING or SHOWING while that
     * animation runs, read by isOrWillBeShown and isOrWillBeHidden.
     */
    val ANIM_STATE_NONE = 0
    val ANIM_STATE_HIDING = 1
    val ANIM_STATE_SHOWING = 2
    val SHOW_HIDE_ANIM_DURATION = 300

    var mAnimState = ANIM_STATE_NONE

    /**
     * Read once when the activity is constructed; if it is null, queryPreviousRequest skips the
     * lookup and the screen keeps its layout defaults.
     */
    var user = User.getUser()

    /**
     * Flat per-ticket price in dollars, used for both the "each" label and the total.
     */
    private val ticketPrice: Int = 25
    /**
     * Last count shown by setTicketTotalText; requestTicket sends this value, not the counter
     * widget's value.
     */
    private var ticketCount = 1
    private val stripeManager = StripeManager()
    private val ticketsManager = TicketsManager()

    /**
     * Order matters here: the counter is set up before queryPreviousRequest because a found
     * request overwrites the total text with its own ticket count.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_event_detail)

        setSupportActionBar(toolbar)

        configureAppBar()

        event = intent.extras?.getParcelable("event_parcel")
        event?.let { setEventFields(it) }

        setupTicketCounter()
        verifyDefaultSource()

        queryPreviousRequest()

        // Both click handlers read the fields when tapped, so they pick up values that the
        // asynchronous lookups set later.
        btn_request.setOnClickListener { event?.let { requestTicket(it) } }
        btn_cancel_request.setOnClickListener { currentEventRequest?.let { cancelRequest(it) } }
    }

    /**
     * The countdown is started here rather than in onCreate, so it also restarts from the current
     * time after every onStop.
     */
    override fun onResume() {
        Timber.d("${this.javaClass.name}:::onResume: onResume called")
        super.onResume()
        val cutOffTime = event?.requestCutOffDate
        if (cutOffTime != null) {
            setupTimer(cutOffTime)
        } else {
            Timber.e("${this.javaClass.name}:onResume: ERROR event is null or getRequestCutOffDate is null")
        }
    }

    /**
     * Stopping the timer here keeps onTick from updating views while the activity is not visible.
     */
    override fun onStop() {
        Timber.d("${this.javaClass.name}:onStop: onStop called")
        super.onStop()

        if (cutoffCountdownTimer != null) {
            cutoffCountdownTimer?.cancel()
            cutoffCountdownTimer = null
        }
    }

    /**
     * verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, so their sum
     * is the pixels left before full collapse.
     */
    private fun configureAppBar() {
        app_bar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val scrollRange = appBarLayout.totalScrollRange
                Timber.d(
                    "${this@TicketEventDetailActivity.javaClass.name}:appBarOnOffsetChangedListener: " +
                        " scrollRange + verticalOffset = ${scrollRange + verticalOffset}"
                )
                // For example, with a range of 600 and an offset of -450 the sum is 150, so the
                // title appears and the date card hides; at an offset of -300 the sum is 300 and
                // the card shows again.
                if (scrollRange + verticalOffset <= 200) {
                    toolbar_layout.title = "Event Details"
                    hideAnchorCard(parent_event_date)
                } else {
                    // A single space rather than an empty string is used to blank the collapsing
                    // toolbar title.
                    toolbar_layout.title = " "
                    showAnchorCard(parent_event_date)
                }
            }
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Every counter change goes through setTicketTotalText, which keeps ticketCount, the count
     * text and the total label in step.
     */
    private fun setupTicketCounter() {
        incdecInt.setConfiguration(
            0, IncDecImageButton.TYPE_INTEGER,
            IncDecImageButton.DECREMENT, IncDecImageButton.INCREMENT
        )
        // The initial total is set directly because the change listener only fires on later
        // changes.
        incdecInt.setupValues(1f, 2f, 1f, 1f)
        incdecInt.enableLongPress(true, true, 500)
        setTicketTotalText(1)

        incdecInt.setOnValueChangeListener(object : IncDecCircular.OnValueChangeListener {
            override fun onValueChange(id: IncDecCircular, oldValue: Float, newValue: Float) {
                setTicketTotalText(Integer.valueOf(incdecInt.value))
            }
        })
    }

    /**
     * Only whether a card is returned decides the flag; the success argument is not read.
     */
    private fun verifyDefaultSource() {
        Timber.d("${this.javaClass.name}:verifyDefaultSource: verifying default source on our current customer, if any!")

        val onDefaultSourceListener = object : StripeManager.DefaultSourceListener {
            override fun onDefaultSourceRetrieved(success: Boolean, card: StripeCard?) {
                Timber.d("${this@TicketEventDetailActivity.javaClass.name}:verifyDefaultSource:onDefaultSourceRetrieved: we have a saved payment detail, show edit card label")
                hasCardPaymentDetails = if (card != null) {
                    true
                } else {
                    Timber.d("${this@TicketEventDetailActivity.javaClass.name}:verifyDefaultSource:onCustomerRetrieved: we DON'T HAVE A saved payment detail")
                    false
                }
            }

        }

        stripeManager.checkCustomerDefaultSource(onDefaultSourceListener, applicationContext)
    }

    /**
     * Hides the action buttons behind the progress view while the lookup runs, then shows either
     * the counter and request button (no request found) or the status block and cancel button
     * (request found).
     */
    private fun queryPreviousRequest() {
        if (event != null && user != null) {
            showRequestProgress(show = true)
            ticketsManager.queryPreviousTicketRequest(
                event!!,
                user!!
            ) { success, eventRequest ->
                showRequestProgress(show = false)
                currentEventRequest = eventRequest
                // A failed lookup and a successful one with no request are handled the same way,
                // as request mode.
                if (success && eventRequest != null) {
                    btn_request.visibility = Button.GONE
                    container_ticket_counter.visibility = RelativeLayout.GONE
                    btn_cancel_request.visibility = Button.VISIBLE
                    container_ticket_request_status.visibility = RelativeLayout.VISIBLE
                    setRequestViewStatus(eventRequest)
                } else {
                    btn_request.visibility = Button.VISIBLE
                    container_ticket_counter.visibility = RelativeLayout.VISIBLE
                    btn_cancel_request.visibility = Button.GONE
                    container_ticket_request_status.visibility = RelativeLayout.GONE
                }
            }
        }
    }

    /**
     * Status order: picked up, then expired, then awarded with a pickup date, otherwise pending.
     * For example, a request that is both awarded and picked up shows the picked-up text in green.
     * An awarded request with no pickup date shows as pending.
     */
    private fun setRequestViewStatus(requestStatus: EventRequest) {
        var statusDrawableId = R.drawable.ic_access_time_black_24dp
        var statusColorId = R.color.colorCES

        // Hidden first so that it only shows for the awarded-with-date branch below.
        txt_pickup_by.visibility = TextView.GONE

        // Set the view for status of Request
        if (requestStatus.isPickedUp) {
            txt_ticket_request_status.text = getString(R.string.txt_tickets_picked_up)
            statusDrawableId = R.drawable.ic_ticket_request_picked_up
            statusColorId = R.color.colorMaterialGreen
        } else if (requestStatus.isExpired) {
            txt_ticket_request_status.text = getString(R.string.txt_tickets_expired)
            statusDrawableId = R.drawable.ic_ticket_request_expired
        } else if (requestStatus.isAwarded && requestStatus.pickupDate != null) {
            txt_ticket_request_status.text = getString(R.string.txt_tickets_awarded)
            statusDrawableId = R.drawable.ic_check_circle_black_24dp
            txt_pickup_by.visibility = TextView.VISIBLE
            txt_pickup_by.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorMaterialGreen
                )
            )
            // The date is formatted in the US/Central zone as weekday, month, day and 12-hour time
            // with AM/PM, whatever the device zone is.
            val pickupStringBuilder = StringBuilder("Pickup by: ")
            val pickupDateTime = FormatUtils.getDateFormatted(
                requestStatus.pickupDate,
                "EEE, MMM d 'at' hh:mm a",
                TimeZone.getTimeZone("US/Central")
            )
            pickupStringBuilder.append(pickupDateTime)
            txt_pickup_by.text = pickupStringBuilder.toString()
            statusColorId = R.color.colorMaterialGreen
        } else {
            txt_ticket_request_status.text = getString(R.string.txt_tickets_pending)
        }

        // Set visibility of Controls
        setTicketTotalText(requestStatus.numberOfTickets)

        // Any final or awarded state removes the request controls; in the pending state they stay
        // as queryPreviousRequest left them.
        if (requestStatus.isAwarded or requestStatus.isPickedUp or requestStatus.isExpired) {
            btn_request.visibility = Button.GONE
            container_ticket_counter.visibility = RelativeLayout.GONE

            // An awarded and picked up request can no longer be cancelled
            if (requestStatus.isAwarded && requestStatus.isPickedUp) {
                btn_cancel_request.visibility = Button.GONE
            }
        }

        // Set drawable image/color
        txt_ticket_request_status.setTextColor(ContextCompat.getColor(this, statusColorId))
        // Only the start drawable is set, and it is tinted afterwards because setting a new
        // drawable does not carry over an earlier color filter.
        txt_ticket_request_status.setCompoundDrawablesWithIntrinsicBounds(
            statusDrawableId,
            0,
            0,
            0
        )
        setTextViewDrawableColor(txt_ticket_request_status, statusColorId)
    }

    /**
     * compoundDrawables holds the start, top, end and bottom slots, so unset slots are null and
     * skipped; SRC_IN keeps each drawable's shape and replaces its color.
     */
    private fun setTextViewDrawableColor(textView: TextView, colorId: Int) {
        for (drawable in textView.compoundDrawables) {
            if (drawable != null) {
                drawable.colorFilter = PorterDuffColorFilter(
                    ContextCompat.getColor(textView.context, colorId),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    /**
     * With price 25 the label reads "$25 each"; lbl_ticket_price is null-checked, so a layout
     * without it is still handled.
     */
    private fun setEventFields(event: Event?) {
        setEventDateView(event)
        txt_ticket_event_title.text = event?.eventName

        val ticketPriceString = "\$$ticketPrice each"
        lbl_ticket_price?.text = ticketPriceString
    }

    /**
     * Existing children are removed first so that calling this again replaces the date view
     * instead of stacking a second one.
     */
    private fun setEventDateView(event: Event?) {
        val eventDate = event?.eventDate
        if (eventDate != null) {
            parent_event_date.removeAllViews()
            val eventDateView = EventDateView(this)
            eventDateView.setEventDay(eventDate)
            eventDateView.setEventTime(eventDate)
            eventDateView.setEventMonth(eventDate)
            parent_event_date.addView(eventDateView)
        }
    }

    /**
     * Called from the counter listener and from setRequestViewStatus with a saved request's count,
     * so ticketCount can reflect either source.
     */
    private fun setTicketTotalText(ticketsCount: Int) {
        if (incdecInt == null) {
            return
        }

        Timber.d("${this.javaClass.name}:setTicketTotalText: setupTimer called. incdecInt current value = ${incdecInt?.value}")

        ticketCount = ticketsCount
        val totalText = getTicketTotal(ticketCount, ticketPrice)
        txt_ticket_request_count.text = ticketCount.toString()
        lbl_ticket_total.text = totalText
    }

    /**
     * This is just a helper function to calculate and return the total price.
     */
    private fun getTicketTotal(count: Int, price: Int): String {
        // For example, a count of 2 at price 25 gives 50, returned as "$50"; amounts are whole
        // dollars only.
        val totalInt = count * price
        return "\$$totalInt"
    }

    /**
     * With a card on file, sends ticketCount for this event; a failure shows the server's message
     * in a Snackbar, and a success shows it as a Toast and returns home.
     */
    private fun requestTicket(ourEvent: Event) {
        // Without saved payment details, prompt the user to add them
        if (!hasCardPaymentDetails) {
            showMissingPaymentDialog()
        } else {
            Timber.d("EventDetailActivity::requestEventTicket: calling CLOUD_FUNCTION_GET_STRIPE_SEND_EVENT_REQUEST. ticket count = $ticketCount, event = ${ourEvent.eventName}")
            showRequestProgress(show = true)

            ticketsManager.requestTicketEvent(
                ourEvent,
                ticketCount
            ) { success, userMessage, error ->
                showRequestProgress(show = false)
                if (!success) {
                    // A null message becomes an empty string so that the message call always gets
                    // a non-null text.
                    showMessage(userMessage ?: "", false)
                    return@requestTicketEvent
                }

                // The Toast uses the application context, so it stays visible after
                // launchHomeActivity finishes this activity, which would remove a Snackbar's view.
                showMessage(userMessage ?: "", true)
                launchHomeActivity()
            }
        }
    }

    /**
     * A failure always shows a fixed retry text and ignores the returned message; a success
     * behaves like a successful request.
     */
    private fun cancelRequest(eventRequest: EventRequest) {
        Timber.d("${this.javaClass.name}:cancelTicketRequest: cancelTicketRequest called")

        showRequestProgress(show = true)

        ticketsManager.cancelTicketRequest(
            eventRequest
        ) { success, userMessage, error ->
            showRequestProgress(show = false)
            if (!success) {
                showMessage("Unable to cancel request, please try again!", false)
                return@cancelTicketRequest
            }

            showMessage(userMessage ?: "", true)
            launchHomeActivity()
        }
    }

    /**
     * Finishing after the launch removes this screen from the back stack, so Back from home does
     * not reopen a request that has just changed.
     */
    private fun launchHomeActivity() {
        FormatUtils.launchActivity(this, HomeActivity::class.java, null)
        finish()
    }

    private fun showMissingPaymentDialog() {
        // The positive button opens ProfileActivity with "user_launched" set to true; this
        // activity stays open underneath.
        val onPositiveListener = DialogInterface.OnClickListener { di, pos ->
            val bundle = Bundle()
            bundle.putBoolean("user_launched", true)
            FormatUtils.launchActivity(this, ProfileActivity::class.java, bundle)
        }

        FormatUtils.showAlertDialog(
            this,
            "Missing Payment Details",
            "You haven't added any payment details. You won't be able to request tickets without a default payment card.",
            "Add Payment",
            onPositiveListener,
            "Cancel",
            null,
            null,
            null
        )
    }

    /**
     * Counts down in one-second ticks from now to the cut-off; if the cut-off has already passed,
     * it shows the passed text at once, the same as onFinish.
     */
    private fun setupTimer(cutoffTime: Date) {
        Timber.d("EventDetailActivity::setupTimer: setupTimer called")
        // A resume without a stop still has a running timer; it is cancelled before it is replaced.
        cutoffCountdownTimer?.cancel()

        // The cut-off's milliseconds are copied into a fresh Calendar and compared with the
        // current time, giving the remaining time in milliseconds.
        val remainingCalendar = Calendar.getInstance()
        val calendarFromPlayDate = FormatUtils.dateToCalendar(cutoffTime)
        remainingCalendar.timeInMillis = calendarFromPlayDate.timeInMillis
        val today = Calendar.getInstance()

        val timeToEvent = remainingCalendar.timeInMillis - today.timeInMillis
        if (timeToEvent > 0) {
            cutoffCountdownTimer = object : CountDownTimer(timeToEvent, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    container_countdown.visibility = LinearLayout.VISIBLE
                    // Each unit is the remainder after the next larger unit; for 90,061,000 ms
                    // left, this gives 1 day, 1 hour, 1 minute and 1 second.
                    val seconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                    val minutes = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                    val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24
                    // Days are not wrapped, so a cut-off 40 days away shows 40.
                    val days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(millisUntilFinished)

                    txt_countdown_seconds.text = seconds.toString()
                    lbl_countdown_seconds.text = pluralize("second", seconds.toInt())

                    txt_countdown_minutes.text = minutes.toString()
                    lbl_countdown_minutes.text = pluralize("minute", minutes.toInt())

                    txt_countdown_hour.text = hours.toString()
                    lbl_countdown_hour.text = pluralize("hour", hours.toInt())

                    txt_countdown_day.text = days.toString()
                    lbl_countdown_day.text = pluralize("day", days.toInt())
                }

                override fun onFinish() {
                    Timber.d("EventDetailActivity::setupTimer:onFinish: Timer has reached endpoint")
                    // Once time runs out the countdown block is hidden and only the header
                    // remains, now in the alternate color.
                    lbl_countdown_header.setText(R.string.txt_registration_passed)
                    lbl_countdown_header.setTextColor(ContextCompat.getColor(lbl_countdown_header.context, R.color.colorCESMaterial))
                    container_countdown.visibility = LinearLayout.GONE
                }
            }.start()
        } else {
            Timber.e("EventDetailActivity::setupTimer:: ERROR cuttofftime has passed, set an info text")
            lbl_countdown_header.setText(R.string.txt_registration_passed)
            lbl_countdown_header.setTextColor(ContextCompat.getColor(lbl_countdown_header.context, R.color.colorCESMaterial))
            container_countdown.visibility = LinearLayout.GONE
        }
    }

    /**
     * Animating is skipped before the first layout, since the view has no size yet, and in the
     * layout editor preview.
     */
    private fun shouldAnimateVisibilityChange(mView: View): Boolean {
        return ViewCompat.isLaidOut(mView) && !mView.isInEditMode
    }

    /**
     * Combines the current visibility with mAnimState so that repeated scroll callbacks do not
     * restart a show that is already running.
     */
    private fun isOrWillBeShown(mView: View): Boolean {
        if (mView.visibility != View.VISIBLE) {
            // Currently not visible, so we're only visible if we're showing
            return mAnimState == ANIM_STATE_SHOWING
        } else {
            // Currently visible, so we're not hidden if we're not animating
            return mAnimState != ANIM_STATE_HIDING
        }
    }

    private fun isOrWillBeHidden(mView: View): Boolean {
        if (mView.visibility == View.VISIBLE) {
            // Currently visible, so we're only hidden if we're hiding
            return mAnimState == ANIM_STATE_HIDING
        } else {
            // Currently not visible, so we're not hidden if we're not animating
            return mAnimState != ANIM_STATE_SHOWING
        }
    }

    /**
     * Scales and fades the date card from 0 to 1 over 300 ms; the listener makes the card visible
     * when the animation starts and resets the state when it ends.
     */
    private fun showAnchorCard(anchorView: View) {
        if (isOrWillBeShown(anchorView)) {
            // We either are or will be shown, so skip the show
            return
        }

        // Cancelling before setting mAnimState matters: a cancelled hide animation runs its end
        // callback, which resets the state to NONE and would undo SHOWING if it came later.
        anchorView.animate().cancel()

        if (shouldAnimateVisibilityChange(anchorView)) {
            mAnimState = ANIM_STATE_SHOWING

            // Starting from zero only when hidden lets a show that interrupts a half-finished hide
            // continue from the card's current scale and alpha.
            if (anchorView.visibility != View.VISIBLE) {
                // Not currently visible, so start the animation from fully hidden
                anchorView.alpha = 0f
                anchorView.scaleY = 0f
                anchorView.scaleX = 0f
            }

            anchorView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(SHOW_HIDE_ANIM_DURATION.toLong())
                .setInterpolator(LINEAR_OUT_SLOW_IN_INTERPOLATOR)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        anchorView.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        mAnimState = ANIM_STATE_NONE
                    }
                })
        } else {
            // Without animation, every property is set to its final value at once so that no
            // earlier partial animation values remain.
            anchorView.visibility = View.VISIBLE
            anchorView.alpha = 1f
            anchorView.scaleY = 1f
            anchorView.scaleX = 1f
        }
    }

    /**
     * Mirrors showAnchorCard but uses INVISIBLE rather than GONE, so the card keeps its space in
     * the layout.
     */
    private fun hideAnchorCard(anchorView: View) {
        if (isOrWillBeHidden(anchorView)) {
            // We either are or will be hidden, so skip the hide
            return
        }

        anchorView.animate().cancel()

        if (shouldAnimateVisibilityChange(anchorView)) {
            mAnimState = ANIM_STATE_HIDING
            anchorView.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(SHOW_HIDE_ANIM_DURATION.toLong())
                .setInterpolator(FAST_OUT_LINEAR_IN_INTERPOLATOR)
                .setListener(object : AnimatorListenerAdapter() {
                    // Records whether this hide was interrupted, so a show that cancels it does
                    // not end with the card made invisible.
                    private var mCancelled: Boolean = false

                    override fun onAnimationStart(animation: Animator) {
                        anchorView.visibility = View.VISIBLE
                        mCancelled = false
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        mCancelled = true
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        mAnimState = ANIM_STATE_NONE

                        if (!mCancelled) {
                            anchorView.visibility = View.INVISIBLE
                        }
                    }
                })
        } else {
            // If the view isn't laid out, or we're in the editor, don't run the animation
            anchorView.visibility = View.INVISIBLE
        }
    }

    /**
     * Snackbars attach to parent_event_date in this activity; the default of false means callers
     * must ask for a Toast explicitly.
     */
    private fun showMessage(msg: String, toast: Boolean = false) {
        if (!toast) {
            Snackbar.make(parent_event_date, msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        } else {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun showRequestProgress(show: Boolean) {
        // Uses the platform's short animation time for both cross-fades.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and set again when each fade ends, so the final state holds
        // even if the alpha animation is interrupted.
        container_tickets_request_action.visibility = if (show) View.GONE else View.VISIBLE
        container_tickets_request_action.animate().setDuration(shortAnimTime.toLong()).alpha(
            (if (show) 0 else 1).toFloat()
        ).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The null check stops the end callback from touching a view that is gone if the
                // activity has been torn down by then.
                container_tickets_request_action?.let {
                    container_tickets_request_action.visibility =
                        if (show) View.GONE else View.VISIBLE
                }
            }
        })

        request_progress.visibility = if (show) View.VISIBLE else View.GONE
        request_progress.animate().setDuration(shortAnimTime.toLong()).alpha(
            (if (show) 1 else 0).toFloat()
        ).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                request_progress?.let {
                    request_progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            }
        })
    }
}
