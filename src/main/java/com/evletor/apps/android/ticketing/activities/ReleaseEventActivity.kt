/*
 * Lets a user release a ticketed event passed in through the intent, or mark it reserved, by
 * editing the event and saving it through Parse. onCreate reads the event, fills the header, sets
 * up the ticket counter and starts an async query for groups. The counter, the date and time
 * pickers and the group dialog each write into activity fields: ticketCount, requestCloseDateTime
 * and groupsCheckedMap. The send button turns the checked positions into a group list,
 * validateEventRelease checks the fields, and saveAndSendNotifications writes them to the event,
 * saves it and only then calls a cloud function with the event id. The reserved switch saves the
 * event right away with its new status and hides the release controls.
 */
package com.evletor.apps.android.ticketing.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.EndUserGroup
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.google.android.material.appbar.AppBarLayout
import com.hariofspades.incdeclibrary.IncDecImageButton
import com.parse.FunctionCallback
import com.parse.ParseACL
import com.parse.ParseCloud
import com.parse.ParseException

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_release_event.*

import timber.log.Timber

class ReleaseEventActivity : AppCompatActivity() {
    /**
     * Read from the "event_parcel" extra in onCreate. Every later use goes through ?., so a
     * missing event turns field writes and saves into no-ops.
     */
    var event: Event? = null
    /**
     * Kept in step with the counter by its value-change listener. It starts at 12 to match the
     * counter's start value, so it stays 12 if the user never touches the counter.
     */
    private var ticketCount: Int = 12
    /**
     * Holds the registration close moment. onCreate replaces it with the event date or now, the
     * date and time pickers edit it in place, and on release it is written to requestCutOffDate.
     */
    private var requestCloseDateTime: Calendar = Calendar.getInstance()
    /**
     * Filled by queryGroups in groupName order. It stays empty if the query fails or returns
     * nothing.
     */
    private var groupsList: List<EndUserGroup> = ArrayList()
    /**
     * Maps a position in groupsList to whether that group is checked. mutableMapOf keeps insertion
     * order and keys are inserted from 0 to n-1, so the values line up with the dialog's item
     * order.
     */
    private val groupsCheckedMap: MutableMap<Int, Boolean> = mutableMapOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("ReleaseEventActivity:onCreate:: onCreate called")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_event)
        setSupportActionBar(findViewById(R.id.release_toolbar))

        val bundle = intent?.extras
        event = bundle?.getParcelable("event_parcel")
        // With no event, the header, the counter setup and the group query are skipped, but the
        // listeners below are still attached.
        if(event == null) {
            Timber.e("ReleaseEventActivity:onCreate:: ERROR event is NULL")
        }
        else {
            Timber.d("ReleaseEventActivity:onCreate:: event is valid, load details")
            loadEventDetails(event)
            setupTicketCounter()

            // Query Groups
            queryGroups()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        app_bar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val scrollRange = appBarLayout.totalScrollRange
                // verticalOffset runs from 0 down to minus totalScrollRange, so the sum is zero
                // only when the bar is fully collapsed. For example, range 300 and offset -300
                // give zero and show the event name or the fallback; otherwise a single space is
                // shown.
                if (scrollRange + verticalOffset == 0) {
                    toolbar_layout.title = event?.eventName ?: "AAC Event"
                } else {
                    toolbar_layout.title = " "
                }
            }
        })

        // Registration Close Date Field
        requestCloseDateTime = event?.eventDate?.let { FormatUtils.dateToCalendar(it) } ?: Calendar.getInstance()
        // The close date defaults to the event's own date, or to now when the event or its date is
        // null. It is displayed in US/Central time whatever the device zone.
        registration_close_date__text.text = FormatUtils.getDateFormatted(requestCloseDateTime.time, "EEE, MMM d, yyyy 'at' hh:mm a", TimeZone.getTimeZone("US/Central"))

        container_event_close.setOnClickListener {
            Timber.d("ReleaseEventActivity:registration_close_date__text:OnClick: registration_close_date__text onClick triggered")
            showDatePicker()
        }

        // A reserved event opens with the switch on and the release controls hidden, the same
        // state the switch listener produces.
        if (event?.eventStatus == Event.EVENT_STATUS_RESERVED) {
            reserved_switch.isChecked = true

            setContainersVisibility(View.GONE)
        }

        reserved_switch.setOnClickListener{
            Timber.d("ReleaseEventActivity:reserved_switch:setOnClickListener: registration_close_date__text onClick triggered")

            val containersVisibility: Int

            // isChecked already holds the new state when the click listener runs, so on means
            // reserve and off means reopen.
            if (reserved_switch.isChecked) {
                event?.eventStatus = Event.EVENT_STATUS_RESERVED

                containersVisibility = View.GONE
            }
            else {
                event?.eventStatus = Event.EVENT_STATUS_OPEN

                containersVisibility = View.VISIBLE

            }


            // The status change is saved at once, separately from the release flow. The save
            // result is only logged and never shown to the user.
            Timber.d("ReleaseEventActivity:reserved_switch:setOnClickListener: save event with new status = %d", event?.eventStatus)

            // save the event value
            event?.saveInBackground {
                e ->
                if(e != null) {
                    Timber.e("ReleaseEventActivity:reserved_switch:event:saveInBG: ERROR saving the event after revervation switch trigger ")

                } else {
                    Timber.e("ReleaseEventActivity:reserved_switch:event:saveInBG: SUCCESSFULLY UPDATED event ")
                }

            }

            // Runs right after the background save starts, so the controls change without waiting
            // for its result.
            setContainersVisibility(containersVisibility)
        }

        container_select_groups.setOnClickListener {
            Timber.d("ReleaseEventActivity:container_ticket_counter:OnClick: container_ticket_counter onClick triggered")

            // groupsList is empty until queryGroups returns results, so taps before that only log.
            if(groupsList.isNotEmpty()) {
                showSelectGroupsListDialog(groupsList)
            } else {
                Timber.e("ReleaseEventActivity:onCreate:: ERROR groupsList is NULL or empty")
            }
        }

        btn_send_notifications.setOnClickListener {
            // The map is empty until the groups query succeeds.
            if(groupsCheckedMap.entries.isEmpty()) {
                Timber.e("ReleaseEventActivity:btn_send_notifications:onClick: ERROR groupsCheckedMap is NULL or empty")
            }
            else {

                var isGroupSelected: Boolean = false
                var groupsSelected: MutableList<EndUserGroup> = mutableListOf()

                // Each true entry's key is a position in groupsList. For example, {0:false,
                // 1:true, 2:true} selects the second and third groups.
                groupsCheckedMap.entries.forEach {
                    if(it.value) {
                        Timber.d("ReleaseEventActivity:btn_send_notifications:onClick: it.value is true, set groupSelected to true populate groups to save")
                        isGroupSelected = true
                        // groupsList[it.key] needs every key to be a valid position, and
                        // queryGroups builds the keys from that same list.
                        groupsSelected.add(groupsList[it.key])
                    }
                }

                if(isGroupSelected && groupsSelected.isNotEmpty()) {
                    // initiate parse cloud notifications
                    Timber.d("ReleaseEventActivity:btn_send_notifications:onClick: a group was selected, call parsecloud SEND_NOTIFICATIONS")

                    // Validation, saving and the cloud call all happen inside
                    // saveAndSendNotifications.
                    saveAndSendNotifications(groupsSelected)
                }
                else {
                    Timber.e("ReleaseEventActivity:btn_send_notifications:onClick: ERROR, a group must be selected.")
                    Toast.makeText(applicationContext,"Please select at least 1 group to allocate tickets to!", Toast.LENGTH_LONG).show()
                }


            }
        }
    }

    /**
     * Shows or hides all four release containers together. The reserved switch is not among them.
     */
    private fun setContainersVisibility(visibility: Int) {
        container_event_close.visibility = visibility
        container_ticket_counter.visibility = visibility
        container_select_groups.visibility = visibility
        container_notification_action.visibility = visibility
    }


    /**
     * Checks run in order and only the first failure is toasted. ticketCount starts at the
     * counter's start value of 12 and follows the counter.
     */
    private fun validateEventRelease(groupsToSend: List<EndUserGroup>) : Boolean {

        Timber.d("ReleaseEventActivity:validateEventRelease:: validateEventRelease called")
        var valid: Boolean = false

        val nowDateTime = Calendar.getInstance()

        Timber.d("ReleaseEventActivity:validateEventRelease:: requestCloseDateTime = %s, nowDateTIme = %s ", requestCloseDateTime.time.toString(), nowDateTime.time.toString())
        Timber.d("ReleaseEventActivity:validateEventRelease:: requestCloseDateTime.before(now) value = %s ", requestCloseDateTime.before(nowDateTime).toString())

        // before() compares instants, so a close time one minute before now fails and one a minute
        // after now passes.
        if(ticketCount < 1) {
            Timber.e("ReleaseEventActivity:validateEventRelease:: Please allocate at least 1 ticket")
            Toast.makeText(applicationContext,"Please allocate at least 1 ticket!", Toast.LENGTH_LONG).show()
        } else if (requestCloseDateTime.before(nowDateTime)) {
            Timber.e("ReleaseEventActivity:validateEventRelease:: Request cutoff date must be in the future")
            Toast.makeText(applicationContext,"Request cutoff date must be in the future!", Toast.LENGTH_LONG).show()
        } else if (groupsToSend.isEmpty()) {
            Timber.e("ReleaseEventActivity:validateEventRelease:: Please select at least 1 group to allocate tickets to!")

            Toast.makeText(applicationContext,"Please select at least 1 group to allocate tickets to!", Toast.LENGTH_LONG).show()
        } else {
            Timber.d("ReleaseEventActivity:validateEventRelease:: validateEventRelease PASSED. Event is valid")
            valid = true
        }

        return valid

    }

    private fun saveAndSendNotifications(groupsToSend: List<EndUserGroup>) {

        Timber.d("ReleaseEventActivity:saveAndSendNotifications:: saveAndSendNotifications called")

        // Nothing is written to the event unless every check passes.
        if(!validateEventRelease(groupsToSend)) {

            Timber.e("ReleaseEventActivity:saveAndSendNotifications:: ERROR validation failed, bail!")
            return
        }



        Timber.d("ReleaseEventActivity:saveAndSendNotifications:: valid is TRUE, proceed to save the event ParseObject & release notifications")

        // set all the fields from the form and save the event to parse db of events for the group. then call parse cloud to send notifications
        event?.totalTickets = ticketCount
        event?.requestCutOffDate = requestCloseDateTime.time
        event?.releasedGroups = groupsToSend
        // These writes change the event only in memory. They reach the server through the save
        // below, and the event is saved with the released status.
        event?.eventStatus = Event.EVENT_STATUS_RELEASED

        // A fresh ACL replaces any existing one: anyone may read the event, and only the "Events
        // Team" role may write it.
        event?.acl = ParseACL()
        event?.acl?.setPublicReadAccess(true)
        event?.acl?.setRoleWriteAccess("Events Team", true)


        // Save the event
        event?.saveInBackground { e ->
            // if error, toast! and return
            if (e != null) {
                Timber.e("EventDetailActivity::saveAndSendNotifications: Error! Failed to save event for notifications. msg = %s", e.localizedMessage)
                Toast.makeText(applicationContext, "Unable to release events, please try again!", Toast.LENGTH_LONG).show()


                // If the save fails, the cloud function is not called and the activity stays open
                // so the user can retry.
                return@saveInBackground
            }

            // Success, save the event object
            Timber.d("ReleaseEventActivity:saveAndSendNotifications:saveInBackground: saveInBackground SUCCESS. Call Parse Send Notificaitons")

            // Prepare Params
            val functionParams =
                mutableMapOf<String, Any?>(
                    "eventID" to event?.objectId

                )

            // Called only after the save succeeds. The only parameter is the event's objectId,
            // read once the save has completed.
            ParseCloud.callFunctionInBackground("notifyReleasedEvent", functionParams, object : FunctionCallback<Any> {
                override fun done(`object`: Any?, e: ParseException?) {
                    if (e != null) {
                        Timber.e("EventDetailActivity::saveAndSendNotifications:done: ERROR release response. Error = %s", e.localizedMessage)

                        Toast.makeText(applicationContext, "Unable to release events, please try again!", Toast.LENGTH_LONG).show()

                        // On failure the event stays saved as released, but the user is kept on
                        // this screen.
                        return
                    }

                    // if success, end the activity
                    Toast.makeText(applicationContext, "This event has been released to the appropriate groups.", Toast.LENGTH_LONG).show()

                    // On success the admin events screen opens and this activity finishes, so Back
                    // does not return here.
                    FormatUtils.launchActivity(this@ReleaseEventActivity, AdminEventsActivity::class.java, null)
                    this@ReleaseEventActivity.finish()
                }

            })
        }

    }

    private fun queryGroups() {

        Timber.d("ReleaseEventActivity:queryGroups:: queryGroups called")

        val query = EndUserGroup.getQuery()
        // Sorting fixes the order that both the dialog names and the map keys follow.
        query.orderByAscending("groupName")
        query.findInBackground { groupsQueryList, e ->
            if (e != null) {
                Timber.e("queryGroups: Error! Failed to get groups. msg = %s", e.localizedMessage)
            } else {

                if(groupsQueryList != null && groupsQueryList.isNotEmpty()) {

                    Timber.d("ReleaseEventActivity:queryGroups:Complete: found valid groups")
                    groupsList = groupsQueryList
                    // Each position from 0 to n-1 starts unchecked. For example, three groups give
                    // {0:false, 1:false, 2:false}.
                    var itemNum = 0
                    this@ReleaseEventActivity.groupsList.forEach {
                        groupsCheckedMap[itemNum++] = false
                    }
                }
                else {
                    Timber.e("queryGroups: Error! Groups list is null or empty.")
                }


            }

        }


    }

    private fun showSelectGroupsListDialog(groups: List<EndUserGroup>) {

        Timber.d("ReleaseEventActivity:showSelectGroupsListDialog:: showSelectGroupsListDialog called")

        // Both collections are filled by the same query callback, so they are either both empty or
        // both filled.
        if(groupsList.isEmpty() || groupsCheckedMap.isEmpty()) {
            return
        }

        // Names are placed at the same positions as their groups, so dialog item i is
        // groupsList[i].
        val groupNames = arrayOfNulls<String>(groups.size)

        var idx = 0;
        groups.forEach { group ->
            groupNames[idx++] = group.groupName
        }

        Timber.d("ReleaseEventActivity::showSelectGroupsListDialog:: groupsCheckedMap after INIT, keyset size = %d", groupsCheckedMap.keys.size)

        // The checked array is built from the map's values in key order, so reopening the dialog
        // shows the earlier choices. The listener's which is the item position and is used
        // directly as the map key.
        AlertDialog.Builder(this)
            .setTitle("Release Tickets to:") // dialog title
            .setMultiChoiceItems(groupNames, groupsCheckedMap.values.toBooleanArray()) { _, which, isChecked ->
                // user checked an item
                Timber.d("ReleaseEventActivity::ListItemonClick:: An item on the dialog List has been clicked")
                Timber.d("ReleaseEventActivity::ListItemonClick:: State selected = %s", groupNames[which])
                groupsCheckedMap[which] = isChecked
                Timber.d("ReleaseEventActivity::ListItemonClick:: groupsCheckedMap keyset size = %d", groupsCheckedMap.keys.size)


            }
            .setOnDismissListener { dialog ->

                Timber.d("ReleaseEventActivity::setOnDismissListener:: Group picker dialog dismissed")
                // Recounts the checked groups on every dismissal. For example, two of three
                // checked passes 2 as both the quantity and the format argument of the plural
                // string.
                var numSelected = 0
                groupsCheckedMap.entries.forEach { entry ->
                    Timber.d("ReleaseEventActivity::setOnDismissListener:: Current groupsCheckedMap index: %d is %s", entry.key,entry.value.toString())
                    if(entry.value) numSelected++ }


                val releasedText = resources.getQuantityString(R.plurals.txt_released_groups_formatted, numSelected, numSelected)
                view_release_groups.text = releasedText

            }
            .show()

            }


    private fun loadEventDetails(theEvent: Event?) {

        if (theEvent != null) {

            event_title.text = theEvent.eventName
            event_date.text = theEvent.getEventDateFormatted()
            // Basketball and any type not matched below keep this default header.
            var imageResourceId = R.drawable.mavericks_header

            when (theEvent.eventType) {
                Event.EVENT_TYPE_BASKETBALL -> imageResourceId = R.drawable.mavericks_header
                Event.EVENT_TYPE_HOCKEY -> imageResourceId = R.drawable.stars_header
                Event.EVENT_TYPE_CONCERT -> imageResourceId = R.drawable.concert_header

            }

            // Loads the drawable as a bitmap decoded in ARGB_8888 and center-cropped to fill
            // backdrop.
            Glide.with(applicationContext).load(imageResourceId)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(backdrop)
        }

    }

    /**
     * Configures the counter widget and links it to ticketCount. It is called only when an event
     * was loaded.
     */
    private fun setupTicketCounter() {


        // IncDecImageButton library

        // Ticket count incrementer and decrementer
        incdecInt.setConfiguration(
            0,
            IncDecImageButton.TYPE_INTEGER,
            IncDecImageButton.DECREMENT,
            IncDecImageButton.INCREMENT
        )

        incdecInt.setupValues(
            1f,
            12f,
            1f,
            12f
        )

        incdecInt.enableLongPress(
            true,
            true,
            500
        )


        // ticketCount follows the counter from its start value.
        incdecInt.setOnValueChangeListener { view, oldValue, newValue ->
            ticketCount = newValue.toInt()

        }


        // Ending of Ticket count incrementer and decrementer
    }

    /**
     * Opens a date picker seeded from requestCloseDateTime that cannot go before the current day.
     * A chosen date is written into the calendar, then the time picker opens.
     */
    private fun showDatePicker() {
        Timber.d("ScheduleEventActivity:showDatePicker: showDatePicker called")

        val year = requestCloseDateTime.get(Calendar.YEAR)
        val month = requestCloseDateTime.get(Calendar.MONTH)
        val day = requestCloseDateTime.get(Calendar.DAY_OF_MONTH)

        val dateSelectionListner = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            Timber.d("ScheduleEventActivity:showDatePicker:OnDateSetListener OnDateSetListener triggered, showing TimeDialog next")

            // Only the date fields change here. Hour, minute and seconds keep their earlier values
            // until the time picker sets hour and minute.
            requestCloseDateTime.set(Calendar.YEAR, year)
            requestCloseDateTime.set(Calendar.MONTH, monthOfYear)
            requestCloseDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth)


            showTimePicker()

        }

        val dialog = DatePickerDialog(this, dateSelectionListner, year, month, day)
        val datePicker = dialog.datePicker

        // current date as min date
        datePicker.minDate = Calendar.getInstance().timeInMillis

        dialog.show()

    }

    /**
     * Second step of choosing the close moment, opened only after a date is set. The picked hour
     * and minute complete requestCloseDateTime.
     */
    private fun showTimePicker() {

        Timber.d("ScheduleEventActivity:showDatePicker: showTimePicker called")

        var startTimeHour = requestCloseDateTime.get(Calendar.HOUR_OF_DAY)
        // The picker opens one hour after the stored time. For example, a stored 14:30 shows
        // 15:30.
        startTimeHour = startTimeHour + 1
        val startTimeMinute = requestCloseDateTime.get(Calendar.MINUTE)



        val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minuteOfHour ->

            Timber.d("ScheduleEventActivity:showDatePicker:OnTimeSetListener OnTimeSetListener triggered, hourofDay = %d, minute = %d", hourOfDay, minuteOfHour)
            requestCloseDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
            requestCloseDateTime.set(Calendar.MINUTE, minuteOfHour)

            // The label is refreshed only here, after a time is picked, with the same format and
            // zone as onCreate.
            registration_close_date__text.text = FormatUtils.getDateFormatted(requestCloseDateTime.time, "EEE, MMM d, yyyy 'at' hh:mm a", TimeZone.getTimeZone("US/Central"))

        }


        // false selects 12-hour mode, matching the hh:mm a label format.
        TimePickerDialog(this,
            timeSetListener, startTimeHour, startTimeMinute, false).show()
    }


    /**
     * Inflates menu_events. Only the home item is handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_events, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Timber.d("Option Item was selected")

        // Handle item selection
        return when (item.itemId) {
            // Up behaves like Back and returns to whatever screen is below this one on the back
            // stack.
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                Timber.d("Option Home.. Proceed to the main activity")
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
