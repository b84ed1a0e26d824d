/*
 * Lists internal event keys with the printable names they are recorded under, and hands a
 * name-to-key map to KeyLookup.
 */
package com.pelririx.android.stats.events

import util.KeyLookup

enum class InternalEventKey(val printableName: String) {
    AD_VIEWED("ad_viewed"),
    PURCHASE_UPDATE("purchases_updated_listener_event"),
    PURCHASE_CURRENT("purchase_current"),
    PURCHASE_HISTORY("purchase_history"),
    PRODUCTS("product_details_response_listener_response_event"),
    CUSTOM_REVENUE("custom_revenue"),
    DAU("dau"),
    AD_CLICKED("ad_clicked"),
    AD_IMPRESSION("av_ad_impression"),
    AD_IMPRESSION_ERROR("av_ad_impression_error"),
    AD_PURCHASE("av_in_app_purchase"),
    AD_PURCHASE_ERROR("av_in_app_purchase_error"),
    AD_SUBSCRIPTION("av_in_app_subscription"),
    AD_SUBSCRIPTION_ERROR("av_in_app_subscription_error");

    /**
     * The map is keyed by printableName; all fourteen names are distinct, so associateBy's
     * last-wins rule shadows no constant.
     */
    companion object : KeyLookup(values().associateBy { it.printableName })
}
