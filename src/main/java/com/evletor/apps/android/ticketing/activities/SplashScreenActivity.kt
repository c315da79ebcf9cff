/*
 * Chooses the screen that follows the splash. With no stored user it goes to login. Otherwise it
 * registers the user for push notifications and asks Parse for the first role listing the current
 * user: a role named "Events Team" leads to the admin events screen, and any other name or a query
 * error leads to the profile screen. Every route passes through startHomeActivity, which launches
 * on a shared Timer after SPLASH_SCREEN_DELAY, and onDestroy cancels that timer.
 */
package com.evletor.apps.android.ticketing.activities

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.Constants
import com.evletor.apps.android.ticketing.helpers.ParseInstall
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.parse.ParseRole
import com.parse.ParseUser

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

class SplashScreenActivity : AppCompatActivity() {
    /**
     * Read once, when the activity object is built; a null value sends the flow straight to login.
     */
    var user: User? = User.getUser()
    /**
     * Cancelled when the activity is destroyed, so a splash left by back or rotation starts nothing.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView adds content, so this order
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_splash_screen)

        if (this.user == null) {
            Timber.d("${this.javaClass.name}:onCreate:: ParseUser is null, launch login activity ")
            startHomeActivity(Constants.LOGIN_ACTIVITY)
        } else {
            // setup the push notification hook
            ParseInstall.initParseInstallForNotifications(this.user!!)

            val roleQuery = ParseRole.getQuery()
            roleQuery.whereEqualTo("users", ParseUser.getCurrentUser())
            // The callback runs after onCreate has returned, so the splash delay is counted from
            // when the role query answers, not from launch.
            roleQuery.getFirstInBackground { role, e ->
                Timber.d("${this.javaClass.name}:onCreate:roleQuery:getFirstInBackground: Role query completed. Verifying the user's role")
                if (e != null) {
                    Timber.e("${this.javaClass.name}:onCreate:roleQuery.getFirstInBackground: ERROR getting roles, load employee screen. Error = %s", e.localizedMessage)
                    startHomeActivity(Constants.PROFILE_ACTIVITY)
                    return@getFirstInBackground
                }

                // Only an exact, case-sensitive match on the role name opens the admin screen.
                if (role.getString("name") == "Events Team") {
                    Timber.d("${this.javaClass.name}:onCreate:roleQuery.getFirstInBackground: Found admin privileges, load admin screen")
                    startHomeActivity(Constants.ADMIN_EVENTS_ACTIVITY)
                } else {
                    Timber.d("${this.javaClass.name}:onCreate:roleQuery.getFirstInBackground: CANNOT find admin privileges, load employee screen")
                    startHomeActivity(Constants.PROFILE_ACTIVITY)
                }
            }// role query
        }// null user check
    }

    /*
        screen: PROFILE_ACTIVITY, LOGIN_ACTIVITY or ADMIN_EVENTS_ACTIVITY
     */
    private fun startHomeActivity(screen: Int) {
        // The launch and finish run on the timer's thread after the delay.
        timer.schedule(object : TimerTask() {
            override fun run() {
                var launchersActivity: Intent? = null
                // A screen code outside these three leaves the intent null.
                when (screen) {
                    Constants.LOGIN_ACTIVITY -> launchersActivity = Intent(this@SplashScreenActivity, LoginActivity::class.java)
                    Constants.PROFILE_ACTIVITY -> launchersActivity = Intent(this@SplashScreenActivity, ProfileActivity::class.java)
                    Constants.ADMIN_EVENTS_ACTIVITY -> launchersActivity = Intent(this@SplashScreenActivity, AdminEventsActivity::class.java)
                }

                // start the activity or be sad
                startActivity(launchersActivity)

                // kill the splash screen
                finish()
            }
        }, SPLASH_SCREEN_DELAY)
    }

    override fun onDestroy() {
        // Cancelling drops any launch still waiting on the timer, but it does not stop a task that
        // is already running.
        timer.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Milliseconds, as Timer.schedule expects, so 1000 waits one second before the next
         * screen.
         */
        const val SPLASH_SCREEN_DELAY: Long = 1000
    }
}
