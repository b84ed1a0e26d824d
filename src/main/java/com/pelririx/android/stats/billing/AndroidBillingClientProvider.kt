/*
 * Wraps one billing product's price, currency and action as a BillingProvider, converting micros
 * to units; a priced item is valid, zero is free, negative is neither.
 */
package com.pelririx.android.stats.billing

import conversion.toUnits

data class AndroidBillingClientProvider(
    override val productId: String,
    private val valueMicros: Long,
    override val currency: String,
    override val action: BillingAction,
) : BillingProvider() {

    // Price converted from micros to whole currency units
    override val value: Double = valueMicros.toUnits

    override fun isValid(): Boolean {
        return value > 0 && currency.isNotBlank()
    }

    override fun isFree(): Boolean {
        return value == 0.0 && currency.isNotBlank()
    }
}
