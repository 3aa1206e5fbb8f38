/*
 * Checks the list screens against the stub: the ledger and voucher lists for the selected date,
 * and the signed-in admin's closed numbers. It also checks the error shown when the server cannot
 * be reached.
 */
package com.synerel.enduserapp

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ListScreensTest : AppTest() {

    /**
     * Reads every adapter item as text, in order.
     */
    private fun rows(view: AdapterView<*>) = (0 until view.count).map { view.adapter.getItem(it).toString() }

    @Test
    fun ledgerAndVouchersShowTheDaysBets() {
        admin.sessions += BackendStub.Session(12, "Evening", true)
        voucher(1, "07" to 500, "12" to 300)
        voucher(2, "07" to 200)
        // Voucher 3 is in another session and voucher 4 is on another date, to show what each
        // screen filters out.
        voucher(3, "07" to 1000, sessionId = 12)
        voucher(4, "07" to 900, date = "2020-01-01")
        val main = dashboard()

        main.findViewById<View>(R.id.btnLedger).performClick()
        val ledger = next(main, CombinedNumbersActivity::class.java)
        val numbers = ledger.findViewById<AdapterView<*>>(R.id.listNumbers)
        waitUntil { numbers.adapter != null }
        // Only session 11 today counts here, and 07's 500 and 200 are merged into one row of 700.
        assertEquals(listOf("07  -  700", "12  -  300"), rows(numbers))
        assertEquals("Total: 1,000", ledger.findViewById<TextView>(R.id.tvTotal).text.toString())
        assertEquals("mya", ledger.findViewById<TextView>(R.id.tvTitle).text.toString())

        main.findViewById<View>(R.id.btnAccount).performClick()
        val vouchers = next(main, VoucherListActivity::class.java).findViewById<AdapterView<*>>(R.id.listVouchers)
        waitUntil { vouchers.adapter != null }
        // The voucher list keeps session 12's voucher, since it filters by date only, but drops
        // the 2020 one.
        assertEquals(listOf(
            "#1 (Morning)\n07  -  500\n12  -  300\nTotal: 800",
            "#2 (Morning)\n07  -  200\nTotal: 200",
            "#3 (Evening)\n07  -  1,000\nTotal: 1,000"), rows(vouchers))
    }

    @Test
    fun closedNumbersAreTheAdminsOwn() {
        admin.closedNumbers += listOf("07", "13")
        // A second admin's closed number must not appear, since ADMIN_ID is 1.
        stub.admins += BackendStub.Admin(2).apply { closedNumbers += "99" }
        val main = dashboard()
        drawer(main, R.id.nav_closed_numbers)
        val numbers = next(main, ViewClosedNumbersActivity::class.java).findViewById<AdapterView<*>>(R.id.listNumbers)
        waitUntil { numbers.adapter != null }
        assertEquals(listOf("07", "13"), rows(numbers))
    }

    @Test
    fun unreachableServerShowsTheError() {
        // The stub is stopped before the screen asks, so the connection fails and Backend's toast
        // gives the exception's message after "Network Error".
        stub.stop()
        Robolectric.buildActivity(VoucherListActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Network Error"))
    }
}
