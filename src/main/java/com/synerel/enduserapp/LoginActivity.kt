/*
 * Signs a sub user in by posting agent ID, username and password as a form to a login endpoint,
 * then stores the returned account fields in the "UserPrefs" shared preferences and opens
 * MainActivity. onCreate binds the views, refills the fields when remember-me was saved, and
 * validates input before calling login. login runs the request on a background executor and posts
 * every outcome back to the main thread through a Handler, so the view updates in
 * handleLoginResponse, showError and resetButton happen on the UI thread. The login button stays
 * disabled from the start of a request until the activity finishes on success or resetButton
 * re-enables it on failure.
 */
package com.synerel.enduserapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/* ================= LOGIN ACTIVITY ================= */
class LoginActivity : AppCompatActivity() {

    /**
     * All views are bound in onCreate, so touching these lateinit fields earlier throws.
     */
    private lateinit var etAgentId: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnTogglePassword: ImageView
    private lateinit var btnLogin: AppCompatButton
    private lateinit var tvError: TextView
    private lateinit var cbRememberMe: CheckBox

    /**
     * Flipped on each toggle click; the first click sets it true and clears the transformation.
     */
    private var isPasswordVisible = false

    /**
     * One preferences file holds both the four remember-me keys below and the session values
     * written after a successful login.
     */
    private val PREFS_NAME = "UserPrefs"
    private val KEY_AGENT_ID = "saved_agent_id"
    private val KEY_USERNAME = "saved_username"
    private val KEY_PASSWORD = "saved_password"
    private val KEY_REMEMBER = "remember_me"

    /**
     * Passed through Backend.url before use, so the address actually requested is whatever that
     * call returns.
     */
    private val LOGIN_URL = "https://login-service.example/backend/login_sub_user.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etAgentId = findViewById(R.id.etAgentId)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvError = findViewById(R.id.tvError)
        cbRememberMe = findViewById(R.id.cbRememberMe)

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Saved fields are restored only when KEY_REMEMBER is true; a missing key fills its field
        // with an empty string.
        val remembered = prefs.getBoolean(KEY_REMEMBER, false)

        if (remembered) {
            etAgentId.setText(prefs.getString(KEY_AGENT_ID, ""))
            etUsername.setText(prefs.getString(KEY_USERNAME, ""))
            etPassword.setText(prefs.getString(KEY_PASSWORD, ""))
            cbRememberMe.isChecked = true
        }

