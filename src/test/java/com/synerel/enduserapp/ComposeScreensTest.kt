/*
 * Checks that the Summary and My account screens show the server's figures, by reading their
 * Compose texts in order.
 */
package com.synerel.enduserapp

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.time.LocalDate

class ComposeScreensTest : AppTest() {

    @Test
    fun summaryShowsTheFiguresOfTheSession() {
        voucher(1, "07" to 500, "12" to 300)
        voucher(2, "07" to 100, "55" to 100)
        val main = dashboard()
        main.findViewById<View>(R.id.btnSummary).performClick()
        val summary = next(main, SummaryActivity::class.java)
        waitUntil { "1,000" in composeTexts(summary) }
        val texts = composeTexts(summary)
        // sales 1,000; commission 10% = 100; winning 600 x 80 = 48,000; tut 300 x 5 = 1,500
        fun after(label: String) = texts[texts.indexOf(label) + 1]
        assertEquals("1,000", after("Total sales"))
        assertEquals("100", after("Commission"))
        assertEquals("900", after("Net after commission"))
        assertEquals("48,000", after("Winning payout"))
        assertEquals("1,500", after("Tut payout"))
        // The 900 net, minus the 48,000 winning payout, minus the 1,500 tut payout, gives -48,600.
        assertEquals("-48,600", after("Net profit/loss"))
        assertEquals("2", after("Vouchers"))
    }

    @Test
    fun myAccountShowsEachDayAndSessionOfTheUsersSubUsers() {
        val yesterday = LocalDate.now().minusDays(1)
        voucher(1, "07" to 500)
        voucher(2, "12" to 1500, date = yesterday.toString())
        // This sub-user's voucher of 9,000 on number 33 must not reach any figure below.
        stub.subUsers += BackendStub.SubUser(8, 4, 108, "A2", "other", "x", 10, 80, 5, "Agent Two", 1)
        stub.vouchers += BackendStub.Voucher(3, 8, 11, today, listOf("33" to 9000))
        signIn()
        val account = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        waitUntil { "2,000" in composeTexts(account) }
        // The day name is built from the enum name with only its first letter upper case, so
        // MONDAY becomes Monday.
        val dayName = yesterday.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
        // Days are expected newest first, and commission is a tenth of sales. The list is cut to
        // start at the header row.
        assertEquals(listOf("Session", "Sales", "Commission",
            LocalDate.now().dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }, today, "Morning", "500", "50",
            dayName, yesterday.toString(), "Morning", "1,500", "150",
            "Total", "2,000", "200"), composeTexts(account).drop(1).dropWhile { it != "Session" })
    }
}
