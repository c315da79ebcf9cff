package com.evletor.apps.android.ticketing;

import android.Manifest;

import com.evletor.apps.android.ticketing.classes.MyApplication;
import com.parse.ParseTestReset;

import static org.robolectric.Shadows.shadowOf;

/** The real MyApplication, with the permissions a device grants and Parse and Timber reset between tests. */
public class TestApp extends MyApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestReset.reset();
        timber.log.Timber.uprootAll();
        super.onCreate();
    }
}
