/*
 * Sealed base for billing providers: product, price, currency, action, plus validity and free
 * checks.
 */
package com.pelririx.android.stats.billing

sealed class BillingProvider {

    abstract val productId: String
    abstract val value: Double
    abstract val currency: String
    abstract val action: BillingAction

    abstract fun isValid(): Boolean

    abstract fun isFree(): Boolean
}
