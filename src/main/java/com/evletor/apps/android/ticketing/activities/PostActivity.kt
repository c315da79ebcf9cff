/*
 * Lets the current user write a text post to one interest group passed in through the starting
 * Intent. onCreate reads the group parcel into the group field, sets the title, shows the user's
 * name and avatar, and wires the floating button to validatePostAndSend. That method checks the
 * text and the group, swaps the button for a progress bar via showProgress, and hands the post to
 * GroupsManager. On success the activity finishes once the confirmation Snackbar goes away; on
 * failure the button comes back for another try.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber

class PostActivity : AppCompatActivity() {

    val groupsManager:GroupsManager = GroupsManager()

    companion object {
        // Intent extra key under which the caller must put the InterestGroup as a Parcelable.
        const val EXTRA_PARCEL_GROUP = "extra_parcel_group"
    }

    /**
     * Stays null if the extra is missing; validatePostAndSend then refuses to post.
     */
    var group: InterestGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val extras = intent.extras
        // Safe calls give null when the Intent has no extras or no parcel under the key.
        group = extras?.getParcelable(EXTRA_PARCEL_GROUP)

        group?.let{
            title = it.groupName
        }

        // Show the current user as the poster
        val poster = User.getUser()
        findViewById<TextView>(R.id.txt_poster_name).text = poster?.name
        // With no signed-in user or no avatar file, the URL falls back to an empty string for
        // Glide.
        val avatar = poster?.getmAvatarFile()?.url  ?: ""
        Glide.with(application).load(avatar).fitCenter().into(findViewById<CircleImageView>(R.id.img_avatar))

        // Set up the post button
        val fab: FloatingActionButton = findViewById(R.id.fab_post)
        fab.setOnClickListener { view ->
            validatePostAndSend()
        }

        // Turn on the back button in the toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun validatePostAndSend(){
        val post: EditText = findViewById(R.id.txt_post)
        val postMsg: String? = post.text.toString()
        // Local copy of the mutable property so the null check below can smart-cast it to a
        // non-null group.
        val group: InterestGroup? = group
        if(postMsg.isNullOrEmpty()){
            showMessage("There's nothing to post!")
        }
        else if( group == null ){
            showMessage("Uh oh! We were unable to load the group!")
        }else{
            // Sets the button to GONE, so it takes no taps until the callback calls
            // showProgress(false).
            showProgress(true)
            groupsManager.postToGroup(group, postMsg.toString()) { success, msg ->
                showProgress(false)
                if (success) {
                    // The activity finishes only in onDismissed, so the success message is seen
                    // before the screen closes.
                    showMessage(msg, object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            this@PostActivity.finish()
                        }
                    })
                } else {
                    showMessage(msg)
                }
            }
        }
    }

    /**
     * Anchored to the post field. The default callback adds no behaviour, and a null action
     * listener shows no action button.
     */
    internal fun showMessage(msg:String, onDismissCallback:Snackbar.Callback = Snackbar.Callback()){
        Snackbar.make( findViewById(R.id.txt_post), msg, Snackbar.LENGTH_SHORT)
                .setAction("Action", null)
                .addCallback(onDismissCallback)
                .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Timber.d("${javaClass.name}:onOptionsItemSelected: Option Item was selected")
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar Up arrow acts like Back; returning true marks the event handled.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Swaps the button and the progress bar. With show=true the button is set to GONE and fades to
     * alpha 0, while the progress bar is set to VISIBLE and fades to 1. show=false does the
     * reverse. Each end listener sets the same visibility again once its fade completes.
     */
    internal fun showProgress(show:Boolean){
        // Duration of both fades, taken from the platform's short animation time in milliseconds.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        this@PostActivity.findViewById<FloatingActionButton>(R.id.fab_post).apply {
            visibility = if (show) View.GONE else View.VISIBLE
        }
        this@PostActivity.findViewById<FloatingActionButton>(R.id.fab_post).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@PostActivity.findViewById<FloatingActionButton>(R.id.fab_post)
                                ?.apply {
                                    visibility = if (show) View.GONE else View.VISIBLE
                                }
                    }
                })

        this@PostActivity.findViewById<ProgressBar>(R.id.post_progress).apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
        this@PostActivity.findViewById<ProgressBar>(R.id.post_progress).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@PostActivity.findViewById<ProgressBar>(R.id.post_progress)
                                ?.apply {
                                    visibility = if (show) View.VISIBLE else View.GONE
                                }
                    }
                })
    }
}
