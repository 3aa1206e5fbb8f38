/*
 * Shows one sub-user's combined bets for the selected session and date. The sub-user comes from
 * the intent, and the session and date come from UserPrefs. The server returns one row per number,
 * and the list and total are filled when that answer arrives on the main thread.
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

class CombinedNumbersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_combined_numbers)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("sub_user_name")
        val listNumbers = findViewById<ListView>(R.id.listNumbers)
        val tvTotal = findViewById<TextView>(R.id.tvTotal)

        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        val date = sharedPref.getString("SELECTED_DATE", "")

        // When server.url is set, Backend.url replaces the hard-coded host. On failure Backend has
        // already shown a Toast, so a null answer only leaves the list and total empty.
        Backend.request(this, "https://server.example/backend/get_combined_numbers.php?sub_user_id=$subUserId&session_id=$sessionId&date=$date") { json ->
            json ?: return@request
            val formatter = DecimalFormat("#,###")
            val data = json.getJSONArray("data")
            val rows = ArrayList<String>()
            var total = 0
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                rows.add("${item.getString("number")}  -  ${formatter.format(item.getInt("amount"))}")
                // The total is summed here from the rows, not taken from the server. For example,
                // rows of 700 and 300 show "Total: 1,000".
                total += item.getInt("amount")
            }
            listNumbers.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
            tvTotal.text = "Total: ${formatter.format(total)}"
        }
    }
}
