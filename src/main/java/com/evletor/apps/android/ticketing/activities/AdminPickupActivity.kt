/*
 * Shows one parcelled EventRequest so an admin can confirm a ticket pickup and charge for it
 * through the Parse cloud function "confirmPickup". onCreate fills the header and ticket total
 * from the request, and the confirm button then calls confirmAndCharge. That method shows the
 * progress bar, sends the request's objectId, hides the progress bar again in the callback and
 * opens a result dialog. On success, OK opens AdminEventsActivity and closes this screen. On
 * failure, Retry calls confirmAndCharge again with the same request.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import androidx.appcompat.app.AppCompatActivity
import timber.log.Timber
import java.util.LinkedHashMap

class AdminPickupActivity : AppCompatActivity() {
    /**
     * The unit price is fixed at 25, so the total shown is always a multiple of 25.
     */
    private val ticketPrice = 25
    /**
     * Starts at 1 and is replaced by the request's numberOfTickets in setTicketTotalText, so it
     * only holds the default before that call.
     */
    private var ticketCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_admin_pickup)
        val toolbar = findViewById<Toolbar>(R.id.pickup_toolbar)
        setSupportActionBar(toolbar)

        // When the extra is missing, onCreate only logs. The views keep their layout defaults, and
        // the confirm button does nothing because of the let below.
        val eventRequest = intent?.extras?.getParcelable<EventRequest>(EXTRA_PARCEL_EVENT_REQUEST)
        if(eventRequest == null) {
            Timber.e("AdminPickupActivity:onCreate: ERROR eventRequest is null")
        } else {
            Timber.d("AdminPickupActivity:onCreate: eventRequest is valid, proceed")
            loadRequestDetails(eventRequest)
            setTicketTotalText(eventRequest)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Pickup Confirmation"

        // An already picked-up request swaps the confirm button for the picked-up label. A null
        // request counts as not picked up.
        if(eventRequest?.isPickedUp == true) {
            findViewById<Button>(R.id.btn_confirm_charge).visibility =View.GONE
            findViewById<TextView>(R.id.txt_picked_up).visibility = View.VISIBLE

        }
        findViewById<Button>(R.id.btn_confirm_charge).setOnClickListener {
                    eventRequest?.let { confirmAndCharge(it) }
        }
    }

    /**
     * Every call shows the progress bar before the cloud call, and the callback hides it on both
     * outcomes. A retry from the failure dialog re-enters here.
     */
    private fun confirmAndCharge(eventRequest: EventRequest) {
        Timber.d("AdminPickupActivity:confirmAndCharge:: confirmAndCharge() called")
        val params = LinkedHashMap<String, Any>()

        params["requestID"] = eventRequest.objectId
        showProgress(true)
        // Now we call the cloud code to confirm the pickup and charge

        ParseCloud.callFunctionInBackground<Any>("confirmPickup", params, object: FunctionCallback<Any> {
            // The function's result value is ignored; only whether e is null decides success or
            // failure.
            override fun done(nothing: Any?,e: ParseException?) {
                showProgress(false)
                val message: String
                if (e == null) {
                    // The plural form is chosen by numberOfTickets, which is also formatted into
                    // the text along with the requesting user's name.
                    val pluralMsg = resources.getQuantityString(R.plurals.txt_payment_confirmation_formatted,
                            eventRequest.numberOfTickets,
                            eventRequest.numberOfTickets, eventRequest.requestingUser?.name)
                    showPaymentDialog(true,pluralMsg, eventRequest)

                    Timber.d("AwardTicketsActivity:confirmAndCharge:done:  confirmAndCharge success")
                } else {
                    Timber.e("AwardTicketsActivity::confirmAndCharge:done: ERROR confirmAndCharge response. Error = %s",e.localizedMessage)
                    message = "We were unable to process this payment. Please check the payment details! We think the issue is: ${e.localizedMessage}"
                    showPaymentDialog(false,message, eventRequest)
                    return
                }
            }
        })
    }

    /**
     * On failure the dialog offers Retry and Cancel. On success it offers only OK, because
     * btnCancel stays null.
     */
    private fun showPaymentDialog(isSuccess: Boolean, message: String, eventRequest: EventRequest) {
        val title: String
        val btnOK: String
        val btnCancel : String?
        if (!isSuccess) {
            title = "Payment Failure"
            btnOK = "Retry"
            btnCancel = "Cancel"
        } else {
            title = "Payment Success"
            btnOK = "OK"
            btnCancel = null
        }

        // On success, finishing after the launch keeps Back from returning to this confirmation.
        // On failure, the same request is resent.
        val onButtonYesClick = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()

            when {
                isSuccess -> {
                    FormatUtils.launchActivity(this@AdminPickupActivity, AdminEventsActivity::class.java, null)
                    this@AdminPickupActivity.finish()
                }
                else -> confirmAndCharge(eventRequest)
            }


        }
        // Cancel only closes the dialog and leaves the confirm button available for another try.
        val onButtonNoClick = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss()
        }

        FormatUtils.showAlertDialog(this,
                title,
                message,
                btnOK,
                onButtonYesClick,
                btnCancel,
                onButtonNoClick,
                null,
                null)
    }

    /**
     * A missing event, user or group gives empty text rather than a null.
     */
    private fun loadRequestDetails(theEventRequest: EventRequest) {
        findViewById<TextView>(R.id.pickup_event_title).text = theEventRequest.requestedEvent?.eventName ?: ""
        findViewById<TextView>(R.id.pickup_event_date).text = theEventRequest.requestedEvent?.eventDateFormatted ?: ""
        findViewById<TextView>(R.id.pickup_awardee_name).text = theEventRequest.requestingUser?.name ?: ""
        findViewById<TextView>(R.id.pickup_awardee_group).text = theEventRequest.requestingUser?.group?.groupName ?: ""

        val backdrop: Int
        // An unknown or null event type uses the same backdrop as basketball.
        when (theEventRequest.requestedEvent?.eventType) {
            Event.EVENT_TYPE_BASKETBALL -> backdrop = R.drawable.mavericks_header
            Event.EVENT_TYPE_HOCKEY -> backdrop = R.drawable.stars_header
            Event.EVENT_TYPE_CONCERT -> backdrop = R.drawable.concert_header

            else -> backdrop = R.drawable.mavericks_header
        }
        // The backdrop is decoded as a full-colour bitmap and centre-cropped to fill the image
        // view.
        Glide.with(applicationContext).load(backdrop)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(findViewById<ImageView>(R.id.pickup_backdrop))
    }

    /**
     * The log runs before ticketCount is reassigned, so it prints the previous value, which is 1
     * on the first call.
     */
    private fun setTicketTotalText(eventRequest: EventRequest) {
        Timber.d("AdminPickupActivity::setTicketTotalText: setTicketTotalText called. ticketcount = %s",
                 ticketCount)
        ticketCount = eventRequest.numberOfTickets

        val ticketTotal = getTicketTotal(ticketCount, ticketPrice)
        // For example, 3 tickets give "3x".
        val ticketCountString = ticketCount.toString() + "x"
        // The first $ is a literal because it is followed by another $, so this yields "$25".
        val ticketPriceString = "$$ticketPrice"

        findViewById<TextView>(R.id.pickup_ticket_count).text = ticketCountString
        findViewById<TextView>(R.id.pickup_ticket_name).text = eventRequest.requestedEvent?.eventName ?: ""
        findViewById<TextView>(R.id.pickup_ticket_price).text = ticketPriceString
        findViewById<TextView>(R.id.lbl_pickup_total).text = ticketTotal

    }


    /**
     * Whole-dollar integer arithmetic with no cents; for example, 4 tickets at 25 give "$100".
     */
    private fun getTicketTotal(numTicketsInt: Int, ticketPriceInt: Int): String {
        val ticketTotal = numTicketsInt * ticketPriceInt
        return "$" + ticketTotal.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_events, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Timber.d("Option Item was selected")
        // Handle item selection
        return when (item.itemId) {
            // The Up arrow acts like Back and returns to whichever screen started this one.
            android.R.id.home -> {
                Timber.d("Option Home.. Proceed to the main activity")
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Shows the progress UI and hides the form.
     */
    private fun showProgress(show: Boolean) {
        // Visibility is set at once and then set again when each fade ends. The button is gone
        // while the progress bar shows, so it cannot be tapped during a cloud call.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        findViewById<Button>(R.id.btn_confirm_charge).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.btn_confirm_charge).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<Button>(R.id.btn_confirm_charge)?.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        findViewById<ProgressBar>(R.id.admin_pickup_progress).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.admin_pickup_progress).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.admin_pickup_progress)?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }
    companion object {
        /**
         * Intent extra key under which callers must put the EventRequest parcel read in onCreate.
         */
        const val EXTRA_PARCEL_EVENT_REQUEST = "event_request"

    }
}
