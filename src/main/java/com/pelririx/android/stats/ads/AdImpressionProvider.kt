/*
 * Supplies an ad impression's revenue value, currency code and network name.
 */
package com.pelririx.android.stats.ads

interface AdImpressionProvider {
    val value: Double
    val currency: String
    val networkName: String
}
