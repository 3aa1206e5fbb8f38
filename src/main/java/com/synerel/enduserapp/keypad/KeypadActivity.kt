/*
 * Lets a sub-user build a voucher from two-digit numbers and amounts and send it to the server.
 * Add appends to the in-memory bets list, and showBets rebuilds the list view and total from it.
 * Submit sends every bet as one JSON array in a form POST and clears the list only when the server
 * answers success. The ids sent come from the intent extras, not from UserPrefs.
 */
package com.synerel.enduserapp.keypad

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.synerel.enduserapp.Backend
import com.synerel.enduserapp.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.DecimalFormat

class KeypadActivity : AppCompatActivity() {

    private lateinit var etNumber: EditText
    private lateinit var etAmount: EditText
    private lateinit var tvTotal: TextView
    private lateinit var btnSubmit: AppCompatButton
    private lateinit var adapter: ArrayAdapter<String>

    private val SAVE_VOUCHER_URL = "https://server.example/backend/save_voucher.php"
    private val formatter = DecimalFormat("#,###")
    /**
     * Bets are kept in the order they were added. The same number may appear more than once, and
     * each entry is sent separately.
     */
    private val bets = ArrayList<Pair<String, Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keypad)

        etNumber = findViewById(R.id.etNumber)
        etAmount = findViewById(R.id.etAmount)
        tvTotal = findViewById(R.id.tvTotal)
        btnSubmit = findViewById(R.id.btnSubmit)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        findViewById<ListView>(R.id.listBets).adapter = adapter

        // MainActivity passes the session's id as session_name; the label it shows is in UserPrefs.
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        findViewById<TextView>(R.id.tvSessionName).text =
            sharedPref.getString("SELECTED_SESSION_NAME", intent.getStringExtra("session_name"))
        findViewById<TextView>(R.id.tvUserName).text = intent.getStringExtra("sub_user_name")
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<AppCompatButton>(R.id.btnAdd).setOnClickListener {
            val number = etNumber.text.toString().trim()
            // Empty or non-numeric amounts become 0 and are refused by the check below.
            val amount = etAmount.text.toString().trim().toIntOrNull() ?: 0
            // Exactly two digits are required, so "7" is refused and must be typed as "07".
            if (!number.matches(Regex("\\d{2}")) || amount <= 0) {
                Toast.makeText(this, "Enter a number 00-99 and an amount above 0", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            bets.add(number to amount)
            // Only the number is cleared; the amount stays so it can be reused for the next
            // number.
            etNumber.text.clear()
            showBets()
        }

        btnSubmit.setOnClickListener {
            if (bets.isEmpty()) {
                Toast.makeText(this, "No bets entered", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submit()
        }
        showBets()
    }

    /**
     * Rebuilds from bets each time, so the list and total always match what submit will send. For
     * example, bets of 500 and 1000 give "Total: 1,500".
     */
    private fun showBets() {
        adapter.clear()
        adapter.addAll(bets.map { "${it.first}  -  ${formatter.format(it.second)}" })
        tvTotal.text = "Total: ${formatter.format(bets.sumOf { it.second })}"
    }

    private fun submit() {
        // Disabled while the request is in flight so a second tap cannot send the same bets twice.
        btnSubmit.isEnabled = false
        val betsJson = JSONArray(bets.map { JSONObject().put("number", it.first).put("amount", it.second) })
        val form = "sub_user_id=${intent.getIntExtra("sub_user_id", 0)}" +
                "&parent_user_id=${intent.getIntExtra("parent_user_id", 0)}" +
                "&session_id=${intent.getIntExtra("session_id", 0)}" +
                "&bets=${URLEncoder.encode(betsJson.toString(), "UTF-8")}"

        Backend.request(this, SAVE_VOUCHER_URL, form) { json ->
            btnSubmit.isEnabled = true
            json ?: return@request
            Toast.makeText(this, "Voucher ${json.optInt("voucher_id")} saved", Toast.LENGTH_SHORT).show()
            bets.clear()
            showBets()
        }
    }
}
