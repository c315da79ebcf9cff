/*
 * Lets an admin award tickets for one event. The event comes from the launching intent, and its
 * ticket requests are fetched from Parse oldest first and shown in a list whose adapter shares
 * awardedRequestsMap as the current selection. Awarding checks the selection against the remaining
 * ticket count, then a dialog collects a pickup date and time into the shared pickupTime field
 * before the awardRequests cloud function receives the selected request IDs. Two other buttons
 * call cloud functions: one notifies the waitlist after a confirmation, and the other marks
 * past-due, unpicked awards as expired and then reloads the requests.
 */
package com.evletor.apps.android.ticketing.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.EventRequestsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest
import com.parse.FunctionCallback
import com.parse.ParseCloud
import kotlinx.android.synthetic.main.activity_award_tickets.*
import timber.log.Timber
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class AwardTicketsActivity : AppCompatActivity() {
    /**
     * Stays null when the intent has no "event_parcel" extra; ticketsRemaining then returns -1 and
     * every award attempt is refused.
     */
    var event: Event? = null
    /**
     * Replaced only by a non-empty query result, so a later empty or failed query leaves the
     * previous list in place.
     */
    var eventRequests: MutableList<EventRequest>? =  mutableListOf<EventRequest>()

    /**
     * Handed to each new list adapter; its keys are sent as the request IDs to award, and its
     * values supply the ticket counts checked before awarding and the names shown in the pickup
     * dialog.
     */
    var awardedRequestsMap = mutableMapOf<String, EventRequest>()
    /**
     * Overwritten on each markExpiredRequests call with a fresh snapshot from getExpiredList.
     */
    var expiredAwards: List<EventRequest> = mutableListOf()
    /**
     * Starts at the moment the activity is created and is changed in place by the date and time
     * pickers; it is kept across dialog openings and sent as the pickup deadline.
     */
    val pickupTime: Calendar = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_award_tickets)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // Reads the parcelled Event passed by the launching screen; a missing intent or extra
        // gives null.
        event = intent?.extras?.getParcelable("event_parcel")

        // With no event no query runs, so the list and the remaining-tickets label stay empty.
        if(event == null){
            Timber.e("AwardTicketsActivity:onCreate:: ERROR event is NULL")
        } else {
            Timber.d("AwardTicketsActivity:onCreate:: event is valid, load details")
            queryTicketRequests()
        }

        btn_set_pickup_time.setOnClickListener{
            prepareAwardTickets()
        }

        btn_notify_waitlist.setOnClickListener{
            notifyWaitList()
        }


        btn_mark_expired.setOnClickListener{
            Timber.d("AwardTicketsActivity:btn_mark_expired:OnClick: btn_clear_expired onCLick triggered")

            // getExpiredList compares against the current time on each call, so the list can grow
            // between this check and the call inside markExpiredRequests.
            if(getExpiredList().isEmpty()){
                Timber.d("AwardTicketsActivity:btn_mark_expired:OnClick: getExpiredList() is empty. Do nothing")
                Toast.makeText(applicationContext, "No expired list to mark.", Toast.LENGTH_LONG).show()
            } else{
                Timber.d("AwardTicketsActivity:btn_mark_expired:OnClick: getExpiredList() size = %d", getExpiredList().size)

                markExpiredRequests()
            }

        }

    }

    /**
     * Loads every request for the current event, including the requesting user's group and the
     * event itself so names can be read without further fetches, ordered oldest first.
     */
    private fun queryTicketRequests(){
        Timber.d("AwardTicketsActivity:queryTicketRequests:: queryTicketRequests called")

        val query = EventRequest.getQuery()
        query.whereEqualTo("requestedEvent", event)
        query.include("requestingUser.group")
        query.include("requestedEvent")
        query.orderByAscending("createdAt")


        query.findInBackground { requests, e ->

            if(e != null){
                Timber.e("queryTicketRequests: Error! Failed to get requests. msg = %s", e.localizedMessage)
                // -1 marks the count as unknown, which clears the label.
                updateTicketsRemainingLabel(-1)
                return@findInBackground
            }

            // An empty result still refreshes the label, but the adapter and eventRequests keep
            // whatever they held before.
            if(requests == null || requests.isEmpty()){
                Timber.e("queryTicketRequests: Error! requests list is null or empty.")
                updateTicketsRemainingLabel(ticketsRemaining())
                return@findInBackground
            }

            eventRequests = requests

            updateTicketsRemainingLabel(ticketsRemaining())

            Timber.d("AwardTicketsActivity:queryTicketRequests:Complete: found valid requests")

            // A new adapter is built on each successful load but gets the same map, so selections
            // made before a reload are kept.
            award_tickets_recycler.adapter = EventRequestsRecyclerViewAdapter(eventRequests as ArrayList<EventRequest>, awardedRequestsMap)

        }

    }

    /**
     * -1 is the only sentinel; any other value, including 0, selects a plural form by count and
     * also passes the count as the format argument.
     */
    private fun updateTicketsRemainingLabel(remainingTickets: Int){
        Timber.d("AwardTicketsActivity:updateTicketsRemainingLabel::  updateTicketsRemainingLabel called")

        if(remainingTickets == -1){
            Timber.e("AwardTicketsActivity:updateTicketsRemainingLabel: ERROR remainingTickets is invalid!")
            lbl_tickets_remaining.text = ""
        } else{
            lbl_tickets_remaining.text = resources
                    .getQuantityString(
                            R.plurals.txt_tickets_remaining_formatted,
                            remainingTickets, remainingTickets
                    )
        }

    }


    /**
     * Runs when the award button is tapped and opens the pickup dialog only if both checks pass.
     */
    private fun prepareAwardTickets(){
        Timber.d("AwardTicketsActivity:prepareAwardTickets::  prepareAwardTickets called")
        Timber.d("AwardTicketsActivity:prepareAwardTickets::  awardedRequestsMap map keys size = %d", awardedRequestsMap.keys.size)

        // A null event gives -1 from ticketsRemaining, so awarding also stops here when no event
        // was loaded. The selected requests' tickets must also fit in what remains.
        if(ticketsRemaining() < maxOf(1, awardedRequestsMap.values.sumOf { it.numberOfTickets })) {
            Timber.e("AwardTicketsActivity:prepareAwardTickets:: ERROR  ticketsRemaining is less than 1, warn user then bail!")
            Toast.makeText(applicationContext, "There are no tickets left, or you selected too many", Toast.LENGTH_LONG).show()
            return
        }

        // Example: with 3 tickets remaining and nothing selected, the check above compares 3 with
        // 1 and passes, so this check is what stops an empty award.
        if(awardedRequestsMap.keys.isEmpty()) {
            Timber.e("AwardTicketsActivity:prepareAwardTickets:: ERROR  awardedRequestsMap is empty, warn user then bail!")
            Toast.makeText(applicationContext, "Please select tickets to award!", Toast.LENGTH_LONG).show()
            return
        }

        //Show the pickup tickets dialog (Pickup date picker combo dialog)
        showPickupTicketsDialog()



    }

    /**
     * Shows a confirmation first; the cloud call runs only if the user taps Notify.
     */
    private fun notifyWaitList(){
        Timber.d("AwardTicketsActivity:notifyWaitList:: notifyWaitList() called")


        val textPositiveResponse: CharSequence = "Notify"
        val positiveListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
            di.dismiss()

            val params = mutableMapOf<String, Any>()
            // An empty ID is sent when no event was loaded.
            params["eventID"] = event?.objectId ?: ""


            // The returned result is ignored; only the error decides which toast is shown.
            ParseCloud.callFunctionInBackground("notifyWaitlist", params, FunctionCallback<Any>{ result, e ->
                if(e != null){
                    Timber.e("AwardTicketsActivity::notifyWaitList:done: ERROR notifyWaitlist response. Error = %s", e.localizedMessage)
                    Toast.makeText(applicationContext, "Unable to send notifications to the waitlist, please try again!", Toast.LENGTH_LONG).show()
                    return@FunctionCallback
                }

                Timber.d("AwardTicketsActivity:notifyWaitList:done:  notifyWaitlist success")

                Toast.makeText(applicationContext, "Notifications have been sent out to the waitlist!", Toast.LENGTH_LONG).show()

            })
        }


        var textNegativeResponse: CharSequence = "Cancel"
        var negativeListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
            di.dismiss()

        }

        var message = "This will send a notification to anyone who hasn't received a ticket."

        var dialog_title = "Notify Waitlist"

        FormatUtils.showAlertDialog(this, dialog_title, message, textPositiveResponse.toString(), positiveListener, textNegativeResponse.toString(), negativeListener, null, null)

    }

    /**
     * Called only from the pickup dialog's positive button after its checks pass. The keys of
     * awardedRequestsMap go as requestIDs and pickupTime's Date as the pickup deadline.
     */
    private fun awardTicketsAndNotify(){

        val params = mutableMapOf<String, Any>()
        params["requestIDs"] = awardedRequestsMap.keys
        params["pickupByDate"] = pickupTime.time

        ParseCloud.callFunctionInBackground("awardRequests", params, FunctionCallback<Any>{ result, e ->
            if(e != null){
                Timber.e("AwardTicketsActivity::awardTicketsAndNotify:done: ERROR release response. Error = %s", e.localizedMessage)
                Toast.makeText(applicationContext, "Unable to release these tickets, please try again!", Toast.LENGTH_LONG).show()
                return@FunctionCallback
            }

            //Success!
            Toast.makeText(applicationContext, "The tickets have been sent to the appropriate beneficiaries.", Toast.LENGTH_LONG).show()

            // Inside this Java callback interface, this refers to the activity, which opens the
            // admin events screen and then closes itself.
            FormatUtils.launchActivity(this, AdminEventsActivity::class.java, null)
            finish()
        })
    }



    /**
     * Builds the award confirmation dialog listing the selected requesters' names, each followed
     * by a space, plus a tappable pickup-date label that starts the date and then the time picker.
     */
    private fun showPickupTicketsDialog(){
        Timber.d("AwardTicketsActivity:showPickupTicketsDialog::  showPickupTicketsDialog called")

        val dialog_title = getString(R.string.award_and_notify)

        var user_text = ""
        for (request in awardedRequestsMap.values) {
            user_text += request.requestingUser?.name + " "
        }


        // Runs on each positive tap without dismissing the dialog, so the user can fix the date or
        // selection and tap again.
        var positiveListener = View.OnClickListener{

            Timber.d("AwardTicketsActivity:showPickupTicketsDialog:positiveListenerOnClick:  positiveButton clicked")

            val today = Calendar.getInstance()

            if(awardedRequestsMap.keys.isEmpty()) {
                Timber.e("AwardTicketsActivity:showPickupTicketsDialog:positiveListenerOnClick:: ERROR  awardedRequestsMap is empty, warn user then bail!")
                Toast.makeText(applicationContext, "Please select tickets to award!", Toast.LENGTH_LONG).show()
                return@OnClickListener
            }


            // Because pickupTime starts at activity creation, this fails unless the pickers have
            // moved it past the current time.
            if(pickupTime.before(today)) {
                Timber.e("AwardTicketsActivity:showPickupTicketsDialog:positiveListenerOnClick:: ERROR  pickup time must be in the future, warn user then bail!")
                Toast.makeText(applicationContext, "Pick-up time must be in the future!", Toast.LENGTH_LONG).show()
                return@OnClickListener
            }

            awardTicketsAndNotify()
        }


        var negativeListener = DialogInterface.OnClickListener { d, i ->
            d.dismiss()
        }


        var builder: AlertDialog.Builder = AlertDialog.Builder(this)
        var dialogView: View = layoutInflater.inflate(R.layout.dialog_award_tickets, null)

        var viewPickupDate = dialogView.findViewById<TextView>(R.id.lbl_pickup_date)
        var viewAwardees = dialogView.findViewById<TextView>(R.id.lbl_awardees)

        viewAwardees.text = user_text


        viewPickupDate.setOnClickListener {
            Timber.d("AwardTicketsActivity:showPickupTicketsDialog:viewPickupDateOnClick:  viewPickupDate clicked")

            showDatePicker(viewPickupDate)
        }

        builder.setView(dialogView)
        // The empty listener only makes the positive button exist; its real handler is attached
        // after show, once getButton can return it.
        builder.setPositiveButton(dialog_title, { _, _ ->  })
        builder.setNegativeButton("Cancel", negativeListener)

        // Back presses and outside taps cannot close the dialog, so it ends through Cancel or a
        // successful award.
        builder.setCancelable(false)
        var dialog: AlertDialog = builder.create()
        dialog.show()

        //This next bit is to allow keeping the dialog until all the conditions are met.
        var positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(positiveListener)




    }

    /**
     * Returns requests whose pickup date is before now and that are not picked up; isAwarded is
     * not checked. A null eventRequests gives an empty list.
     */
    private fun getExpiredList(): List<EventRequest> {
        Timber.d("AwardTicketsActivity:getExpiredList: getExpiredList called")
        var today: Calendar = Calendar.getInstance()


        // The fold appends matching requests to one mutable accumulator and passes it on unchanged
        // otherwise.
        var expiredList: List<EventRequest> = eventRequests?.let { it.fold(mutableListOf(), { accumList, nextElement ->

                Timber.d("AwardTicketsActivity:getExpiredList: pickup date for request = %s", nextElement.pickupDate)

                if(nextElement.pickupDate != null && nextElement.pickupDate?.let { FormatUtils.dateToCalendar(it).before(today) } == true
                        && !nextElement.isPickedUp)
                    accumList.apply { add(nextElement) }
                else
                    accumList
            })
        } ?: mutableListOf()

        Timber.d("AwardTicketsActivity:getExpiredList: expiredList size = %d", expiredList.size)

        //Only for debugging
        if(expiredList.isNotEmpty()){
            for (expiredAward in expiredList) {
                Timber.d("AwardTicketsActivity:getExpiredList: itertion, currentAwardedEvent = %s, currentAwardedUser = %s", expiredAward.requestedEvent?.eventName, expiredAward.requestingUser?.name)
            }

        }

        return expiredList
    }

    /**
     * Sends the object IDs of the expired requests to the markExpired cloud function and reloads
     * the list on success so the label and adapter reflect the change.
     */
    private fun markExpiredRequests(){
        Timber.d("AwardTicketsActivity:markExpiredRequests: markExpiredRequests called")

        expiredAwards = getExpiredList()

        if(expiredAwards.isEmpty()){
            Timber.e("AwardTicketsActivity:markExpiredRequests: expiredAwards is empty, no ticket requests to mark")
            //There is no ticket requests to mark.
            return
        }

        var expiredAwardIds = expiredAwards.map { it.objectId }
        if(!expiredAwardIds.isNullOrEmpty()){
            for(expiredAward in expiredAwardIds){
                Timber.d("AwardTicketsActivity:markExpiredRequests: expiredAward current object id = %s", expiredAward)

            }

        }

        //Mark expired
        val params = mutableMapOf<String, Any>()
        // The IDs come from the list fetched when the button was tapped, not from any reload done
        // afterwards.
        params["requestIDs"] = expiredAwardIds

        ParseCloud.callFunctionInBackground("markExpired", params, FunctionCallback<Any>{ result, e ->
            if(e != null){
                Timber.e("AwardTicketsActivity::markExpiredRequests:done: ERROR release response. Error = %s", e.localizedMessage)
                Toast.makeText(applicationContext, "Unable to mark expired requests, please try again!", Toast.LENGTH_LONG).show()
                return@FunctionCallback
            }

            //Success!
            Timber.d("AwardTicketsActivity:markExpiredRequests:done: markExpiredRequests success. Reloading the data.")

            Toast.makeText(applicationContext, "The expired tickets have been marked.", Toast.LENGTH_LONG).show()

            //Reload the data and reset.
            queryTicketRequests()

           })


    }

    /**
     * Opens a date picker preset to pickupTime's date, writes the chosen year, month and day into
     * pickupTime, then chains the time picker.
     */
    private fun showDatePicker(viewPickupDate: TextView){
        Timber.d("AwardTicketsActivity:showDatePicker: showDatePicker called")


        var year: Int = pickupTime.get(Calendar.YEAR)
        var month: Int = pickupTime.get(Calendar.MONTH)
        var day: Int = pickupTime.get(Calendar.DAY_OF_MONTH)

        var datePickerDialog = DatePickerDialog(this,DatePickerDialog.OnDateSetListener  {
            datePicker: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int ->

            Timber.d("AwardTicketsActivity:showDatePicker:OnDateSetListener OnDateSetListener triggered, showing TimeDialog next")

            pickupTime.set(Calendar.YEAR, selectedYear)
            pickupTime.set(Calendar.MONTH, selectedMonth)
            pickupTime.set(Calendar.DAY_OF_MONTH, selectedDay)


            //After user selects date, show time picker.
            showTimePicker(viewPickupDate)
        }, year, month, day)

        val datePickerView = datePickerDialog.datePicker
        val cal = Calendar.getInstance()
        // Days before today cannot be chosen, but an earlier hour today still can, so the positive
        // button's future check is still needed.
        datePickerView.minDate = cal.timeInMillis

        datePickerDialog.show()


    }

    private fun showTimePicker(viewPickupDate: TextView){
        Timber.d("AwardTicketsActivity:showDatePicker: showTimePicker called")

        // Example: a pickupTime of 14:30 opens the picker at 15:30.
        var hour: Int = pickupTime.get(Calendar.HOUR_OF_DAY) +1 //Default to one hour after the current pickup time
        var minutes: Int = pickupTime.get(Calendar.MINUTE)


        // Only hour and minute are set, so the seconds and milliseconds from pickupTime's creation
        // remain.
        var timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener{
            timePicker: TimePicker, hourofDay: Int, minute: Int ->

            Timber.d("AwardTicketsActivity:showDatePicker:OnTimeSetListener OnTimeSetListener triggered, hourofDay = %d, minute = %d", hourofDay, minute)

            pickupTime.set(Calendar.HOUR_OF_DAY, hourofDay)
            pickupTime.set(Calendar.MINUTE, minute)

            // The label is formatted in the US/Central zone, while pickupTime's fields are set in
            // the device's default zone.
            viewPickupDate.text = FormatUtils.getDateFormatted(pickupTime.time, "EEE, MMM d, yyyy 'at' hh:mm a", TimeZone.getTimeZone("US/Central"))
        }, hour, minutes, false)

        timePickerDialog.show()
    }

    //Determines total tickets, and how many tickets have already been awarded.
    private fun ticketsRemaining(): Int{

        // The -1 fallback is not used in the result, because a null event returns -1 below anyway.
        var totalTickets: Int = event?.totalTickets ?: -1

        //If the Ticket request has been awarded, subtract its tickets from the total available
        var totalAwardsMade: Int = eventRequests?.let { list ->
            list.fold(0, {
                // Requests with isAwarded unset add nothing to the running total.
                total, next ->
                if(next.isAwarded) total + next.numberOfTickets else total
            })
        } ?: 0


        // Returns -1 when there is no event, which clears the label and makes prepareAwardTickets
        // bail. Only requests with isAwarded set are counted, not the current selections in
        // awardedRequestsMap. For example, 10 total tickets with awarded requests of 2 and 1 tickets gives 7.
        return if (event != null) (totalTickets - totalAwardsMade) else -1
    }

}
