/*
 * Runs once per process start: it brings up crash reporting and logging, then connects the app to
 * its Parse server. onCreate starts Crashlytics and plants a CrashlyticsTree, so Timber logs reach
 * Crashlytics before setupParse runs. setupParse registers the model subclasses, initializes
 * Parse, and sets a default ACL. It then saves the device installation, fetches the remote
 * ParseConfig and asks CesServerConfig to update the server settings. Each of these network steps
 * runs in the background and only logs its outcome.
 */
package com.evletor.apps.android.ticketing.classes;

import android.app.Application;

import com.evletor.apps.android.ticketing.helpers.CesServerHelper.CesServerConfig;
import com.evletor.apps.android.ticketing.helpers.Constants;
import com.evletor.apps.android.ticketing.helpers.CrashlyticsTree;
import com.evletor.apps.android.ticketing.models.parsemodels.EndUserGroup;
import com.evletor.apps.android.ticketing.models.parsemodels.Event;
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest;
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup;
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent;
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupPost;
import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.crashlytics.android.Crashlytics;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is started before the tree is planted, because CrashlyticsTree forwards each
        // log to Crashlytics.
        Fabric.with(this, new Crashlytics());
        //plant timber crashlytics tree to send logs to crashlytics
        Timber.plant(new CrashlyticsTree());

        //setup parse server and models all app launches, make sure to register each parse model class
        setupParse();
    }


    public void setupParse(){
        // Every model class has to be registered before Parse.initialize below, so that queries
        // return these subclasses; a new model needs a line here.
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(EndUserGroup.class);
        ParseObject.registerSubclass(Event.class);
        ParseObject.registerSubclass(EventRequest.class);
        ParseObject.registerSubclass(InterestGroup.class);
        ParseObject.registerSubclass(InterestGroupEvent.class);
        ParseObject.registerSubclass(InterestGroupPost.class);

        //Log the current server config before it is updated
        CesServerConfig cesServerConfig = new CesServerConfig();
        // This logs the stored value before updateServerConfig runs further down, so the log shows
        // the old config.
        Timber.d("TicketsApplication:onConfigSuccess: current server config = %s", cesServerConfig.getCurrentServerConfig(getApplicationContext()));
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Constants.PARSE_SERVER_APPID_NAMC18)
                .clientKey("")
                // The system property parse.server points the app at another server (e.g. a local one).
                .server(System.getProperty("parse.server", "https://tickets.example:1337/parse/"))
                .build()
        );
        // Debug-level Parse logging is on for every launch, whatever the build.
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
        // With true as the second argument, each new object gets public read access plus read and
        // write access for the current user.
        ParseACL.setDefaultACL(defaultACL,true);

        // Save the current Installation to Parse.
        ParseInstallation pinstall = ParseInstallation.getCurrentInstallation();
        // The save runs in the background without a callback, so a failure is not reported here.
        pinstall.saveInBackground();

        //FETCHING MY CONFIG FROM CLOUD
        getParseConfigs();

        //UPDATE APPLICATION SERVER CONFIG SETTINGS
        cesServerConfig.updateServerConfig("TODO", getApplicationContext(), new CesServerConfig.OnServerConfigHandler() {
            @Override
            public void onConfigSuccess() {
                // Both callbacks only log; nothing in the startup waits for them.
                Timber.d("TicketsApplication:onConfigSuccess: server config found successfully!");
            }

            @Override
            public void onConfigFailure(String errorMsg) {
                Timber.e("TicketsApplication:onConfigFailure: server config FAILURE! msg = %s", errorMsg);
            }
        });

    }

    /**
     * Fetches the cloud config in the background; onCreate does not wait for the result.
     */
    private void getParseConfigs(){

        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {

                if (e == null) {
                    //do nothing, we've just fetched the cloud parseconfig values
                    Timber.d("MyApplication::getParseConfigs: Server Config Query Success. Proceed");
                } else {
                    Timber.d("MyApplication::getParseConfigs: Server Config Query FAILED. Try to use a cached config value");
                    // Reads the config cached on the device, which is the last one fetched.
                    ParseConfig.getCurrentConfig();
                }
            }
        });

    }

}
