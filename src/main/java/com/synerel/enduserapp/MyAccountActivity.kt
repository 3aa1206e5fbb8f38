/*
 * Reads the stored user ID from the "UserPrefs" preferences and passes it to MyAccountScreen
 * inside a Material theme, along with a callback that closes the activity.
 */
package com.synerel.enduserapp

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class MyAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // If USER_ID was never stored, this is 0, and that value is passed on unchanged.
        val userId = sharedPref.getInt("USER_ID", 0)

        setContent {
            MaterialTheme {
                Surface {
                    MyAccountScreen(userId) {
                        finish()
                    }
                }
            }
        }
    }
}
