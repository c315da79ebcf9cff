/*
 * Declares an empty singleton object with no members or state.
 */
package com.evletor.apps.android.ticketing.customviews

object CustomFabHelper
