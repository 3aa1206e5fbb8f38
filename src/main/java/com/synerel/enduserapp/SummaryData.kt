/*
 * Holds the integer totals for a sales summary's sections, plus a winning number and a voucher
 * count.
 */
package com.synerel.enduserapp

/**
 * Every field has a default, so SummaryData() is an all-zero summary, and copy can change single
 * fields.
 */
data class SummaryData(
    // Sales Section
    val totalSales: Int = 0,
    val commission: Int = 0,
    val commissionRate: Int = 0,
    val netAfterCommission: Int = 0,

    // Winning Section
    val winningPayout: Int = 0,
    val winningAmount: Int = 0,
    val winningRatio: Int = 0,

    // Tut Section
    val tutAmount: Int = 0,
    val tutPayout: Int = 0,
    val tutRatio: Int = 0,

    // Summary
    val netProfitLoss: Int = 0,

    // Breakdown
    val breakTotal: Int = 0,
    val breakCommission: Int = 0,
    val breakNet: Int = 0,
    val breakPayout: Int = 0,
    val breakProfitLoss: Int = 0,

    // Final Net
    val finalNet: Int = 0,

    // Additional Fields
    val winningNumber: String = "",
    val voucherCount: Int = 0
)