        // Toggle password visibility
        btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                // A null transformation shows the raw characters; PasswordTransformationMethod
                // masks them again.
                etPassword.transformationMethod = null
                btnTogglePassword.setImageResource(android.R.drawable.ic_menu_view)
            } else {
                etPassword.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
                btnTogglePassword.setImageResource(android.R.drawable.ic_secure)
            }
            // Puts the cursor back at the end of the text after the transformation is swapped.
            etPassword.setSelection(etPassword.text.length)
        }

        btnLogin.setOnClickListener {
            val agentId = etAgentId.text.toString().trim()
            val username = etUsername.text.toString().trim()
            // The password is trimmed here for the request and for SESSION_PASSWORD; the
            // remembered copy keeps the raw field, which is trimmed again on the next sign-in.
            val password = etPassword.text.toString().trim()

            // The agent ID is checked first, so with every field empty only its message shows; a
            // password of only spaces trims to empty and fails the second check.
            if (agentId.isEmpty()) {
                showError("AGENT ID \u1011\u100a\u1037\u103a\u1015\u102b")
                return@setOnClickListener
            }
            if (username.isEmpty() || password.isEmpty()) {
                showError("\u1021\u1019\u100a\u103a\u1014\u103e\u1004\u1037\u103a \u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1011\u100a\u1037\u103a\u1015\u102b")
                return@setOnClickListener
            }
            login(agentId, username, password)
        }
    }

    private fun login(agentId: String, username: String, password: String) {
        // Disabling the button stops a second tap from starting a parallel request, and any
        // earlier error is hidden.
        btnLogin.isEnabled = false
        btnLogin.text = "Loading..."
        tvError.visibility = View.GONE

        // A new single-thread executor is created on every login attempt and shut down after its task.
        val executor = Executors.newSingleThreadExecutor()
        // Results are posted through this main-looper Handler because views may only be changed on
        // the UI thread.
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(Backend.url(LOGIN_URL))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Each value is URL-encoded as UTF-8 so an & or = inside a password cannot split
                // the form; "a&b" is sent as "a%26b".
                val postData = "agent_id=${java.net.URLEncoder.encode(agentId, "UTF-8")}" +
                        "&username=${java.net.URLEncoder.encode(username, "UTF-8")}" +
                        "&password=${java.net.URLEncoder.encode(password, "UTF-8")}"

                conn.outputStream.apply {
                    write(postData.toByteArray())
                    flush()
                    close()
                }

                // Reading responseCode sends the request and waits; only 200 has its body read,
                // and any other code, e.g. 401, shows "Server Error: 401".
                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        handleLoginResponse(responseText)
                    }
                } else {
                    handler.post {
                        showError("Server Error: $responseCode")
                        resetButton()
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a bad URL or an I/O error, is reported with the exception's
                // message, which may print as "null".
                handler.post {
                    showError("Connection Error: ${e.message}")
                    resetButton()
                }
            }
        }
        // shutdown does not cancel the queued request; it lets the task finish and then the thread
        // end.
        executor.shutdown()
    }

    private fun handleLoginResponse(response: String) {
        try {
            val json = JSONObject(response)
            // Only a status of exactly "success" counts; a missing required user field (id,
            // parent_user_id, display_id, username) throws and ends in the parse-error branch.
            if (json.has("status") && json.getString("status") == "success") {
                val user = json.getJSONObject("user")
                val subUserId = user.getInt("id")
                val parentUserId = user.getInt("parent_user_id")
                val displayId = user.getInt("display_id")
                val userName = user.getString("username")
                // Optional fields fall back to defaults: commission 0, compensation 500, tut_ratio
                // 0, agent name "Agent".
                val commissionRate = if (user.has("commission_rate")) user.getInt("commission_rate") else 0
                val compensation = if (user.has("compensation")) user.getInt("compensation") else 500
                val tutRatio = if (user.has("tut_ratio")) user.getInt("tut_ratio") else 0
                val agentName = if (user.has("agent_name")) user.getString("agent_name") else "Agent"

                // admin_id is read from the top-level object, not from user, and defaults to 0.
                val adminId = json.optInt("admin_id", 0)

                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putInt("SUB_USER_ID", subUserId)
                editor.putInt("PARENT_USER_ID", parentUserId)
                // USER_ID is written with the parent user's ID, so readers of USER_ID get
                // parent_user_id rather than the sub user's id.
                editor.putInt("USER_ID", parentUserId)
                editor.putInt("DISPLAY_ID", displayId)
                editor.putString("USER_NAME", userName)
                editor.putInt("USER_COMMISSION", commissionRate)
                editor.putInt("USER_COMPENSATION", compensation)
                editor.putInt("USER_TUT_RATIO", tutRatio)
                editor.putString("AGENT_NAME", agentName)
                editor.putBoolean("USER_ACCOUNT_IS_ACTIVE", true) // Sub user is active if login is successful
                // Taken from the field at response time rather than from the password argument
                // that was sent.
                editor.putString("SESSION_PASSWORD", etPassword.text.toString().trim())
                editor.putInt("ADMIN_ID", adminId)

                // When checked, the raw untrimmed field text is saved; when unchecked, all four
                // keys are removed so the next onCreate restores nothing.
                if (cbRememberMe.isChecked) {
                    editor.putBoolean(KEY_REMEMBER, true)
                    editor.putString(KEY_AGENT_ID, etAgentId.text.toString())
                    editor.putString(KEY_USERNAME, etUsername.text.toString())
                    editor.putString(KEY_PASSWORD, etPassword.text.toString())
                } else {
                    editor.remove(KEY_REMEMBER)
                    editor.remove(KEY_AGENT_ID)
                    editor.remove(KEY_USERNAME)
                    editor.remove(KEY_PASSWORD)
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so MainActivity reading the same file sees the new values.
                editor.apply()

                Toast.makeText(this, "Login Success", Toast.LENGTH_SHORT).show()

                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("SUB_USER_ID", subUserId)
                intent.putExtra("PARENT_USER_ID", parentUserId)
                intent.putExtra("USER_NAME", userName)
                startActivity(intent)
                // Finishing removes this screen from the back stack, so Back from MainActivity
                // does not return to the login form.
                finish()

            } else {
                // A failure response without a "message" field falls back to "Login Failed".
                val message = if (json.has("message")) json.getString("message") else "Login Failed"
                showError(message)
                resetButton()
            }
        } catch (e: Exception) {
            // Reached for a body that is not JSON or lacks a required field; the button is
            // re-enabled so the user can retry.
            showError("Data Parse Error: ${e.message}")
            e.printStackTrace()
            resetButton()
        }
    }

    /**
     * The error stays visible until the next login call hides it.
     */
    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    /**
     * Undoes the disabled state and the "Loading..." label that login set.
     */
    private fun resetButton() {
        btnLogin.isEnabled = true
        btnLogin.text = "\u101d\u1004\u103a\u101b\u1031\u102c\u1000\u103a\u101b\u1014\u103a"
    }
}
