/*
 * Displays the user's name, password and three percentage settings, all read from the "UserPrefs"
 * preferences by refreshUI. onCreate binds the views and assigns sharedPref before the first
 * refreshUI call, because refreshUI needs both lateinit fields set. onResume reads the preferences
 * again, so changes made elsewhere appear when the screen returns. The change-password button
 * starts ChangePasswordActivity through a result launcher. An OK result either shows the returned
 * password text or reloads from preferences.
 */
package com.synerel.enduserapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class ProfileActivity : AppCompatActivity() {

    private lateinit var tvUsername: TextView
    private lateinit var tvCommission: TextView
    private lateinit var tvCompensation: TextView
    private lateinit var tvTutRatio: TextView
    private lateinit var tvPassword: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnChangePassword: AppCompatButton
    
    private lateinit var sharedPref: SharedPreferences

    // Shows the new password returned by ChangePasswordActivity, or reloads from preferences
    private val changePasswordLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Both a missing result Intent and a missing extra give null here, and either case
            // falls through to the preferences reload.
            val newPass = result.data?.getStringExtra("new_password")
            if (newPass != null) {
                tvPassword.text = newPass
            } else {
                refreshUI()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        tvUsername = findViewById(R.id.tvUsername)
        tvCommission = findViewById(R.id.tvCommission)
        tvCompensation = findViewById(R.id.tvCompensation)
        tvTutRatio = findViewById(R.id.tvTutRatio)
        tvPassword = findViewById(R.id.tvPassword)
        btnBack = findViewById(R.id.btnBack)
        btnChangePassword = findViewById(R.id.btnChangePassword)
        
        sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

        refreshUI()

        btnBack.setOnClickListener { finish() }
        
        btnChangePassword.setOnClickListener {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            changePasswordLauncher.launch(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
    }

    private fun refreshUI() {
        val name = sharedPref.getString("USER_NAME", "N/A")
        val password = sharedPref.getString("SESSION_PASSWORD", "******")
        val commission = sharedPref.getInt("USER_COMMISSION", 0)
        // When unset, compensation falls back to 85, while commission and the ratio fall back to
        // 0.
        val compensation = sharedPref.getInt("USER_COMPENSATION", 85)
        val tutRatio = sharedPref.getInt("USER_TUT_RATIO", 0)

        tvUsername.text = name
        // Each integer is shown with a percent sign, so a stored 12 displays as "12%".
        tvCommission.text = "$commission%"
        tvCompensation.text = "$compensation%"
        tvTutRatio.text = "$tutRatio%"
        tvPassword.text = password
    }
}
