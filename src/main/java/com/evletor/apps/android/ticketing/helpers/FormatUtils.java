package com.evletor.apps.android.ticketing.helpers;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Explode;
import android.transition.Fade;
import android.transition.Slide;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Stateless static helpers for dates, intents, dialogs and transitions.
 */
public class FormatUtils {

    /**
     * Parses timeToFormat as US Central time and formats it with outputPattern. It returns "" on
     * any failure, including null input or a bad pattern. Example: "14:30" with "HH:mm" and "h:mm
     * a" gives "2:30 PM" when the device is on US Central time.
     */
    public static String formatTime(String timeToFormat, String inputPattern, String outputPattern, Locale localeToUse) {
        final String methodName = "FormatUtils::FormatTime:: ";
        String newFormat = "";
        try {
            SimpleDateFormat inputParser = new SimpleDateFormat(inputPattern, localeToUse);
            // Only the parser gets a time zone. The formatter keeps the device default, so the
            // output shifts when the device is outside that zone.
            inputParser.setTimeZone(TimeZone.getTimeZone("US/Central"));
            SimpleDateFormat formatter = new SimpleDateFormat(outputPattern, localeToUse);
            newFormat = formatter.format(inputParser.parse(timeToFormat));
            Timber.d(methodName + "New formatted time string = %s", newFormat);
        } catch (Exception ex) {
            Timber.e(methodName + "ERROR! Failed to format time... = %s", ex.toString());
        }
        return newFormat;
    }

    /**
     * Lowercases everything, then uppercases the first character: "hELLO wORLD" gives "Hello
     * world". A null or empty input throws, from toLowerCase or substring(0, 1).
     */
    public static String CamelCaps(String stringToCamelCaps){
        String entireLower = stringToCamelCaps.toLowerCase();
        Timber.d("CamelCaps.toLowerCase() = %s", entireLower);
        String first = entireLower.substring(0, 1);
        String afterFirst = entireLower.substring(1);

        String camelCapped = first.toUpperCase() + afterFirst;
        if(camelCapped == null){camelCapped = "";}

        return camelCapped;
    }

    /**
     * Parses in the device's default time zone. If parsing fails, it returns the current time
     * rather than null, so callers cannot tell a failed parse from "now".
     */
    public static Date getDateFromString(String inputDateString, String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        Date inputDate = new Date();
        try {
            inputDate = fmt.parse(inputDateString);
            Timber.d("FormatUtils::getDateFromString:: New Date = %s", inputDate);
        } catch (ParseException e) {
            Timber.d("FormatUtils::FormatTime:: ERROR! Failed to format time... = %s", e.toString());
            e.printStackTrace();
        }
        return inputDate;
    }

