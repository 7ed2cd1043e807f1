package com.weltavex.waupdater.model.jwt

/** An element of the JWT's `subscriptions` claim. */
data class Subscription(val product: Int = 0, val billing: Billing = Billing()) {
    data class Billing(val hasPaid: Boolean = false)
}
