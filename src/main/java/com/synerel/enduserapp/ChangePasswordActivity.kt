/*
 * Lets a logged-in sub-user change their password by checking three input fields, then posting the
 * old and new passwords to a backend script on a background thread. The click handler validates
 * the input before changePassword runs, and changePassword locks the confirm button until a
 * response arrives. Results are posted back to the main looper, where the JSON reply is parsed. On
 * success, the stored session password (and the remembered password, if "Remember Me" is on) is
 * replaced, the new value is returned to the caller, and the screen closes.
 */
package com.synerel.enduserapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class ChangePasswordActivity : AppCompatActivity() {

    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnConfirmChange: AppCompatButton
    private lateinit var btnBack: ImageView

    /**
     * This endpoint is never opened directly; it is first passed through Backend.url.
     */
    private val CHANGE_PASSWORD_URL = "https://backend.example/backend/change_password_sub_user.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Make sure this matches your XML filename (activity_change_password.xml)
        setContentView(R.layout.activity_change_password)

        etOldPassword = findViewById(R.id.etOldPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnConfirmChange = findViewById(R.id.btnConfirmChange)
        btnBack = findViewById(R.id.btnBack)

        btnBack.setOnClickListener { finish() }

        // The checks run in order: empty fields, then mismatch, then minimum length. Each failure
        // shows a toast and returns early, so the request only starts once all three checks pass.
        btnConfirmChange.setOnClickListener {
            // Trimming drops leading and trailing spaces, so "  abcd " is both checked and sent as
            // "abcd".
            val oldPass = etOldPassword.text.toString().trim()
            val newPass = etNewPassword.text.toString().trim()
            val confirmPass = etConfirmPassword.text.toString().trim()

            if (oldPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty()) {
                Toast.makeText(this, "\u1021\u1001\u103b\u1000\u103a\u1021\u101c\u1000\u103a\u1019\u103b\u102c\u1038 \u1015\u103c\u100a\u1037\u103a\u1005\u102f\u1036\u1021\u1031\u102c\u1004\u103a \u1011\u100a\u1037\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (newPass != confirmPass) {
                Toast.makeText(this, "\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a\u1021\u101e\u1005\u103a \u1019\u1000\u102d\u102f\u1000\u103a\u100a\u102e\u1015\u102b", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The length check runs only after the fields match. For example, "abc" typed twice is
            // rejected, while "abcd" passes.
            if (newPass.length < 4) {
                Toast.makeText(this, "\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1021\u1014\u100a\u103a\u1038\u1006\u102f\u1036\u1038 \u1044 \u101c\u102f\u1036\u1038 \u101b\u103e\u102d\u101b\u1015\u102b\u1019\u100a\u103a", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            changePassword(oldPass, newPass)
        }
    }

    private fun changePassword(oldPass: String, newPass: String) {
        // The button is locked before any other work so that repeated taps cannot start a second
        // request. On every network outcome it is unlocked again through resetButton.
        btnConfirmChange.isEnabled = false
        btnConfirmChange.text = "Updating..."

        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // A missing key yields the default 0, so an absent session is handled the same way as a
        // stored 0. That case closes the screen without sending a request.
        val subUserId = sharedPref.getInt("SUB_USER_ID", 0)

        if (subUserId == 0) {
            Toast.makeText(this, "Session error - Please login again", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // A new single-thread executor is created for each attempt. The shutdown call below runs
        // right after the task is queued, which lets that task finish and then releases the
        // thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(Backend.url(CHANGE_PASSWORD_URL))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Parameter names must match PHP script
                val postData = "sub_user_id=$subUserId&old_password=${URLEncoder.encode(oldPass, "UTF-8")}&new_password=${URLEncoder.encode(newPass, "UTF-8")}"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // This prevents the crash if the server returns a 404 or 500 error page
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                        resetButton()
                    }
                    return@execute
                }

                // The whole body is read on the worker thread, and parsing waits until the result
                // reaches the main thread.
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }

                handler.post {
                    try {
                        val json = JSONObject(responseText)
                        // Success requires "status" to equal exactly "success". A missing status,
                        // or any other value, falls through to the error branch.
                        if (json.has("status") && json.getString("status") == "success") {
                            Toast.makeText(this, "\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1015\u103c\u1031\u102c\u1004\u103a\u1038\u101c\u1032\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()

                            // --- IMPORTANT: Update the Session Password ---
                            val editor = sharedPref.edit()
                            // SESSION_PASSWORD is always overwritten, but saved_password is only
                            // overwritten when remember_me is true.
                            editor.putString("SESSION_PASSWORD", newPass)

                            // If "Remember Me" is enabled, we must overwrite the old password there too
                            val isRemember = sharedPref.getBoolean("remember_me", false)
                            if (isRemember) {
                                editor.putString("saved_password", newPass)
                            }
                            // The preference edits are committed together in one apply call, which
                            // writes them asynchronously.
                            editor.apply()

                            // Send the new password back to the caller via Intent
                            val resultIntent = Intent()
                            resultIntent.putExtra("new_password", newPass)
                            // The caller receives RESULT_OK plus the new password under the
                            // "new_password" key.
                            setResult(RESULT_OK, resultIntent)

                            finish()
                        } else {
                            // If the server's reply has no "message" field, a built-in fallback
                            // text is shown instead.
                            val msg = if(json.has("message")) json.getString("message") else "\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u101c\u1032\u104d \u1019\u101b\u1015\u102b"
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Catch JSON parsing errors
                        e.printStackTrace()
                        Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show()
                    }
                    // The button is reset after the success branch, the failure branch and parse
                    // errors alike.
                    resetButton()
                }

            } catch (e: Exception) {
                // Catches connection and I/O errors
                e.printStackTrace()
                // This failure path is also routed through the main-thread handler, because toasts
                // and button changes must run on the UI thread.
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    resetButton()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Undoes the locked state and "Updating..." label that changePassword sets before a request
     * starts.
     */
    private fun resetButton() {
        btnConfirmChange.isEnabled = true
        btnConfirmChange.text = "Confirm Change"
    }
}
