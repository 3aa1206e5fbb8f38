/*
 * Runs the dashboard under Robolectric against backend data that each test sets first, then checks
 * views, toasts, dialogs, started activities and prefs. Answers from other threads are awaited
 * with waitUntil, or with a real sleep followed by idling the main looper. Polling is driven by
 * moving the looper clock 5 seconds at a time.
 */
package com.synerel.enduserapp

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

class MainActivityTest : AppTest() {

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheActiveSessionAndTheSubUsersTotals() {
        // Session 10 is closed and listed first, so the later check that 11 is saved as selected
        // shows the dashboard does not just take the first session.
        admin.sessions.add(0, BackendStub.Session(10, "Night", false))
        voucher(1, "07" to 500, "12" to 1500)
        voucher(2, "33" to 4000, sessionId = 10)
        val yesterday = LocalDate.now().minusDays(1)
        voucher(3, "44" to 700, date = yesterday.toString())
        val main = dashboard()
        // the first calls ask for all sessions' totals; the selected session's answer comes after them
        val shown = listOf(R.id.tvSelectedTime, R.id.tvStatus, R.id.tvSales, R.id.tvCommissionLabel, R.id.tvCommission, R.id.tvTotal)
        // Voucher 2 is in session 10 and voucher 3 is dated yesterday, so only voucher 1 counts:
        // 500 + 1500 = 2000 sales, a 10% commission of 200 and a net of 1800.
        waitUntil { text(main, R.id.tvSales) == "2,000 ကျပ်" && text(main, R.id.tvTotal) == "1,800 ကျပ်" }
        assertEquals(listOf("(Morning)", "ရောင်းချိန်ဖွင့်ထား", "2,000 ကျပ်", "ကော်မရှင်ခ (10%)", "200 ကျပ်", "1,800 ကျပ်"),
            shown.map { text(main, it) })
        assertEquals(11, prefs.getInt("SELECTED_SESSION_ID", 0))

        main.findViewById<View>(R.id.btnDatePicker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0. On yesterday's date only voucher 3 remains, which
        // gives 700.
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { text(main, R.id.tvSales) == "700 ကျပ်" }
    }

    @Test
    fun closedSessionTakesNoBets() {
        session.isActive = false
        val main = dashboard()
        assertEquals("ရောင်းချိန်ပိတ်ထား", text(main, R.id.tvStatus))
        main.findViewById<View>(R.id.btnCommission).performClick()
        assertEquals("ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun adminMessageIsShownOncePerMessage() {
        admin.messageId = 5
        admin.message = "Closing early today"
        dashboard()
        waitUntil { ShadowDialog.getShownDialogs().size == 1 }
        ShadowDialog.getLatestDialog().dismiss()

        // The clock jump runs delayed tasks that are due, the sleep gives the request real time on
        // its own thread, and idle runs what that thread posted back. Still having one dialog
        // means each message id is shown only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        admin.messageId = 6
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { ShadowDialog.getShownDialogs().size == 2 }
    }

    @Test
    fun inactiveAccountGoesBackToSignIn() {
        user.active = false
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // getInt falls back to 0, so this passes whether the key was removed or set to zero.
        assertEquals(0, prefs.getInt("SUB_USER_ID", 0))
    }

    @Test
    fun logOutClearsThePrefsAndStopsThePoll() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        waitUntil { prefs.getInt("SELECTED_SESSION_ID", 0) == 11 }
        drawer(main, R.id.nav_logout)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(true, prefs.all.isEmpty())

        // These are the same clock-and-sleep steps as in the message test. A new message is set
        // and still no dialog appears, so nothing polled after destroy.
        controller.pause().stop().destroy()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        admin.messageId = 5
        admin.message = "Closing early today"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }
}
