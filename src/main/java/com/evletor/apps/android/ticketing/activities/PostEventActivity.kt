package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.Base64Encoder
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_post_event.*

import java.io.File
import java.util.Calendar
import java.util.TimeZone

import timber.log.Timber

/*
    This Activity controls the Post Event screen.
 */
class PostEventActivity : AppCompatActivity() {
    /**
     * Stays null when the launching intent carries no group parcel, and then the post button does
     * nothing.
     */
    private var group: InterestGroup? = null
    private val event = InterestGroupEvent()
    /**
     * Starts at the current moment and is changed only by the date and time pickers, so an
     * untouched event date is already in the past by the time it is validated. It is kept in
     * US/Central, the zone every event time is shown in, so the picked hour is the one shown.
     */
    private val eventDate = Calendar.getInstance(TimeZone.getTimeZone("US/Central"))
    /**
     * An empty string means no image has been picked yet; validateEvent rejects the event until
     * this is filled.
     */
    private var eventImageEncoded: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_event)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val bundle = intent.extras
        group = bundle?.getParcelable(EXTRA_PARCEL_GROUP)
        // A local val lets the listeners below smart-cast the group, which a mutable property
        // cannot give them.
        val currentGroup = this.group
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        // The offset runs from 0 (fully expanded) down to -totalScrollRange, so the sum is 0 only
        // when fully collapsed. For example, a range of 300 and an offset of -300 give 0.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            if (appBarLayout.totalScrollRange + offset == 0) {
                val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
                collapsingToolbarLayout.title = "New ${currentGroup?.groupName} Event"
            } else {
                val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
                collapsingToolbarLayout.title = " " // be sure to add a space as the title to avoid visual bugs
            }
        })

        val eventBanner = findViewById<ImageView>(R.id.img_event_banner)
        eventBanner.setOnClickListener { selectImage() }

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener { selectImage() }

        // show the date picker
        val eventDate = findViewById<TextView>(R.id.txt_event_date)
        eventDate.setOnClickListener { showDatePicker() }

        val postEventButton = findViewById<Button>(R.id.btn_create_event)
        // With no group in the intent, tapping the button is ignored without any message.
        postEventButton.setOnClickListener { if (currentGroup != null) createGroupEvent(currentGroup) }
    }

    /*
        validates the current event and sends the event up to Parse.
     */
    private fun createGroupEvent(group: InterestGroup) {
        // Nothing is copied into the event and nothing is posted unless every check passes.
        if (!validateEvent()) return

        // initialize class
        val grpManager = GroupsManager()

        // set the event name, details, location & date
        this.event.eventName = findViewById<EditText>(R.id.txt_event_title).text.toString()
        this.event.eventDetails = findViewById<EditText>(R.id.txt_event_details).text.toString()
        this.event.eventLocationString = findViewById<EditText>(R.id.txt_event_location).text.toString()
        this.event.eventTime = this.eventDate.time

        // The progress UI is hidden again in the callback before any message is shown, whatever
        // the outcome.
        showProgress(true)
        grpManager.postEventToGroup(group, this.event, eventImageEncoded , { success, message ->
            showProgress(false)

            if (success) {
                // create an internal snackbar callback that closes this screen once the message is dismissed
                val customSnackbarCallback = object : Snackbar.Callback() {
                    // The screen closes only after the success message is dismissed, so the user
                    // sees it first.
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)

                        // return the user back to the previous activity
                        finish()
                    }
                }

                /* show a snack bar with info about what just happened, attach the callback above */
                showMessage(message, customSnackbarCallback)
            } else {
                showMessage(message)
            }
        })
    }

    /*
        simple validation checks to ensure a good event exists for this user.

        returns true on success, false on error.
     */
    private fun validateEvent(): Boolean {
        // The comparison is to the exact current moment, so an event later today passes but one
        // earlier today fails.
        val todaysDate = Calendar.getInstance()

        // check to be sure there IS an image
        // if an image exists, ensure there is some text in the Event title
        if (eventImageEncoded.isEmpty()) {
            showMessage("Please add an image for the event!")
        } else if (findViewById<EditText>(R.id.txt_event_title).text.isEmpty()) {
            showMessage("Please enter an event title!")
        } else if (eventDate.before(todaysDate)) {
            // The date picker blocks past days but not past hours, so this check catches an
            // earlier time on the current day.
            showMessage("This event must occur in the future!")
        } else {
            Timber.d(this.javaClass.name + ":validateEvent: " + this.javaClass.name + ":validateEvent: PASSED. Event is valid")
            return true
        }
        return false
    }

    /*
        handles the result of a permission request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Timber.d("${this.javaClass.name}:onRequestPermissionsResult: onRequestPermissionsResult triggered")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /*
        create, display, and allow the user to select an image through an image picker dialog
     */
    private fun selectImage() {
        // create the image picker object, limit it to one image
        ImagePicker.create(this)
                .single()
                .limit(1)
                .showCamera(true)
                .imageDirectory("Camera")   // directory name for captured image
                .enableLog(true)
                .start(REQUEST_CODE_IMAGE_PICKER) // start image picker activity with request code

        // activity will detect a request code of REQUEST_CODE_IMAGE_PICKER with a result of RESULT_OK
    }

    /*
        if an image returns, encode it as a base-64 string and show it in the event banner
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("${javaClass.name}:onActivityResult: onActivityResult called. requestCode  = $requestCode")

        // A cancelled picker or any other request code ends here and leaves the current image
        // unchanged.
        if (requestCode == REQUEST_CODE_IMAGE_PICKER && resultCode == RESULT_OK) {
            Timber.d("${javaClass.name}:onActivityResult: Success, REQUEST_CODE_IMAGE_PICKER matches and RESULT_OK")
            val images = ImagePicker.getImages(data)
            if (images.isNullOrEmpty()) {
                Timber.e("${javaClass.name}:onActivityResult: ERROR images list is null or empty, bail!")
                return
            }

            // only the first picked image is used
            val image = images[0]
            encodeImage(image)
        } else {
            Timber.e("${javaClass.name}:onActivityResult: ERROR, something went wrong")
        }
    }

    /*
        run the image through the image encoder class and store it as a base64 image string.
     */
    private fun encodeImage(image: Image) {
        //TODO: Do a deferred call instead of blocking the UI thread with this

        // encode the image
        val file = File(image.path)
        // This encoded string is what validateEvent checks and what is sent with the event.
        eventImageEncoded = Base64Encoder.encodeWithStream(file)

        // show them what was actually saved
        refreshEventBanner(image.path)
    }

    /*
        sets the event banner image by using Glide
     */
    private fun refreshEventBanner(path: String) {
        // An empty path skips loading and keeps whatever banner is already shown.
        if (path.isNotEmpty()) {

            // Glide requests made with the application context follow the application lifecycle
            // rather than this activity's.
            Glide.with(applicationContext)
                    .load(path)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.img_event_banner))
        }
    }

    /*
        display a date picker dialog, call show time dialog after a date was selected
     */
    private fun showDatePicker() {
        Timber.d(this.javaClass.name + ":showDatePicker: showDatePicker called")

        // fetch the currently set event date
        val year = eventDate.get(Calendar.YEAR)
        val month = eventDate.get(Calendar.MONTH)
        val day = eventDate.get(Calendar.DAY_OF_MONTH)

        // Only the calendar date changes here; hour and minute keep their old values until the
        // time picker sets them.
        val datePickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            Timber.d(javaClass.name + ":showDatePicker:OnDateSetListener OnDateSetListener triggered, showing TimeDialog next")
            eventDate.set(Calendar.YEAR, selectedYear)
            eventDate.set(Calendar.MONTH, selectedMonth)
            eventDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            // The time picker opens straight away, so picking a date always leads to picking a
            // time.
            showTimePicker()
        }

        // limit is set to the current date
        val dialog = DatePickerDialog(this, datePickerListener, year, month, day)
        val datePicker = dialog.datePicker
        val calendarToday = Calendar.getInstance()
        // Days before today cannot be chosen. Times earlier today still can, and validateEvent
        // rejects those.
        datePicker.minDate = calendarToday.getTimeInMillis()

        dialog.show()
    }

    /*
        a simple time picker.
     */
    private fun showTimePicker() {
        val timePickerListener = TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMin ->
            eventDate.set(Calendar.HOUR_OF_DAY, selectedHour)
            eventDate.set(Calendar.MINUTE, selectedMin)
            // Seconds and milliseconds are cleared so the stored time is exactly the chosen
            // minute, for example 17:00:00.000.
            eventDate.set(Calendar.SECOND, 0)
            eventDate.set(Calendar.MILLISECOND, 0)

            // update the Event Date text view
            setEventTimeText()
        }

        // Opens at 17:00 in 12-hour mode; false turns off the 24-hour view.
        val timePickerDialog = TimePickerDialog(this, timePickerListener, 17, 0, false)
        timePickerDialog.show()
    }

    /*
        posts the text back to the screen into the Event Date text view
     */
    private fun setEventTimeText() {
        val eventDateTextView = findViewById<TextView>(R.id.txt_event_date)

        // The text is always shown in US/Central time, the zone eventDate itself uses.
        eventDateTextView.setText(FormatUtils.getDateFormatted(eventDate.time, "EEE, MMM d 'at' hh:mm a", TimeZone.getTimeZone("US/Central")))
    }

    /**
     * The default callback adds no behaviour on dismiss. The date field only anchors the snackbar
     * to this screen's layout.
     */
    fun showMessage(msg: String, onDismissCallback: Snackbar.Callback = Snackbar.Callback()) {
        Snackbar.make(findViewById(R.id.txt_event_date), msg, Snackbar.LENGTH_SHORT)
                .setAction("Action", null)
                .addCallback(onDismissCallback)
                .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Timber.d(javaClass.name + ":onOptionsItemSelected: Option Item was selected")

        when (item.itemId) {
        // respond to the action bar's Up/Home button
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /*
        shows the progress UI and hides the create event button.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and set again when the fade ends, so the final state holds
        // even if the animation is cut short.
        btn_create_event.visibility = if (show) View.GONE else View.VISIBLE
        btn_create_event.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The end listener can run after the layout is gone, so the view lookup is checked
                // first.
                if(btn_create_event != null)
                    btn_create_event.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

        post_event_progress.visibility = if (show) View.VISIBLE else View.GONE
        post_event_progress.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if(post_event_progress != null)
                    post_event_progress.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    companion object {
        /**
         * Used to pick out this screen's image picker result in onActivityResult.
         */
        const val REQUEST_CODE_IMAGE_PICKER = 831
        const val EXTRA_PARCEL_GROUP = "extra_parcel_group"
    }
}
