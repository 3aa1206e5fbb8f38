/*
 * Takes optional sub-user and parent-user IDs from the launching intent, saves each positive one
 * to the private "UserPrefs" shared preferences, and then shows SummaryScreen inside a Material
 * theme and surface.
 */
package com.synerel.enduserapp

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class SummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Store received user IDs if they're provided
        val receivedSubUserId = intent.getIntExtra("SUB_USER_ID", 0)
        val receivedParentUserId = intent.getIntExtra("PARENT_USER_ID", 0)

        // Only update if we received valid values
        if (receivedSubUserId > 0 || receivedParentUserId > 0) {
            val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // Each ID is written on its own; for example, sub 0 and parent 7 store only
            // PARENT_USER_ID and keep any SUB_USER_ID saved earlier.
            if (receivedSubUserId > 0) {
                prefs.edit().putInt("SUB_USER_ID", receivedSubUserId).apply()
                Log.d("SummaryActivity", "Updated SUB_USER_ID in SharedPreferences: $receivedSubUserId")
            }
            if (receivedParentUserId > 0) {
                prefs.edit().putInt("PARENT_USER_ID", receivedParentUserId).apply()
                Log.d("SummaryActivity", "Updated PARENT_USER_ID in SharedPreferences: $receivedParentUserId")
            }
        }

        setContent {
            MaterialTheme {
                Surface {
                    // Back closes this activity by calling finish.
                    SummaryScreen(onBack = { finish() })
                }
            }
        }
    }
}
