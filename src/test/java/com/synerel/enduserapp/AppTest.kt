/*
 * Base class for the Robolectric tests. Before each test it fills a BackendStub with admin 1, its
 * session 11 and sub-user 7, starts the stub and sets server.url so Backend.url sends every
 * request to it; after each test it clears the property and stops the stub. The helpers seed data,
 * open screens and wait on background requests, whose results only apply once the main looper is
 * idled.
 */
package com.synerel.enduserapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** Starts the stub backend with one admin, its open session and a sub-user, and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val stub = BackendStub()
    val admin = BackendStub.Admin(1)
    val session = BackendStub.Session(11, "Morning", true, winningNumber = "07", tutNumber = "12")
    val user = BackendStub.SubUser(7, 3, 107, "A1", "mya", "secret", 10, 80, 5, "Agent One", 1)
    val today: String = LocalDate.now().toString()
    /**
     * A getter, so each use fetches the application's current UserPrefs.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0)

    @Before
    fun startStub() {
        admin.sessions += session
        stub.admins += admin
        stub.subUsers += user
        stub.start()
        System.setProperty("server.url", stub.url)
    }

    @After
    fun stopStub() {
        System.clearProperty("server.url")
        stub.stop()
    }

    /** What LoginActivity stores for [user]. */
    fun signIn() = prefs.edit().putInt("SUB_USER_ID", 7).putInt("PARENT_USER_ID", 3).putInt("USER_ID", 3)
        .putString("USER_NAME", "mya").putInt("USER_COMMISSION", 10).putInt("USER_COMPENSATION", 80)
        .putInt("USER_TUT_RATIO", 5).putString("SESSION_PASSWORD", "secret").putInt("ADMIN_ID", 1).commit()

    /** Signs in and opens the dashboard once it has chosen the stub's session. */
    fun dashboard(): MainActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for SELECTED_SESSION_ID to become 11 before returning, so screens opened next read
        // the stub's session from prefs.
        waitUntil { prefs.getInt("SELECTED_SESSION_ID", 0) == 11 }
        return main
    }

    /**
     * Calls the activity's handler directly with the menu item, without opening the drawer.
     */
    fun drawer(main: MainActivity, itemId: Int) =
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(itemId))

    fun voucher(id: Int, vararg bets: Pair<String, Int>, sessionId: Int = 11, date: String = today) {
        // Vouchers belong to sub-user 7 and default to session 11 and today's date, in the same
        // ISO yyyy-MM-dd form as today.
        stub.vouchers += BackendStub.Voucher(id, 7, sessionId, date, bets.toList())
    }

    /** Lets background calls answer and runs what they post, until [done] holds. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Runs the tasks already posted to the main looper, such as Backend's result
            // callbacks, which otherwise stay queued.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Gives up after ten seconds, polling every 20 ms.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Opens the activity that [from] started last. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Fails with the started component's name when the wrong activity was started.
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        // Builds the activity with the same intent, so its extras are those the caller set.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts that a Compose screen shows. */
    fun composeTexts(activity: Activity): List<String> {
        // Searches the view tree depth first for the first Compose root.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // Pre-order: a node's own texts come before its children's, so the list follows
        // composition order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        // Returns an empty list when the activity has no Compose root.
        return root(activity.window.decorView)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }
}
