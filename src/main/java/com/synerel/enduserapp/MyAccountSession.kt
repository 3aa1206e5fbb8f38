/*
 * Identifies one session by ID and name, with integer sales and commission.
 */
package com.synerel.enduserapp

data class MyAccountSession(
    val sessionId: String,
    val sessionName: String,
    val sales: Int,
    val commission: Int
)
