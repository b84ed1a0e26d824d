/*
 * Chooses the billing event sent: av_in_app_purchase or av_in_app_subscription.
 */
package com.pelririx.android.stats.billing

enum class BillingAction {
    PURCHASE,
    SUBSCRIPTION
}
