/*
 * Reads a username and password from the form and refuses the attempt when either is empty.
 * Otherwise it sends a background Parse log-in while a progress bar takes the button's place. The
 * callback brings the button back. On failure it shows the error in a Snackbar; on success it
 * starts SplashScreenActivity and finishes this screen, so Back does not return to the form.
 */
package com.evletor.apps.android.ticketing.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.evletor.apps.android.ticketing.R
import com.google.android.material.snackbar.Snackbar
import com.parse.ParseUser
import timber.log.Timber

/**
 * Logs a user in with a Parse username and password. On success the splash screen is started
 * again, and it routes the user by role.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.btn_login).setOnClickListener { validateAndLogIn() }
    }

    private fun validateAndLogIn() {
        val username = findViewById<EditText>(R.id.txt_username).text.toString()
        val password = findViewById<EditText>(R.id.txt_password).text.toString()
        // An empty field never reaches the server; one message asks for both values.
        if (username.isEmpty() || password.isEmpty()) {
            showMessage("Please enter your username and password!")
            return
        }

        showProgress(true)
        // The returned user is ignored: success is judged only by the exception being null.
        ParseUser.logInInBackground(username, password) { _, e ->
            showProgress(false)
            if (e != null) {
                Timber.e("${javaClass.name}:validateAndLogIn: ERROR logging in. msg = %s", e.localizedMessage)
                // localizedMessage may be null, so a fixed text is shown in its place.
                showMessage(e.localizedMessage ?: "Unable to log in, please try again!")
            } else {
                startActivity(Intent(this@LoginActivity, SplashScreenActivity::class.java))
                finish()
            }
        }
    }

    private fun showMessage(msg: String) {
        Snackbar.make(findViewById(R.id.btn_login), msg, Snackbar.LENGTH_LONG).setAction("Action", null).show()
    }

    /**
     * The log-in button is hidden while the request runs, so it cannot be sent twice.
     */
    private fun showProgress(show: Boolean) {
        findViewById<Button>(R.id.btn_login).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
    }
}
