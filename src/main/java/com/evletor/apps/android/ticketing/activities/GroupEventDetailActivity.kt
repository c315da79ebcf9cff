/*
 * Shows one interest-group event that arrives as a parcelable intent extra, and lets the current
 * user RSVP to it or cancel through a Parse cloud function. onCreate reads the event and hands it
 * to setEventFields, which fills the text, date, count and banner views, works out userAttending
 * from the event's RSVP list and repaints the button. A button click calls attendEvent with the
 * opposite of userAttending; on success it flips that flag, repaints, and refetches the event so
 * setEventFields runs again. An app-bar offset listener switches the collapsing title and shows or
 * hides the date card, using mAnimState so repeated offset callbacks do not restart a transition
 * already heading the same way.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.util.Linkify
import android.view.View
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.EventDateView
import com.evletor.apps.android.ticketing.helpers.pluralize
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.parse.FunctionCallback
import com.parse.ParseCloud
import timber.log.Timber

class GroupEventDetailActivity : AppCompatActivity() {
    /**
     * Stays null when the intent has no parcel under EXTRA_GROUP_EVENT_PARCEL; then no fields are
     * filled.
     */
    var event: InterestGroupEvent? = null
    /**
     * Written by checkRSVP from the event's RSVP list and by attendEvent after a successful call;
     * it picks the button label and the value the next click sends.
     */
    var userAttending: Boolean = false

    val LINEAR_OUT_SLOW_IN_INTERPOLATOR: Interpolator = LinearOutSlowInInterpolator()
    val FAST_OUT_LINEAR_IN_INTERPOLATOR: Interpolator = FastOutLinearInInterpolator()

    /**
     * One state field serves both showAnchorCard and hideAnchorCard, so a show can reverse a
     * running hide and the other way round.
     */
    val ANIM_STATE_NONE = 0
    val ANIM_STATE_HIDING = 1
    val ANIM_STATE_SHOWING = 2

    /**
     * Milliseconds; converted to Long where ViewPropertyAnimator needs it.
     */
    val SHOW_HIDE_ANIM_DURATION = 300

    /**
     * Goes back to ANIM_STATE_NONE only in the animation end callbacks.
     */
    var mAnimState = ANIM_STATE_NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_event_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val bundle = intent.extras
        event = bundle?.getParcelable(EXTRA_GROUP_EVENT_PARCEL)

        if (event != null) {
            setEventFields(event)
        }
        val fab = findViewById<Button>(R.id.btn_rsvp)
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                attendEvent(!userAttending)
            }
        })

        val appbar = findViewById<AppBarLayout>(R.id.app_bar)
        appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // verticalOffset runs from 0 when fully expanded down to -scrollRange when
                // collapsed, so the sum is the collapsible height still showing; with a range of
                // 600 and an offset of -450 it is 150, which takes the collapsed branch.
                val scrollRange = appBarLayout.getTotalScrollRange()
                Timber.d(this@GroupEventDetailActivity::class.java.name + ":appBarOnOffsetChangedListener: " + " scrollRange + verticalOffset = " + (scrollRange + verticalOffset))
                // The threshold is 200 raw pixels, not dp.
                if (scrollRange + verticalOffset <= 200) {
                    val layout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
                    layout.setTitle("Event Details")

                    val anchor_view = findViewById<RelativeLayout>(R.id.parent_event_date)
                    hideAnchorCard(anchor_view)
                } else {
                    val layout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
                    layout.setTitle(" ")
                    val anchor_view = findViewById<RelativeLayout>(R.id.parent_event_date)

                    showAnchorCard(anchor_view)
                }
            }
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    /**
     * Runs from onCreate and again after the post-RSVP refetch. checkRSVP must run before
     * updateRSVPButton, because the button reads the userAttending value that checkRSVP writes.
     */
    private fun setEventFields(event: InterestGroupEvent?) {

        setEventDateView(event)

        val eventName = event?.eventName
        val eventNameTxt = findViewById<TextView>(R.id.txt_group_event_title)
        eventNameTxt.setText(eventName)

        val eventLocation = event?.eventLocationString
        val eventLocationTxt = findViewById<TextView>(R.id.txt_group_event_location)
        eventLocationTxt.setText(eventLocation)

        // A null RSVP list counts as 0 people; the number and the phrase from pluralize are joined
        // with a space, for example 3 gives "3 " followed by the chosen ending.
        val peopleAttending = event?.usersRSVPComing?.size ?: 0
        val peopleTxtEnding = pluralize("person is going", peopleAttending, "people are going")
        val peopleAttendingTxt = findViewById<TextView>(R.id.txt_group_event_rsvps)
        peopleAttendingTxt.setText("" + peopleAttending + " " + peopleTxtEnding)

        val eventDetails = event?.eventDetails
        val eventDetailsTxt = findViewById<TextView>(R.id.txt_group_event_details)
        eventDetailsTxt.setText(eventDetails)

        // Runs after setText so the links are added to the details text just set; Linkify.ALL
        // matches web URLs, email addresses, phone numbers and map addresses.
        LinkifyCompat.addLinks(findViewById<TextView>(R.id.txt_group_event_details), Linkify.ALL)

        checkRSVP()
        updateRSVPButton()
        refreshEventBanner()
    }

    /**
     * Compares each RSVP user's objectId with the current user's and stops at the first match; a
     * null or empty list leaves the result false.
     */
    private fun checkRSVP() {
        val currUser = User.getCurrentUser()
        var isAttending = false

        if (event?.usersRSVPComing != null && event?.usersRSVPComing?.isNotEmpty()!!) {
            for (user in event?.usersRSVPComing!!) {
                if (user.objectId == currUser.objectId) {
                    isAttending = true
                    break
                }
            }
        }

        userAttending = isAttending
    }

    private fun updateRSVPButton() {
        val txtView = findViewById<TextView>(R.id.txt_attending)
        val btnView = findViewById<Button>(R.id.btn_rsvp)

        // The fill colour is changed only when the button has a background; without one, only the
        // label and the text change.
        val btnBackground: GradientDrawable? = btnView.background as GradientDrawable?

        if (userAttending) {
            // Both branches use the same text colour; only the message, the label and the button
            // fill differ.
            txtView.setText("You are going to this event")
            txtView.setTextColor(ContextCompat.getColor(txtView.context, R.color.colorCESBlue))
            btnView.setText("Cancel RSVP")

            if (btnBackground != null) {
                btnBackground.setColor(ContextCompat.getColor(txtView.context, R.color.colorCESMaterial))
            }
        } else {
            txtView.setText("Feel like going to this event?")
            txtView.setTextColor(ContextCompat.getColor(txtView.context, R.color.colorCESBlue))
            btnView.setText("RSVP")

            if (btnBackground != null) {
                btnBackground.setColor(ContextCompat.getColor(txtView.context, R.color.colorMaterialBlack))
            }
        }
    }

    /**
     * Clears the date container before adding a new EventDateView, so repeated calls never stack
     * views; when eventTime is null, whatever the container already holds stays.
     */
    private fun setEventDateView(event: InterestGroupEvent?) {
        val eventTime = event?.eventTime

        if (eventTime != null) {
            findViewById<RelativeLayout>(R.id.parent_event_date).removeAllViews()

            val edv = EventDateView(this)

            edv.setEventDay(eventTime)
            edv.setEventTime(eventTime)
            edv.setEventMonth(eventTime)

            findViewById<RelativeLayout>(R.id.parent_event_date).addView(edv)
        }
    }

    /**
     * Shows progress before the cloud call, and the callback hides it first on every outcome. On
     * error userAttending is left unchanged, so the button still offers the same action.
     */
    private fun attendEvent(attend: Boolean) {
        showRSVPProgress(true)
        val params = mutableMapOf<String, Any?>()
        params.put("eventID", event?.objectId)
        params.put("rsvp", attend)
        ParseCloud.callFunctionInBackground("rsvpForEvent", params, FunctionCallback<Any> { output, error ->
            showRSVPProgress(false)
            if (error != null) {
                Timber.e(this.javaClass.name + "::attendEvent:done: ERROR rsvp response. Error = " + error.localizedMessage)
                showMessage("Unable to rsvp for event, please try again!")
                return@FunctionCallback
            }
            val msg: String

            // The new state comes from the value that was requested, not from the function's
            // output, which is ignored.
            if (attend) {
                userAttending = true
                msg = "You are now scheduled to attend this event!"
            } else {
                userAttending = false
                msg = "You have been removed from the attendees list!"
            }

            updateRSVPButton()
            showMessage(msg)
            // The attendee list changed on the server; the fetched event redraws the count.
            event?.fetchInBackground<InterestGroupEvent> { _, e -> if (e == null) setEventFields(event) }
        })
    }

    /**
     * With no header image the URL is empty and nothing loads, so the backdrop keeps what the
     * layout gives it. Glide is given the application context, so the request follows the
     * application lifecycle rather than this activity's.
     */
    private fun refreshEventBanner() {
        var url: String = event?.eventHeaderImage?.url ?: ""

        if (url.length > 0) {
            Glide.with(applicationContext)
                    .load(url)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.backdrop))
        }
    }

    /**
     * Animates only once the view has been laid out and is not in the layout editor preview;
     * otherwise callers jump straight to the final state.
     */
    private fun shouldAnimateVisibilityChange(mView: View): Boolean {
        return (ViewCompat.isLaidOut(mView) && !mView.isInEditMode())
    }

    /**
     * Combines visibility with mAnimState: a visible card in the HIDING state returns false, so a
     * show request goes ahead and reverses the hide.
     */
    private fun isOrWillBeShown(mView: View): Boolean {
        if (mView.visibility != View.VISIBLE) {
            // If we not currently visible, return true if we're animating to be shown
            return mAnimState == ANIM_STATE_SHOWING
        } else {
            // Otherwise if we're visible, return true if we're not animating to be hidden
            return mAnimState != ANIM_STATE_HIDING
        }
    }

    private fun isOrWillBeHidden(mView: View): Boolean {
        if (mView.visibility == View.VISIBLE) {
            // If we currently visible, return true if we're animating to be hidden
            return mAnimState == ANIM_STATE_HIDING
        } else {
            // Otherwise if we're hidden, return true if we're not animating to be shown
            return mAnimState != ANIM_STATE_SHOWING
        }
    }

    /**
     * Cancels any running animation before starting its own, so a hide in progress is taken over
     * from its current scale and alpha.
     */
    private fun showAnchorCard(mView: View) {
        if (isOrWillBeShown(mView)) {
            // If we are already showing, or are animating to show, then ignore
            return
        }

        // Cancel any current animation
        mView.animate().cancel()

        if (shouldAnimateVisibilityChange(mView)) {
            // Assigned after cancel so the cancelled animation's end callback, which resets the
            // state to NONE, cannot overwrite it.
            mAnimState = ANIM_STATE_SHOWING

            if (mView.visibility != View.VISIBLE) {
                // If the view isn't visible currently, we'll animate it from a single pixel
                mView.setAlpha(0f)
                mView.setScaleY(0f)
                mView.setScaleX(0f)
            }

            mView.animate()
                    .scaleX(1f).scaleY(1f)
                    .alpha(1f)
                    .setDuration(SHOW_HIDE_ANIM_DURATION.toLong())
                    .setInterpolator(LINEAR_OUT_SLOW_IN_INTERPOLATOR)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            // The card is made visible at the start so an INVISIBLE card is drawn
                            // while it scales in.
                            mView.setVisibility(View.VISIBLE)
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            mAnimState = ANIM_STATE_NONE
                        }
                    })
        } else {
            // Without animation the card is set straight to its fully shown values.
            mView.setVisibility(View.VISIBLE)
            mView.setAlpha(1f)
            mView.setScaleY(1f)
            mView.setScaleX(1f)
        }
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the card keeps its space in the layout.
     */
    private fun hideAnchorCard(mView: View) {
        if (isOrWillBeHidden(mView)) {
            // If we are already hidden, or are animating to be hidden, then ignore
            return
        }

        // Cancel any current animation
        mView.animate().cancel()

        if (shouldAnimateVisibilityChange(mView)) {
            mAnimState = ANIM_STATE_HIDING

            mView.animate()
                    .scaleX(0f).scaleY(0f)
                    .alpha(0f)
                    .setDuration(SHOW_HIDE_ANIM_DURATION.toLong())
                    .setInterpolator(FAST_OUT_LINEAR_IN_INTERPOLATOR)
                    .setListener(object : AnimatorListenerAdapter() {
                        // Set when showAnchorCard cancels this hide, so the end callback then
                        // leaves the card visible instead of hiding it under the new show.
                        private var mCancelled: Boolean = false

                        override fun onAnimationStart(animation: Animator) {
                            mView.setVisibility(View.VISIBLE)
                            mCancelled = false
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            mCancelled = true
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            mAnimState = ANIM_STATE_NONE

                            if (!mCancelled) {
                                mView.setVisibility(View.INVISIBLE)
                            }
                        }
                    })
        } else {
            mView.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Snackbar looks for a suitable parent layout starting from the date card view.
     */
    private fun showMessage(msg: String) {
        val snackbar = Snackbar.make(findViewById(R.id.parent_event_date), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null)
        snackbar.show()
    }

    /**
     * Shows the progress UI and hides the RSVP button.
     */
    private fun showRSVPProgress(show: Boolean) {
        // Uses the platform's short animation duration for both the button and the progress fades.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and again in onAnimationEnd, while alpha fades towards 0 or 1
        // from its current value. When show is false the button returns and the progress view goes
        // away.
        findViewById<View>(R.id.btn_rsvp).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btn_rsvp).animate().setDuration(shortAnimTime.toLong()).alpha((if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {

                // Checks that the view still exists before changing it in the end callback.
                if (findViewById<View>(R.id.btn_rsvp) != null) {
                    findViewById<View>(R.id.btn_rsvp).visibility = if (show) View.GONE else View.VISIBLE
                }
            }
        })

        findViewById<View>(R.id.rsvp_progress).visibility = if (show) View.VISIBLE else View.GONE
        // Mirrors the button logic in reverse: the progress view appears when show is true and is
        // GONE otherwise.
        findViewById<View>(R.id.rsvp_progress).animate().setDuration(shortAnimTime.toLong()).alpha((if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (findViewById<View>(R.id.rsvp_progress) != null) {
                    findViewById<View>(R.id.rsvp_progress).visibility = if (show) View.VISIBLE else View.GONE
                }
            }
        })
    }

    companion object {
        /**
         * Key under which callers store the InterestGroupEvent parcel that onCreate reads.
         */
        const val EXTRA_GROUP_EVENT_PARCEL = "group_event_parcel"
    }
}
