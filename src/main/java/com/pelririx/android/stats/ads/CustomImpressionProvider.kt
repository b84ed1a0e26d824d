/*
 * A plain AdImpressionProvider whose network name defaults to an empty string.
 */
package com.pelririx.android.stats.ads

data class CustomImpressionProvider(
    override val value: Double,
    override val currency: String,
    override val networkName: String = "",
) : AdImpressionProvider