    /**
     * The Calendar uses the device's default time zone and locale.
     */
    public static Calendar dateToCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * dayInt is a Calendar day constant, from 1 (SUNDAY) to 7 (SATURDAY). Index 0 of getWeekdays()
     * is an empty string, and values above 7 throw. Names come from the default locale.
     */
    public static String getAnyDayOfWeekString(int dayInt) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekDays = dfs.getWeekdays();
        return weekDays[dayInt];
    }

    /**
     * Always an English day name, because of Locale.US, computed in the device's time zone.
     */
    public static String getCurrentDayOfWeek(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        return sdf.format(date);
    }

    /**
     * Formats in UTC regardless of the device zone; a Date at 18:05 UTC gives "6:05 PM".
     */
    public static String getHoursFromDate(Date myDate){
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(myDate);
    }

    /**
     * A null timeZone keeps the device's default zone.
     */
    public static String getDateFormatted(Date myDate, String myFormat, TimeZone timeZone){
        SimpleDateFormat formatter = new SimpleDateFormat(myFormat, Locale.US);
        if(timeZone!=null){
            formatter.setTimeZone(timeZone);
        }
        return formatter.format(myDate);
    }

    /**
     * copyType only labels the toast and the clip. For example, "Email" shows "Email has been
     * copied to the clipboard".
     */
    public static void CopyToClipboard(Context context, String copyValue, String copyType){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String clipMessage = copyType+" has been copied to the clipboard";
        ClipData clip = ClipData.newPlainText(clipMessage, copyValue);
        Toast.makeText(context, clipMessage,Toast.LENGTH_SHORT).show();
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Check if a package is installed on the device or not.
     *
     * @param packageId package id.
     * @param packageManager PackageManager used to look up the package.
     * @return true -> installed, false -> not installed
     */
    public static boolean isPackageInstalled(String packageId, PackageManager packageManager) {
        final String methodName = "FormatUtils:isPackageInstalled:: ";
        try {
            PackageInfo pi = packageManager.getPackageInfo(packageId, PackageManager.GET_META_DATA);
            Date date = new Date();
            date.setTime(pi.firstInstallTime);
            Timber.d(methodName + "the package %s was installed on this device on %s", packageId, date);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d(methodName + "the package %s was not found on this device", packageId);
            return false;
        } catch (Exception ex) {
            Timber.e(methodName + "An error occurec while trying to resolve the packageID: %s. Error = %s", packageId, ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Opens a package's page in the play store.
     * If no package Id is supplied, this app's own package page is opened.
     * Falls back to the play store web page if the store app can't be opened.
     * @param context Activity used to start the intent
     * @param packageId packageId for the page in the play store to open.
     */
    public static void openAppStorePage(Activity context, String packageId){
        // Tries the market: scheme first. If no activity handles it, startActivity throws and the
        // web URL is opened instead. That second startActivity has no catch of its own.
        final String methodName = "FormatUtils: openAppStorePage:: ";
        Timber.d(methodName + "openAppStorePage called");
        if(context == null){
            Timber.e(methodName + "ERROR! activity is null! Exit.");
            return;
        }
        // A null or empty packageId falls back to this app's own package.
        if(TextUtils.isEmpty(packageId)){
            packageId = context.getPackageName();
            Timber.d(methodName + "we are opening a package that is not this app. Package = %s", packageId);
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageId)));
        } catch (Exception e) {
            Timber.e(methodName + "Error unable to open Play store. Error = %s", e.getLocalizedMessage());
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    /**
     * Null and empty URLs are ignored. The intent starts only when some activity resolves it,
     * which avoids ActivityNotFoundException. The URL's scheme is not checked.
     */
    public static void openWebPage(String unsafeUrl, Context context){
        final String methodName = "FormatUtils: openWebPage:: ";
        Timber.d(methodName + "openWebPage called");
        if(unsafeUrl == null){unsafeUrl = "";}
        if(unsafeUrl.isEmpty()){
            Timber.e(methodName + "ERROR! Url is empty, exiting");
            return;
        }
        Uri webpage = Uri.parse(unsafeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        boolean safe = context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
        if(safe){
            Timber.d(methodName + "Intent is safe, proceeding to start intent");
            context.startActivity(intent);
        }else{
            Timber.e(methodName + "ERROR: No available activities to run Intent. Exiting");
        }

    }

    public static void showWebViewDialog(String title, String urlToOpen, Context context){

        if(context == null){
            Timber.e("FormatUtils: showWebViewDialog:: ERROR: Context is null, exit");
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);

        final WebView webView = new WebView(context);
        webView.loadUrl(urlToOpen);
        // Returning true after loading the URL in the same view keeps link navigation inside the
        // dialog instead of handing it to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        alert.setView(webView);

        alert.setNegativeButton("Close", (dialog, whichButton) -> {
            // Canceled.
            dialog.dismiss();
        });

        alert.show();

    }

    /**
     * TRANSITION_* values are passed as transitionType, and ANIMATION_* values as animationType.
     */
    public static final int TRANSITION_ENTER = 1;//Transition when the fragment enters
    public static final int TRANSITION_EXIT = 2;//Transition when the fragment exits
    public static final int TRANSITION_ALL = 3;//Transition all states

    public static final int ANIMATION_FADE = 1;
    public static final int ANIMATION_EXPLODE = 2;
    public static final int ANIMATION_AUTO = 3;//animation configured based on which views are changing

    /**
     * Method to easily switch transitions in my fragments
     */
    public static void setupFragmentAnimations(Fragment fragment, int transitionDuration, int transitionType, int animationType){

        // The android.transition fragment transitions exist only from API 21, so older devices get
        // no transition.
        if (Build.VERSION.SDK_INT >= 21) {
            //Now that we know we have API 21 use the newer advanced fragment transition APIs'

            Timber.d("Transition animations are being initialized for a fragment(exit + enter(default reverse)) ");
            Slide slide = new Slide();
            Explode explode = new Explode();
            explode.setDuration(transitionDuration);
            Fade fade = new Fade();
            fade.setDuration(transitionDuration);
            slide.setDuration(transitionDuration);
            AutoTransition autoTransition = new AutoTransition();
            autoTransition.setDuration(transitionDuration);

            // An unknown transitionType or animationType leaves the fragment's transitions
            // unchanged.
            switch (transitionType){
                case TRANSITION_ENTER:
                    if(animationType == ANIMATION_FADE) {
                        fragment.setEnterTransition(fade);
                    }else if(animationType == ANIMATION_EXPLODE){
                        fragment.setEnterTransition(explode);
                    }else if(animationType ==ANIMATION_AUTO){
                        fragment.setEnterTransition(autoTransition);
                    }
                    break;

                case TRANSITION_EXIT:
                    if(animationType == ANIMATION_FADE) {
                        fragment.setExitTransition(fade);
                    }else if(animationType == ANIMATION_EXPLODE){
                        fragment.setExitTransition(explode);
                    }else if(animationType ==ANIMATION_AUTO){
                        fragment.setExitTransition(autoTransition);
                    }
                    break;

                case TRANSITION_ALL:
                    if(animationType == ANIMATION_FADE) {
                        fragment.setEnterTransition(fade);
                        fragment.setExitTransition(fade);
                    }else if(animationType == ANIMATION_EXPLODE){
                        fragment.setEnterTransition(explode);
                        fragment.setExitTransition(explode);
                    }else if(animationType ==ANIMATION_AUTO){
                        fragment.setEnterTransition(autoTransition);
                        fragment.setExitTransition(autoTransition);
                    }
                    break;
            }
        }
    }

    /**
     * Common method for launching an activity.
     * TODO: decide which APIs we should support
     * @param currentActivity currentActivity that is initiating the transition
     * @param destinationClass destinationclass that should be launched (the 'new' activity to launch)
     * @param bundle intent extras. Used for passing data to the destination activity
     */
    public static void launchActivity(Activity currentActivity, Class<?> destinationClass, Bundle bundle){
        final String methodName = "FormatUtils::launchActivity: ";
        Timber.d(methodName + "Launching Activity via intents");

        ActivityOptions options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            options = ActivityOptions.makeSceneTransitionAnimation(currentActivity);
        }

        Intent destinationIntent = new Intent(currentActivity, destinationClass);
        if(bundle!=null){destinationIntent.putExtras(bundle);}

        if(options!=null) {
            currentActivity.startActivity(destinationIntent);//TODO: add transitions to this activity
        }else{
            currentActivity.startActivity(destinationIntent);
        }
    }

    /**
     * Common method for launching an activity from any context.
     * @param currentActivity context that is initiating the transition (can be an activity or application context)
     * @param destinationClass destinationclass that should be launched (the 'new' activity to launch)
     * @param bundle intent extras. Used for passing data to the destination activity
     */
    public static void launchActivity(Context currentActivity, Class<?> destinationClass, Bundle bundle){
        // Java picks the Activity overload for any argument statically typed as Activity; this one
        // serves other Context types.
        final String methodName = "FormatUtils::launchActivity: ";
        Timber.d(methodName + "Launching Activity via intents");

        Intent destinationIntent = new Intent(currentActivity, destinationClass);
        if(bundle!=null){destinationIntent.putExtras(bundle);}
        currentActivity.startActivity(destinationIntent);
    }

    /**
     * Generic method for launching a simple alert dialog with up to three buttons
     * @param context Context to start the dialog builder with
     * @param dialogTitle Title of the dialog
     * @param dialogMessage Message of the dialog
     * @param positiveButtonTitle Title for the first button of AlertDialog
     * @param negativeButtonTitle Title for the second button of AlertDialog
     * @param secondNegativeButtonTitle Title for the third button of AlertDialog
     */
    public static void showAlertDialog(Context context, String dialogTitle, String dialogMessage ,
                                       String positiveButtonTitle, DialogInterface.OnClickListener positiveButton,
                                       String negativeButtonTitle, DialogInterface.OnClickListener negativeButton,
                                       String secondNegativeButtonTitle, DialogInterface.OnClickListener secondNegativeButton){

        // Each part is added only when its text is non-empty. A button with a title but a null
        // listener still dismisses the dialog when pressed.
        final String methodName = "FormatUtils:showAlertDialog:: ";
        Timber.d(methodName + "showAlertDialog() called");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        if(!TextUtils. isEmpty(dialogTitle)) {
            alert.setTitle(dialogTitle);
        }

        if(!TextUtils. isEmpty(dialogMessage)) {
            alert.setMessage(dialogMessage);
        }

        if(!TextUtils. isEmpty(positiveButtonTitle)) {
            alert.setPositiveButton(positiveButtonTitle, positiveButton);
        }

        if(!TextUtils. isEmpty(negativeButtonTitle)) {
            alert.setNegativeButton(negativeButtonTitle, negativeButton);
        }

        if(!TextUtils. isEmpty(secondNegativeButtonTitle)) {
            // The second negative button goes in the neutral slot, since AlertDialog holds only
            // one negative button.
            alert.setNeutralButton(secondNegativeButtonTitle, secondNegativeButton);
        }

        alert.show();

    }


}
