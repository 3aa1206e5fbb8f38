/*
 * Carries the per-day rows together with separate integer sales and commission totals.
 */
package com.synerel.enduserapp

data class MyAccountResponse(
    val rows: List<MyAccountDay>,
    val totalSales: Int,
    val totalCommission: Int
)
