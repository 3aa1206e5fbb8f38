/*
 * Drives KeypadActivity through adding, validating and submitting bets against the stub. One test
 * opens it from the dashboard and the other builds it directly from intent extras.
 */
package com.synerel.enduserapp

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.synerel.enduserapp.keypad.KeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class KeypadActivityTest : AppTest() {

    /**
     * Fills both fields and presses Add, as a user would for one bet.
     */
    private fun add(keypad: KeypadActivity, number: String, amount: String) {
        keypad.findViewById<EditText>(R.id.etNumber).setText(number)
        keypad.findViewById<EditText>(R.id.etAmount).setText(amount)
        keypad.findViewById<View>(R.id.btnAdd).performClick()
    }

    @Test
    fun betsEnteredOnTheKeypadBecomeOneVoucher() {
        val main = dashboard()
        main.findViewById<View>(R.id.btnCommission).performClick()
        val keypad = next(main, KeypadActivity::class.java)
        assertEquals(11, keypad.intent.getIntExtra("session_id", 0))
        assertEquals("Morning", keypad.findViewById<TextView>(R.id.tvSessionName).text.toString())

        add(keypad, "07", "500")
        // "7" has one digit and an amount of 0 is refused, so only two of these four bets are
        // kept.
        add(keypad, "7", "100")
        add(keypad, "12", "0")
        add(keypad, "12", "1000")
        val list = keypad.findViewById<ListView>(R.id.listBets)
        assertEquals(listOf("07  -  500", "12  -  1,000"), (0 until list.count).map { list.adapter.getItem(it) })
        assertEquals("Total: 1,500", keypad.findViewById<TextView>(R.id.tvTotal).text.toString())

        keypad.findViewById<View>(R.id.btnSubmit).performClick()
        // The list empties only after a success answer, which is when the stub has stored the
        // voucher.
        waitUntil { list.count == 0 }
        assertEquals(listOf("07" to 500, "12" to 1000), stub.vouchers.single().bets)

        // Moves the main looper clock five seconds ahead before polling the dashboard's sales,
        // which must then show the 1,500 just submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { main.findViewById<TextView>(R.id.tvSales).text.toString() == "1,500 ကျပ်" }
    }

    @Test
    fun refusedVoucherKeepsTheBetsAndShowsTheMessage() {
        admin.closedNumbers += "07"
        // Built straight from extras, without signing in, since submit reads its ids from the
        // intent.
        val intent = android.content.Intent().putExtra("sub_user_id", 7).putExtra("parent_user_id", 3).putExtra("session_id", 11)
        val keypad = Robolectric.buildActivity(KeypadActivity::class.java, intent).setup().get()
        keypad.findViewById<View>(R.id.btnSubmit).performClick()
        // An empty list is refused locally, so no request is sent.
        assertEquals("No bets entered", ShadowToast.getTextOfLatestToast())

        add(keypad, "07", "500")
        keypad.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != "No bets entered" }
        // With 07 closed for admin 1, the stub refuses the voucher. Its message must name the
        // number, the bet stays listed and no voucher is stored.
        assertEquals(true, ShadowToast.getTextOfLatestToast().contains("07"))
        assertEquals(1, keypad.findViewById<ListView>(R.id.listBets).count)
        assertEquals(0, stub.vouchers.size)
    }
}
