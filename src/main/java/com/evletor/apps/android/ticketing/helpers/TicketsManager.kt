/*
 * Wraps ticket-request actions on the Parse backend: entering a request for an event, finding a
 * user's earlier request, and cancelling one. The enter and cancel paths call named cloud
 * functions in the background. They report through a handler that takes a success flag, a
 * user-facing message and the raw function result, and that result is null on failure. The lookup
 * queries EventRequest directly and keeps a query error apart from an empty result. The class
 * holds no state, so its calls can be made in any order.
 */
package com.evletor.apps.android.ticketing.helpers

import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import timber.log.Timber

class TicketsManager {
	
	
	fun requestTicketEvent(event: Event, numTickets: Int, completionHandler: (Boolean, String?, Any?) -> Unit) {
		Timber.d("${this::class.java.name}:requestTicketEvent: calling CLOUD_FUNCTION_GET_STRIPE_SEND_EVENT_REQUEST. ticket count = $numTickets, event = ${event.eventName}")
		// The cloud function receives the event by its objectId and the ticket count as given. No
		// range check is made here, so zero or negative counts reach the server unchanged.
		val params = hashMapOf<String, Any>("eventID" to event.objectId, "numTickets" to numTickets)
		ParseCloud.callFunctionInBackground("enterRequest", params, object: FunctionCallback<Any> {
			override fun done(result : Any?, e : ParseException?) {
				if (e != null) {
					Timber.e("${this@TicketsManager::class.java.name}:requestTicketEvent: ERROR request response. Error = %s", e.localizedMessage)
					completionHandler(false, "Unable to process request, please try again!", null)
				} else {
					Timber.d("${this@TicketsManager::class.java.name}:requestTicketEvent: Ticket Request SUCCESS! message = $result")
					completionHandler(true, "Your request has been received. You will receive a notification if you've been selected.", result)
				}
			}
		})
	}
	
	fun queryPreviousTicketRequest(event: Event, user: User, completionHandler: (Boolean, EventRequest?) -> Unit) {
		val query = EventRequest.getQuery()
		// Both filters must match, so a request by another user for the same event, or by this
		// user for another event, is not returned. getFirstInBackground yields at most one match.
		query.whereEqualTo("requestedEvent", event)
		query.whereEqualTo("requestingUser", user)
		query.getFirstInBackground{ request, e ->
			// Parse reports "no match" as OBJECT_NOT_FOUND; that is the (true, null) answer below.
			if (e != null && e.code != ParseException.OBJECT_NOT_FOUND) {
				Timber.e("${this::class.java.name}:queryPreviousTicketRequest: ERROR occurred during previous TicketRequest query. msg = ${e.localizedMessage}")
				completionHandler(false, null)
			} else if (request == null) {
				Timber.d("${this::class.java.name}:queryPreviousTicketRequest: previous ticketRequest does NOT exist")
				completionHandler(true, null)
			} else {
				Timber.d("${this::class.java.name}:queryPreviousTicketRequest: FOUND a previous ticketRequest. Return it!")
				completionHandler(true, request)
			}
		}
	}
	
	fun cancelTicketRequest(request: EventRequest, completionHandler: (Boolean, String?, Any?) -> Unit) {
		Timber.d("${this::class.java.name}:cancelTicketRequest: calling CLOUD_FUNCTION_GET_STRIPE_SEND_EVENT_REQUEST. requestID = ${request.objectId}")
		val params = hashMapOf<String, Any>("requestID" to request.objectId)
		ParseCloud.callFunctionInBackground("cancelRequest", params, object: FunctionCallback<Any> {
			override fun done(result : Any?, e : ParseException?) {
				if (e != null) {
					Timber.e("${this@TicketsManager::class.java.name}:cancelTicketRequest: ERROR request response. Error = ${e.localizedMessage}")
					// On failure the third argument is always null, so callers should read it only
					// when the first argument is true.
					completionHandler(false, "Unable to cancel request, please try again!", null)
				} else {
					Timber.d("${this@TicketsManager::class.java.name}:cancelTicketRequest: Ticket Request cancellation SUCCESS! message = $result")
					completionHandler(true, "Your request has been cancelled. You're free to make another request if you would like.", result)
				}
			}
		})
	}
	
}
