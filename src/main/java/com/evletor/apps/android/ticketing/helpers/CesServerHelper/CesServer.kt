/*
 * Models a server entry, a URL plus a live date, that arrives as JSON. Fuel uses the nested
 * deserializers to turn a response into one entry or into a list. CesServerConfig fetches an entry
 * through Deserializer, converts its date with liveDateFormatted, and stores both under the keys
 * defined here.
 */
package com.evletor.apps.android.ticketing.helpers.CesServerHelper

import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import timber.log.Timber
import java.io.Reader
import java.util.Calendar

data class CesServer(val serverURL: String, val liveDate: String) {
	companion object {
		const val SERVER_URL_KEY = "ces_server_url_string"
		/**
		 * The live date is stored as epoch milliseconds, not as the original text.
		 */
		const val SERVER_LIVE_DATE_KEY = "ces_server_live_date_long"
		
		/**
		 * This never throws. A missing, empty or unparsable date falls back to the current time, which
		 * makes the stored server live almost at once.
		 */
		fun liveDateFormatted(liveDate: String?) : Calendar {
			return try {
				if (!liveDate.isNullOrEmpty()) {
					val formatted = FormatUtils.dateToCalendar(FormatUtils.getDateFromString(liveDate, "yyyy-MM-dd'T'HH:mm:ssZ"))
					Timber.d("${this::class.java.name}:liveDateFormatted: Formatted Calendar is ${formatted.time}")
					formatted
				} else {
					Timber.e("${this::class.java.name}:liveDateFormatted: error liveDate is empty")
					Calendar.getInstance()
				}
			} catch (e: Exception) {
				Timber.e("${this::class.java.name}:liveDateFormatted: error while formatting date. Error = ${e.localizedMessage}")
				Calendar.getInstance()
			}
		}
	}
	
	class Deserializer : ResponseDeserializable<CesServer> {
		override fun deserialize(content: String) = Gson().fromJson(content, CesServer::class.java)
	}
	
	class ListDeserializer : ResponseDeserializable<List<CesServer>> {
		override fun deserialize(reader: Reader): List<CesServer> {
			// The anonymous TypeToken subclass keeps the List element type, which erasure would
			// otherwise drop, so that Gson can build CesServer items.
			val type = object : TypeToken<List<CesServer>>() {}.type
			return Gson().fromJson(reader, type)
		}
	}
}
