/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.evletor.apps.android.ticketing;

public final class Manifest {
  @SuppressWarnings("unused")
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evletor.apps.android.ticketing.permission.C2D_MESSAGE";
  }
}
