package com.evletor.apps.android.ticketing.helpers

/**
 * Both properties stay nullable in type, but after init neither is ever null.
 */
data class StripeCard(var brand: String?, var last4: String?) {
	init {
		// missing values are stored as empty strings
		this.brand = this.brand ?: ""
		this.last4 = this.last4 ?: ""
	}
}
