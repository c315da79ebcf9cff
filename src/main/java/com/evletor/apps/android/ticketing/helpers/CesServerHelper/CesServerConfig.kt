/*
 * Fetches a server entry over HTTP, stores its URL and live date in the default shared
 * preferences, and later reads them back to choose the base URL. The lambda form of
 * updateServerConfig runs the request, converts the date and writes the preferences before it
 * reports success. The interface form only maps that Boolean onto OnServerConfigHandler.
 * getCurrentServerConfig reads the stored values and returns the built-in default URL until an
 * entry is stored, and also while the stored live date is still in the future.
 */
package com.evletor.apps.android.ticketing.helpers.CesServerHelper

import android.content.Context
import android.preference.PreferenceManager
import com.github.kittinunf.fuel.httpGet
import timber.log.Timber
import java.util.Calendar

class CesServerConfig {
	fun updateServerConfig(updateAPI: String, context: Context, handler: (Boolean) -> Unit) {
		Timber.d("${this::class.java.name}:updateServerConfig: updateServerConfig base called")
		// This catch only covers exceptions raised while starting the request, because the
		// response is handled later in the callback, outside this try.
		try {
			updateAPI.httpGet().responseObject(CesServer.Deserializer()) { request, response, result ->
				Timber.d("${this::class.java.name}:updateServerConfig:  response = $result")
				val (cesServer, err) = result
				// Each branch calls handler exactly once. The preferences are written before
				// handler(true), so the handler can already read the new server through
				// getCurrentServerConfig.
				if (cesServer != null) {
					Timber.d("${this::class.java.name}:updateServerConfig: POJO fields. server url = ${cesServer.serverURL}, liveDate = ${cesServer.liveDate}")
					val formattedLiveDate = CesServer.liveDateFormatted(cesServer.liveDate)
					setServerSharedfPrefs(cesServer.serverURL, formattedLiveDate, context)
					handler(true)
				} else if (err != null) {
					Timber.e("${this::class.java.name}:updateServerConfig: An error occurred while deserializing! Error = ${err.exception.localizedMessage}")
					handler(false)
				} else {
					Timber.e("${this::class.java.name}:updateServerConfig: We're not sure what happened! cesServer is null but err is also null")
					handler(false)
				}
			}
		} catch (e: Exception) {
			Timber.e("${this::class.java.name}:updateServerConfig: An exception occurred while performing http request. Error = ${e.localizedMessage}")
			handler(false)
		}
	}
	
	fun updateServerConfig(updateAPI: String, context: Context, handler: OnServerConfigHandler) {
		Timber.d("${this::class.java.name}:updateServerConfig: updateServerConfig wrapper function called")
		updateServerConfig(updateAPI, context) { success ->
			if (success) {
				handler.onConfigSuccess()
			} else {
				// The message is fixed; the underlying error is only logged, by the lambda
				// version.
				handler.onConfigFailure("Something went wrong getting the server config")
			}
		}
	}
	
	interface OnServerConfigHandler {
		fun onConfigSuccess()
		fun onConfigFailure(msg: String)
	}
	
	
	// Uses the stored server once its live date has passed (or when no live date is stored)
	fun getCurrentServerConfig(context: Context) : String {
		Timber.d("${this::class.java.name}:getCurrentServerConfig: getCurrentServerConfig called")
		val currentServer = PreferenceManager.getDefaultSharedPreferences(context).getString(CesServer.SERVER_URL_KEY, "")
		if (currentServer!!.isNotEmpty()) {
			val currentServerWithTrailingSlash = "$currentServer/"
			// A value of 0 means no live date is stored. Values written by setServerSharedfPrefs
			// are epoch milliseconds.
			val liveDateLong = PreferenceManager.getDefaultSharedPreferences(context).getLong(CesServer.SERVER_LIVE_DATE_KEY, 0)
			if (liveDateLong > 0) {
				val liveDate = Calendar.getInstance()
				val now = Calendar.getInstance()
				liveDate.timeInMillis = liveDateLong
				// Example: a live date one hour ahead fails this check, so the default URL is
				// returned until that hour has passed.
				if (liveDate.before(now)) {
					// return new server URL
					return currentServerWithTrailingSlash
				}
			} else {
				// return new server URL
				return currentServerWithTrailingSlash
			}
		}
		// fall back to the default server
		return "https://parse.backend.example:1337/parse/"
	}
	
	private fun setServerSharedfPrefs(server: String, liveDate: Calendar, context: Context) {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context)
		val writeEditor = prefs.edit()
		writeEditor.putString(CesServer.SERVER_URL_KEY, server)
		writeEditor.putLong(CesServer.SERVER_LIVE_DATE_KEY, liveDate.timeInMillis)
		writeEditor.apply()
	}
}
