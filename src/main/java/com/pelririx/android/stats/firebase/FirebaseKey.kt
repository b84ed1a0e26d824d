/*
 * Lists seventeen event names. Only the three Retention entries have a nonzero retentionDays, so
 * getRelevantRetentionEvents, which needs 1 or more, never returns the others. Their sent marks
 * live in preferences under the key string.
 */
package com.pelririx.android.stats.firebase

/** Firebase event names; a retention key is sent once when [retentionDays] have passed since install. */
enum class FirebaseKey(val key: String, val retentionDays: Int = 0) {
    AdViewed("ad_viewed"),
    AdViewed21("ad_viewed_21"),
    AdViewed50("ad_viewed_50"),
    AdViewed200("ad_viewed_200"),
    AdClicked("ad_clicked"),
    AdClicked5("ad_clicked_5"),
    AdClicked10("ad_clicked_10"),
    AdClicked25("ad_clicked_25"),
    AdClicked50("ad_clicked_50"),
    CustomRevenueOccurred("custom_revenue_occurred"),
    CustomRevenueOccurred5("custom_revenue_occurred_5"),
    CustomRevenueOccurred10("custom_revenue_occurred_10"),
    CustomRevenueOccurred20("custom_revenue_occurred_20"),
    CustomRevenueOccurred50("custom_revenue_occurred_50"),
    /**
     * With four days since install, day 1 and day 3 are due and day 7 isn't, as EventJobsTest
     * checks.
     */
    Retention1("retention_day_1", 1),
    Retention3("retention_day_3", 3),
    Retention7("retention_day_7", 7)
}
