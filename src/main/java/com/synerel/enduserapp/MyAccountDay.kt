/*
 * Groups a day's label and date with the sessions listed for it.
 */
package com.synerel.enduserapp

data class MyAccountDay(
    val day: String,
    val date: String,
    val sessions: List<MyAccountSession>
)
