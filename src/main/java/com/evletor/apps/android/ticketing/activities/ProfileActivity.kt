/*
 * Shows the signed-in user's profile and controls entry into the rest of the app based on a
 * profile photo, a default payment card and group membership. onCreate sends a missing user to
 * login and wires the buttons, then calls fetchAndUpdateUserFields. That method refreshes the
 * Parse user, fills in the name, group and avatar, and sets up a Stripe customer session; once the
 * customer is retrieved, verifyDefaultSource sets hasCardPaymentDetails. Changing the avatar is a
 * chain: selectImage opens the picker, onActivityResult passes the chosen file to the cropper, and
 * the cropped file is saved as a ParseFile and then attached to the user by uploadPhotoToParse.
 * The continue button checks photo, then card, then groups, and launchActivity starts the next
 * screen and, by default, finishes this one.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.GenericSharedPreferences
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.helpers.StripeCard
import com.evletor.apps.android.ticketing.helpers.StripeManager
import com.evletor.apps.android.ticketing.models.parsemodels.EndUserGroup
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.esafirm.imagepicker.features.ImagePicker
import com.google.android.material.snackbar.Snackbar
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.SaveCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Customer
import com.stripe.android.model.Source
import com.stripe.android.view.PaymentMethodsActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import timber.log.Timber

/**
 * Holds the screen's card state, launch mode, Stripe helper and cached user, all of which are read
 * across callbacks that finish at different times.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Set only inside verifyDefaultSource: true when a default source exists and a card is
     * returned, false when no source exists. It stays false until that check answers, so a tap on
     * continue before then shows the missing payment dialog.
     */
    var hasCardPaymentDetails: Boolean = false

    /**
     * When true, the profile stays open even if the user already has a saved default card and an
     * avatar, so an existing profile can be edited.
     */
    var userLaunched = false

    /**
     * A single instance serves both the customer session setup and the later default source check.
     */
    val stripeManager = StripeManager()

    /**
     * Read again in onCreate and after each successful background fetch, so it follows the latest
     * cached user; null means nobody is signed in.
     */
    var user: User? = User.getUser()

    // called when the activity is first created
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Together with FEATURE_NO_TITLE this makes the screen fullscreen; the toolbar set below
        // then acts as the action bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_profile)
        // Set toolbar as actionbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        Timber.d("${javaClass.name}:onCreate:: Checking if user has Logged in before. Checking for User Creds")
        user = User.getUser()

        // getting extras if any
        this.userLaunched = intent?.extras?.getBoolean(ProfileActivity.EXTRA_USER_LAUNCHED) ?: false

        // set title for toolbar
        title = "Your Profile"

        // show warning for user to fill in all credentials
        if (user == null) {
            Timber.d("${javaClass.name}:onCreate:: ParseUser is null, launch login activity ")
            // launchActivity finishes this activity by default, and the return stops the button
            // setup from running against a null user.
            this.launchActivity(ACTIVITY_LOGIN)
            return
        } else {
            // Skips the profile only when all three conditions hold. For example, a saved card
            // flag of true, userLaunched false and an avatar present go to HomeActivity; a
            // user-launched visit always stays here.
            val hasDefaultCardSource = GenericSharedPreferences.getPrefHasDefaultCardSource(applicationContext)
            if (hasDefaultCardSource && !this.userLaunched && (user?.getmAvatarFile() != null)) {
                this.launchActivity(ACTIVITY_EVENTS)
            } else {
                Timber.d("${javaClass.name}:onCreate:: User logged in, proceed")
                Timber.d("${javaClass.name}:onCreate:: ParseUser email = %s", user?.email)
            }
        }

        Timber.d("${javaClass.name}:onCreate:: Checking the current user role for admin privileges")

        // Starts the background chain; name, avatar and card state appear only when the fetch
        // completes.
        fetchAndUpdateUserFields()

        // Setup button to add a payment card
        val addCardButton = findViewById<Button>(R.id.btn_add_card)
        addCardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Timber.d("${this@ProfileActivity.javaClass.name}:onCreate:btn_add_card: Add card has been clicked")
                launchStripePaymentActivity()

            }
        })

        val mManageCardsLabel = findViewById<TextView>(R.id.txt_edit_payment)
        mManageCardsLabel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                launchStripePaymentActivity()
            }
        })

        val continueButton = findViewById<Button>(R.id.btn_continue)
        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Checks run in a fixed order, so a user missing both a photo and a card sees only
                // the photo dialog first.
                if (user?.getmAvatarFile() == null) {
                    showMissingAvatarDialog()
                } else if (!hasCardPaymentDetails) {
                    showMissingPaymentDialog()
                } else {
                    checkUserBelongsToGroup()
                }
            }
        })

        val avatarImg = findViewById<CircleImageView>(R.id.img_avatar)
        avatarImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                selectImage()
            }
        })


    }

    /**
     * Chooses between HomeActivity and JoinGroupsActivity. If the saved preference says groups
     * were already shown, it goes straight to events without a query. Otherwise it queries
     * interest groups and goes to events only on success with a non-empty list; a failure, a null
     * list or an empty list all lead to the join groups screen.
     */
    private fun checkUserBelongsToGroup() {
        Timber.d("${javaClass.name}:checkUserBelongsToGroup: make sure user has joined at least one group")
        this.showProgress(true)
        val hasAlreadyShown: Boolean = GenericSharedPreferences.getPrefShownDiscoverGroups(applicationContext)

        if (hasAlreadyShown) {
            this.launchActivity(ACTIVITY_EVENTS)
            return
        }

        // The progress shown above is hidden inside the callback, before either screen is
        // launched.
        GroupsManager().queryInterestGroups(true) { success, errMsg, groups ->
            this.showProgress(false)
            if (success && groups != null && groups.isNotEmpty()) {
                Timber.d("${javaClass.name}:checkUserBelongsToGroup: user is in a group, go to Events")
                this.launchActivity(ACTIVITY_EVENTS)
            } else {
                Timber.d("${javaClass.name}:checkUserBelongsToGroup: user is NOT in a group, go to Join Groups")
                this.launchActivity(ACTIVITY_JOIN_GROUPS)
            }
        }
    }

    /**
     * Only logs; permission results are left to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Timber.d("${javaClass.name}:onRequestPermissionsResult: onRequestPermissionsResult triggered")

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //    this method starts an image select intent to let user select an image from the photo gallery
    private fun selectImage() {
        // start the image picker
        ImagePicker.create(this)
                .single()
                .limit(1)
                .showCamera(true)  // show camera
                .imageDirectory("Camera")   // directory name for captured image
                .enableLog(true) // enabling log
                .start(REQUEST_CODE_IMAGE_PICKER)
    }

    //    this method starts CropImageActivity to enable editing of image just selected
    private fun startCropImageActivity(imageUri: Uri) {
        // Forces a square crop resized exactly to CROPPED_IMAGE_FINAL_WIDTH by
        // CROPPED_IMAGE_FINAL_HEIGHT (512 by 512). The result returns to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setAspectRatio(1, 1)
                .setRequestedSize(CROPPED_IMAGE_FINAL_WIDTH, CROPPED_IMAGE_FINAL_HEIGHT, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                .setMultiTouchEnabled(true)
                .start(this)

    }

    /**
     * On a successful fetch, this reloads the cached user, updates the labels and avatar, shows
     * progress and sets up the Stripe customer session. onCustomerRetrieved continues into
     * verifyDefaultSource, which hides the progress, and onError hides it directly. A failed user
     * fetch only logs, so the labels and card state keep their defaults.
     */
    private fun fetchAndUpdateUserFields() {

        // refresh user details
        this.user?.fetchInBackground(object : GetCallback<ParseObject> {
            override fun done(parseObject: ParseObject?, e: ParseException?) {
                if (e == null) {
                    Timber.d("${this@ProfileActivity.javaClass.name}:User.fetchInBackground: User updated")
                    // Takes the cached user again so the refreshed values are the ones shown.
                    user = User.getUser()
                    updateUserFields()
                    refreshAvatar()
                    showProgress(true)
                    val customerListener = object : StripeManager.CustomerListener {
                        override fun onCustomerRetrieved(customer: Customer) {
                            Timber.d("${javaClass.name}:onCustomerRetrieved: SUCCESS customer retrieved. id = %s", customer.id)
                            Timber.d("${javaClass.name}:onCustomerRetrieved: Customer sources count = %d", customer.sources.size)
                            verifyDefaultSource()
                        }

                        override fun onError(msg: String) {
                            showProgress(false)
                            Timber.e("${javaClass.name}:onCustomerRetrieved: ERROR failed to retrieve customer. error = %s", msg)
                        }
                    }
                    // In this path the default source check runs only after the customer has been
                    // retrieved.
                    stripeManager.setupCustomerSession(customerListener)
                } else {
                    Timber.e("${this@ProfileActivity.javaClass.name}:User.fetchInBackground: ERROR updating user failed")

                }
            }
        })
    }

    /**
     * "Add an Image" dismisses the dialog and opens the picker; "Cancel" only dismisses it.
     */
    private fun showMissingAvatarDialog() {
        val doAddProfilePic = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            selectImage()
        }
        val cancelAction = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()

        }
        FormatUtils.showAlertDialog(this, "You haven't set a profile picture", "You'll need a profile picture to use the HQ Connect App.", "Add an Image", doAddProfilePic, "Cancel", cancelAction, null, null)
    }

    /**
     * Lets the user go on without a card, which leads to the group check, or open the Stripe
     * payment methods screen instead.
     */
    private fun showMissingPaymentDialog() {
        val doContinue = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            checkUserBelongsToGroup()
        }
        val doAddPayment = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            launchStripePaymentActivity()
        }
        FormatUtils.showAlertDialog(this, "Missing Payment Details", "You haven't added any payment details. You won't be able to request tickets without a default payment card.", "Continue", doContinue, "Add Payment", doAddPayment, null, null)
    }

    internal fun updateUserFields() {
        // Falls back to "Customer Name" when either the user or the name is null.
        findViewById<TextView>(R.id.customer_name).text = user?.name ?: "Customer Name"
        // With no group set, nothing is fetched and the group label keeps its layout text.
        user?.group?.fetchIfNeededInBackground(object : GetCallback<EndUserGroup> {
            override fun done(endUserGroup: EndUserGroup?, e: ParseException?) {
                // A failed fetch leaves the label as it was.
                if (e == null) findViewById<TextView>(R.id.customer_group).text = endUserGroup?.groupName
            }
        })
    }

    /**
     * Shows progress, asks StripeManager whether the customer has a default source, and updates
     * the flag and the payment label from the answer. It runs after customer retrieval and again
     * whenever the payment methods screen returns OK.
     */
    fun verifyDefaultSource() {
        Timber.d("${javaClass.name}:verifyDefaultSource:: verifying default source on our current customer, if any!")
        showProgress(true)
        stripeManager.checkCustomerDefaultSource(object : StripeManager.DefaultSourceListener {
            override fun onDefaultSourceRetrieved(source_exists: Boolean, card: StripeCard?) {
                showProgress(false)
                if (source_exists) {
                    Timber.d("${this@ProfileActivity.javaClass.name}:verifyDefaultSource:onDefaultSourceRetrieved: we have a saved payment detail, show edit card label")
                    // If a source exists but no card comes back, the flag and labels are left as
                    // they were.
                    if (card != null) {
                        hasCardPaymentDetails = true
                        findViewById<LinearLayout>(R.id.edit_card_container).visibility = View.VISIBLE
                        // For example, a card with brand Visa and last4 4242 gives "Edit Payment
                        // Method Visa (4242)".
                        findViewById<TextView>(R.id.txt_edit_payment).text = "Edit Payment Method ${card.brand} (${card.last4})"
                    }

                } else {
                    Timber.d("${this@ProfileActivity.javaClass.name}:onCustomerRetrieved: we DON'T HAVE A saved payment detail, show add card")
                    hasCardPaymentDetails = false
                    findViewById<TextView>(R.id.txt_edit_payment).text = "Add a Payment Method"
                }
            }
        }, applicationContext)
    }

    // Called when an image has been selected from the image picker or when Crop Image activity has finished
    // We need to handle this for both selection from profile picker and image change
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("${javaClass.name}:onActivityResult: onActivityResult called. REQUEST_CODE_SELECT_SOURCE  = %d",
                requestCode)
        // If the selection to go to the next activity has been made
        if (requestCode == REQUEST_CODE_SELECT_SOURCE && resultCode == Activity.RESULT_OK) {
            Timber.d("${this.javaClass.name}:onActivityResult: Success, REQUEST_CODE_SELECT_SOURCE matches and RESULT_OK")
            if (data != null) {
                // The parsed source is only logged; the card state is read again from Stripe
                // through verifyDefaultSource.
                val source = Source.fromString(data.getStringExtra("selected_payment"))
                Timber.d("${this.javaClass.name}:onActivityResult: source = %s", source?.type)
                verifyDefaultSource()
            } else {
                Timber.e("${this.javaClass.name}:onActivityResult: ERROR data is null, bail!")
            }
        } else if (requestCode == REQUEST_CODE_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {
            Timber.d("${javaClass.name}:onActivityResult: Success, REQUEST_CODE_IMAGE_PICKER matches and RESULT_OK")

            // Only the first picked image is used, because the picker allows a single selection.
            // Its path is wrapped as a file Uri and handed to the cropper.
            val images = ImagePicker.getImages(data)
            if (images != null && !images.isEmpty()) {
                val imagePath = images[0].path
                val imageUri = Uri.fromFile(File(imagePath))
                startCropImageActivity(imageUri)
            } else {
                Timber.e("${javaClass.name}:onActivityResult: ERROR images list is null or empty, bail!")
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            Timber.d("${javaClass.name}:onActivityResult: Success, CROP_IMAGE_ACTIVITY_REQUEST_CODE matches and RESULT_OK")

            // This branch does not check resultCode; it relies on the crop result and its uri path
            // being present.
            val result = CropImage.getActivityResult(data)
            if (result != null) {
                var imagePath = ""
                if (result.uri != null) {
                    imagePath = result.uri?.path ?: ""
                }
                // A missing uri or an empty path stops here, so nothing is uploaded.
                if (imagePath.isEmpty()) {
                    Timber.e("${javaClass.name}:onActivityResult: ERROR imagePath is  empty, bail!")
                    return
                }
                // save the cropped image to Parse
                saveParseImage(imagePath)

            } else {
                Timber.e("${javaClass.name}:onActivityResult: ERROR result is null. resultCode = $resultCode ")
            }
        } else {
            Timber.e("${javaClass.name}:onActivityResult: ERROR, something went wrong")
        }

    }

    //    this method creates a parseFile from the local image stored in the
// passed in path and saves it to Parse
    private fun saveParseImage(imagePath: String) {

        // get the file and create a ParseFile from it
        val file = File(imagePath)
        // The file is uploaded first, and the user is changed only after that upload succeeds. On
        // failure the user sees a toast with the error message.
        val parseImageFile = ParseFile(file)

        // save the parse file in background
        parseImageFile.saveInBackground(SaveCallback { e ->
            if (e != null) {
                Timber.e("${javaClass.name}:saveParseImage:ParseFile.saveInBackground:: ERROR:: Failed to save parseFile in background ")
                Toast.makeText(applicationContext, "Error saving Photo: " + e.message, Toast.LENGTH_LONG).show()


            } else {
                //           if there is no error then proceed with the calling the upload to parse method

                Timber.d("${javaClass.name}:saveParseImage:ParseFile.saveInBackground:: ParseImage SAVED, calling uploadPhotoToParse")
                uploadPhotoToParse(parseImageFile)

            }
        })
    }

    //    this function sets the saved image file as the current user's profile pic
//    and saves the user to Parse
    private fun uploadPhotoToParse(parseImageFile: ParseFile) {
        // Attaches the uploaded file as the user's avatar and saves the user. On success it shows
        // a snackbar and reloads the avatar view. The avatar is assigned before the save, so the
        // in-memory user holds the new file even if the save fails.
        val currentUser: User?
        currentUser = user

        // make sure the currentUser isn't null, then save the image file to Parse
        if (currentUser == null) {
            Timber.e("${javaClass.name}:uploadPhotoToParse:: Error!, current user is null, exit")
            return
        }
        currentUser.setmAvatarFile(parseImageFile)
        currentUser.saveInBackground { e ->
            if (e == null) {
                Timber.d("${javaClass.name}::uploadPhotoToParse: SUCCESS! avatar photo was uploaded to Parse successfully")
                Snackbar.make(findViewById<CircleImageView>(R.id.img_avatar), "Wicked! Your profile photo has been updated!", Snackbar.LENGTH_LONG).setAction("Action", null).show()
                refreshAvatar()

            } else {
                Timber.d("${javaClass.name}::savePhotoToParse: ERROR! photo failed to save. Error = ${e.message}")
                Snackbar.make(findViewById<CircleImageView>(R.id.img_avatar), "We're unable to update your photo. Please try again!", Snackbar.LENGTH_LONG).setAction("Action", null).show()
            }
        }
    }

    // load the current user's avatar
    internal fun refreshAvatar() {
        // Loads only when both the user and an avatar file exist; otherwise the image view keeps
        // what it shows.
        val currentUser = user
        val parseImageFile: ParseFile? = currentUser?.getmAvatarFile()
        if (currentUser != null && parseImageFile != null) {
            currentUser.loadAvatar(parseImageFile.url, this@ProfileActivity, findViewById<CircleImageView>(R.id.img_avatar))
        }
    }


    private fun launchStripePaymentActivity() {
        // Payment configuration is initialised with the given key on every launch, before the
        // payment methods screen is created.
        PaymentConfiguration.init("YOUR_STRIPE_PUBLISHABLE_KEY")
        val intent = PaymentMethodsActivity.newIntent(this)
        // The result comes back to onActivityResult under REQUEST_CODE_SELECT_SOURCE.
        startActivityForResult(intent, REQUEST_CODE_SELECT_SOURCE)
    }

    //    helper method to launch a given activity and start it if it exists
    //    passing in an intent index is used to control which activity is launched as
//    well as to specify if this activity is to be finished afterwards
    private fun launchActivity(activityNdx: Int, args: Bundle? = null, shouldFinish: Boolean = true) {
        // Maps an index to a screen; for example, ACTIVITY_JOIN_GROUPS (5) opens
        // JoinGroupsActivity. An unknown index leaves the intent null, so nothing starts and this
        // activity is not finished.
        Timber.d("ProfileActivity::launchActivity: Launching Activity via intents")
        var intent: Intent? = null
        when (activityNdx) {
            ProfileActivity.ACTIVITY_LOGIN -> intent = Intent(this@ProfileActivity, LoginActivity::class.java)
            ProfileActivity.ACTIVITY_EVENTS -> intent = Intent(this, HomeActivity::class.java)
            ProfileActivity.ACTIVITY_JOIN_GROUPS -> intent = Intent(this@ProfileActivity, JoinGroupsActivity::class.java)
        }
        intent?.let {
            // pass in extras for the next intent, if any
            if (args != null) {
                it.putExtras(args)
            }
            startActivity(it)
            if (shouldFinish) {
                finish()
            }
        }
    }

    /**
     * Shows or hides the payment details progress UI.
     */
    internal fun showProgress(show: Boolean) {
        // Does nothing if either view is missing from the layout. Visibility is set at once and
        // again when the fade ends, while alpha animates to 1 or 0 over the platform's short
        // animation time.
        if (findViewById<ProgressBar>(R.id.payment_details_progress) != null && findViewById<LinearLayout>(R.id.add_card_container) != null) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            findViewById<ProgressBar>(R.id.payment_details_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.payment_details_progress).animate().setDuration(shortAnimTime).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The view is looked up again with a safe call, so a view that is missing when
                    // the animation ends is ignored.
                    findViewById<ProgressBar>(R.id.payment_details_progress)?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        }
    }

    /**
     * The ACTIVITY_ values are private indexes for launchActivity, and the request codes tell the
     * results in onActivityResult apart.
     */
    companion object {

        private const val ACTIVITY_LOGIN = 1
        private const val ACTIVITY_EVENTS = 2
        private const val ACTIVITY_JOIN_GROUPS = 5
        const val REQUEST_CODE_IMAGE_PICKER = 636


        /**
         * Kept different from REQUEST_CODE_IMAGE_PICKER so the two results land in separate
         * branches.
         */
        const val REQUEST_CODE_SELECT_SOURCE = 55


        // Image size for the cropped image
        const val CROPPED_IMAGE_FINAL_WIDTH = 512
        /**
         * Equal width and height match the 1:1 aspect ratio set for cropping.
         */
        const val CROPPED_IMAGE_FINAL_HEIGHT = 512
        /**
         * Key of the boolean extra that onCreate reads into userLaunched.
         */
        const val EXTRA_USER_LAUNCHED = "user_launched"
    }

}
