/*
 * Lists the closed numbers in a grid, fetched once when the screen is created. The answer's data
 * array holds plain strings.
 */
package com.synerel.enduserapp

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class ViewClosedNumbersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_closed_numbers)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        val listNumbers = findViewById<GridView>(R.id.listNumbers)

        val adminId = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("ADMIN_ID", 0)
        // An ADMIN_ID above 0 limits the list to that admin. A value of 0, the default when
        // sign-in stored none, sends the request without admin_id.
        val urlStr = if (adminId > 0) {
            "https://server.example/backend/get_closed_numbers.php?admin_id=$adminId"
        } else {
            "https://server.example/backend/get_closed_numbers.php"
        }

        Backend.request(this, urlStr) { json ->
            json ?: return@request
            val data = json.getJSONArray("data")
            val numbers = (0 until data.length()).map { data.getString(it) }
            // Strings keep the server's order, so "07" then "13" shows in that order in the grid.
            listNumbers.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, numbers)
        }
    }
}
