/*
 * Opens the profile from the dashboard drawer and checks the user's fields. It then drives the
 * change-password screen through a mismatch, an entry the screen does not accept, and a good one.
 * Finally it checks the backend user, the stored password and the profile's refreshed field.
 */
package com.synerel.enduserapp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileActivityTest : AppTest() {

    @Test
    fun changedPasswordReachesTheServerAndTheProfile() {
        val main = dashboard()
        drawer(main, R.id.nav_account)
        val profile = next(main, ProfileActivity::class.java)
        fun shown(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("mya", "10%", "80%", "5%", "secret"),
            listOf(shown(R.id.tvUsername), shown(R.id.tvCommission), shown(R.id.tvCompensation), shown(R.id.tvTutRatio), shown(R.id.tvPassword)))

        profile.findViewById<View>(R.id.btnChangePassword).performClick()
        val change = next(profile, ChangePasswordActivity::class.java)
        fun enter(old: String, new: String, confirm: String) {
            change.findViewById<EditText>(R.id.etOldPassword).setText(old)
            change.findViewById<EditText>(R.id.etNewPassword).setText(new)
            change.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
            change.findViewById<View>(R.id.btnConfirmChange).performClick()
        }
        enter("secret", "newpass", "newpas")
        assertEquals("\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a\u1021\u101e\u1005\u103a \u1019\u1000\u102d\u102f\u1000\u103a\u100a\u102e\u1015\u102b", ShadowToast.getTextOfLatestToast())
        enter("secret", "abc", "abc")
        // The backend here accepts any new password once the old one matches. So the later checks,
        // that "secret" still works and the password ends as newpass, also prove that abc never
        // reached it.
        assertEquals(false, change.isFinishing)

        enter("secret", "newpass", "newpass")
        waitUntil { change.isFinishing }
        assertEquals("newpass", user.password)
        assertEquals("newpass", prefs.getString("SESSION_PASSWORD", null))
        // Robolectric does not hand a finished activity's result to its caller, so it is passed to
        // the profile by hand before its field is read.
        shadowOf(profile).receiveResult(change.intent, shadowOf(change).resultCode, shadowOf(change).resultIntent)
        assertEquals("newpass", shown(R.id.tvPassword))
    }
}
