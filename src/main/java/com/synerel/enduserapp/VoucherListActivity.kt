/*
 * Lists one sub-user's vouchers for the selected date, one multi-line row each with its bets and
 * total. The sub-user comes from the intent and the date from UserPrefs. No session is sent, so
 * vouchers of every session on that date appear.
 */
package com.synerel.enduserapp

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat

class VoucherListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_list)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("sub_user_name")
        val listVouchers = findViewById<ListView>(R.id.listVouchers)

        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val date = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_DATE", "")

        Backend.request(this, "https://server.example/backend/get_vouchers.php?sub_user_id=$subUserId&date=$date") { json ->
            json ?: return@request
            val formatter = DecimalFormat("#,###")
            val data = json.getJSONArray("data")
            val rows = ArrayList<String>()
            for (i in 0 until data.length()) {
                val voucher = data.getJSONObject(i)
                val bets = voucher.getJSONArray("bets")
                // Each bet becomes a "number  -  amount" line, with amounts grouped by thousands.
                val lines = (0 until bets.length()).map {
                    val bet = bets.getJSONObject(it)
                    "${bet.getString("number")}  -  ${formatter.format(bet.getInt("amount"))}"
                }
                // For voucher 1 of session Morning, with bets 07 at 500 and 12 at 300 and a total
                // of 800, the row reads "#1 (Morning)", then the two bet lines, then "Total: 800",
                // joined with newlines. The total is the server's own field, not a sum made here.
                rows.add("#${voucher.getInt("id")} (${voucher.getString("session_name")})\n" +
                        lines.joinToString("\n") + "\nTotal: ${formatter.format(voucher.getInt("total"))}")
            }
            listVouchers.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        }
    }
}
