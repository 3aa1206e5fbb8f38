/*
 * Drives LoginActivity against the stub through field checks, a successful sign-in that fills
 * UserPrefs and opens the dashboard, a refused sign-in and the password visibility toggle. The
 * helper only fills the fields, so each test decides whether and when to press Sign in.
 */
package com.synerel.enduserapp

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class LoginActivityTest : AppTest() {

    private fun login(agentId: String, username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etAgentId).setText(agentId)
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        return activity
    }

    @Test
    fun emptyFieldsShowTheirMessage() {
        val activity = login("", "mya", "secret")
        // The message is checked right after the click, without waitUntil, so the empty-field
        // check must run before any background request.
        activity.findViewById<View>(R.id.btnLogin).performClick()
        val tvError = activity.findViewById<TextView>(R.id.tvError)
        assertEquals(View.VISIBLE, tvError.visibility)
        assertEquals("AGENT ID \u1011\u100a\u1037\u103a\u1015\u102b", tvError.text.toString())

        // With the agent ID filled and the password emptied, the message changes to the one for
        // the password field.
        activity.findViewById<EditText>(R.id.etAgentId).setText("A1")
        activity.findViewById<EditText>(R.id.etPassword).setText("")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("\u1021\u1019\u100a\u103a\u1014\u103e\u1004\u1037\u103a \u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1011\u100a\u1037\u103a\u1015\u102b", tvError.text.toString())
    }

    @Test
    fun signInOpensDashboardAndRemembersTheFields() {
        val activity = login("A1", "mya", "secret")
        // Remember-me is checked so that the second LoginActivity below can be expected to refill
        // its fields.
        activity.findViewById<CheckBox>(R.id.cbRememberMe).isChecked = true
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // Waits for the activity to finish, which follows the stub's answer.
        waitUntil { activity.isFinishing }

        val main = next(activity, MainActivity::class.java)
        // These are the values the stub holds for sub-user 7 and admin 1, stored by sign-in.
        assertEquals(7, prefs.getInt("SUB_USER_ID", 0))
        assertEquals(3, prefs.getInt("USER_ID", 0))
        assertEquals(1, prefs.getInt("ADMIN_ID", 0))
        assertEquals("secret", prefs.getString("SESSION_PASSWORD", null))
        assertEquals("အမည်: mya", main.findViewById<TextView>(R.id.tvNavUser).text.toString())

        // A fresh activity reads the remembered agent ID and password from storage.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("A1", again.findViewById<EditText>(R.id.etAgentId).text.toString())
        assertEquals("secret", again.findViewById<EditText>(R.id.etPassword).text.toString())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = login("A1", "mya", "wrong")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        val tvError = activity.findViewById<TextView>(R.id.tvError)
        waitUntil { tvError.visibility == View.VISIBLE }
        // The text is the stub's own message, not one made by the app.
        assertEquals("Invalid agent ID, username or password", tvError.text.toString())
        assertEquals(false, activity.isFinishing)
        // After a refusal the button is usable again for another attempt.
        assertEquals(true, activity.findViewById<View>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun eyeButtonShowsAndHidesThePassword() {
        val activity = login("A1", "mya", "secret")
        val etPassword = activity.findViewById<EditText>(R.id.etPassword)
        activity.findViewById<View>(R.id.btnTogglePassword).performClick()
        // A null transformation method shows the password as plain text. The second click restores
        // the shared PasswordTransformationMethod instance.
        assertNull(etPassword.transformationMethod)
        activity.findViewById<View>(R.id.btnTogglePassword).performClick()
        assertEquals(android.text.method.PasswordTransformationMethod.getInstance(), etPassword.transformationMethod)
    }
}
