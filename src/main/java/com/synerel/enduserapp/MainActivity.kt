/*
 * Shows a signed-in sub user's sales dashboard for a chosen date and sales session, and links to
 * the other screens of the app. onCreate reads the user from the intent or from the "UserPrefs"
 * preferences, loads the session list, and starts a main-thread loop. Every 5 seconds that loop
 * reloads the sessions, the sales totals and any admin message. Each network call runs on its own
 * single-thread executor and posts its result back to the main thread, where the lists and views
 * are changed. The selected date, the session id and the session's active flag live in fields and
 * are also written to "UserPrefs". The commission button checks that stored flag before it opens
 * the keypad.
 */
package com.synerel.enduserapp

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.synerel.enduserapp.keypad.KeypadActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Registers itself as the drawer's item listener in onCreate, so drawer taps arrive in
 * onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView

    private lateinit var btnOptions: ImageView
    private lateinit var btnDatePicker: ImageView

    private lateinit var layoutTimeSelect: LinearLayout
    private lateinit var tvSelectedTime: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvSales: TextView
    private lateinit var tvCommission: TextView
    private lateinit var tvCommissionLabel: TextView
    private lateinit var tvTotal: TextView

    /**
     * A value of 0 means no signed-in user, and onCreate then sends the user to LoginActivity.
     */
    private var subUserId: Int = 0
    private var parentUserId: Int = 0
    private var userName: String = ""
    /**
     * Held as yyyy-MM-dd with Locale.US digits, because it goes straight into the sales query
     * string.
     */
    private var selectedDate: String = ""
    private var selectedSession: String = ""
    /**
     * 0 means no numeric session, and fetchUserSales then leaves session_id out of its query.
     */
    private var selectedSessionId: Int = 0

    // message poll
    private var lastMessageId = 0
    /**
     * checkForNewMessages appends "?admin_id=" to this value when a positive ADMIN_ID is stored.
     */
    private val GET_MESSAGE_API_URL = "https://server.example/backend/get_admin_message.php"
    /**
     * Holds the one admin message dialog that is open; showMessagePopup dismisses the old one
     * before it builds a new one.
     */
    private var messageDialog: AlertDialog? = null

    // auto refresh; its callbacks are removed in onDestroy
    private val pollHandler = Handler(Looper.getMainLooper())

    // 🔥 Track if user manually selected a session
    private var userManuallySelectedSession = false

    // 🔥 Store user selected date
    private var userSelectedDate: Date? = null

    // ✅ Sessions store from backend
    data class SessionOption(
        val label: String,
        val date: String,
        val session: String,
        val sessionId: String
    ) {
        /**
         * Returning the label means any widget that prints the object shows the session name.
         */
        override fun toString(): String = label
    }

    /**
     * The id is kept as a string and matched against SessionOption.sessionId to find a session's
     * active state.
     */
    data class SessionData(
        val id: String,
        val name: String,
        val isActive: Boolean
    )

    /**
     * Both lists are cleared and rebuilt together by each session parse. The index of an option in
     * this list is also its popup menu item id.
     */
    private val sessionOptions = ArrayList<SessionOption>()
    private val allSessionsData = ArrayList<SessionData>()

    /**
     * Order matters here: the login guard runs before any view lookup, and userSelectedDate is set
     * before the session data arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

        /**
         * Intent extras win; the stored preference is only the fallback default, and a missing
         * value ends up as 0.
         */
        subUserId = intent.getIntExtra("SUB_USER_ID", sharedPref.getInt("SUB_USER_ID", 0))
        parentUserId = intent.getIntExtra("PARENT_USER_ID", sharedPref.getInt("PARENT_USER_ID", 0))
        userName = intent.getStringExtra("USER_NAME")
            ?: sharedPref.getString("USER_NAME", "User") ?: "User"

        /**
         * With no sub user there is nothing to load, so the activity returns before wiring views
         * or starting the poll.
         */
        if (subUserId == 0) {
            Toast.makeText(this, "Login Required", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        btnOptions = findViewById(R.id.btnOptions)
        btnDatePicker = findViewById(R.id.btnDatePicker)

        layoutTimeSelect = findViewById(R.id.layoutTimeSelect)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        tvDate = findViewById(R.id.tvDate)
        tvStatus = findViewById(R.id.tvStatus)
        tvSales = findViewById(R.id.tvSales)
        tvCommission = findViewById(R.id.tvCommission)
        tvCommissionLabel = findViewById(R.id.tvCommissionLabel)
        tvTotal = findViewById(R.id.tvTotal)

        navView.setNavigationItemSelectedListener(this)
        /**
         * A null tint list makes the drawer draw its icons in their own colours instead of one
         * shared tint.
         */
        navView.itemIconTintList = null

        val headerView = navView.getHeaderView(0)
        val tvNavUser = headerView.findViewById<TextView>(R.id.tvNavUser)
        val tvNavCommission = headerView.findViewById<TextView>(R.id.tvNavCommission)
        val tvNavCompensation = headerView.findViewById<TextView>(R.id.tvNavCompensation)
        val tvNavTutRatio = headerView.findViewById<TextView>(R.id.tvNavTutRatio)

        val savedName = sharedPref.getString("USER_NAME", userName)
        val savedCommission = sharedPref.getInt("USER_COMMISSION", 0)
        /**
         * The default of 500 is used only when no compensation value has been stored yet.
         */
        val savedCompensation = sharedPref.getInt("USER_COMPENSATION", 500)
        val savedTutRatio = sharedPref.getInt("USER_TUT_RATIO", 0)

        tvNavUser.text = "အမည်: $savedName"
        tvNavCommission.text = "ကော်မရှင်ခ: $savedCommission%"
        tvNavCompensation.text = "အရော်ဆ: $savedCompensation%"
        tvNavTutRatio.text = "တွတ်အဆ: $savedTutRatio%"

        // 🔥 Set initial date as today, using US locale
        val dbSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        /**
         * Once this is non-null, updateSelectedSession stops replacing the date with a session
         * option's date.
         */
        userSelectedDate = Date()
        selectedDate = dbSdf.format(userSelectedDate!!)
        tvDate.text = formatDisplayDate(selectedDate)

        // Store initial date in SharedPreferences
        sharedPref.edit()
            .putString("SELECTED_DATE", selectedDate)
            .putInt("USER_ID", parentUserId)
            .apply()

        /**
         * This loads sessions in the background, so the fetchUserSales call just below still sees
         * selectedSessionId 0 and sends no session_id.
         */
        setupSessionData()

        // Fetch initial sales data
        fetchUserSales()

        layoutTimeSelect.setOnClickListener { showSessionMenu() }
        btnDatePicker.setOnClickListener { showDatePicker() }

        /**
         * The drawer opens from the END edge; the same button both opens it and closes it.
         */
        btnOptions.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.END))
                drawerLayout.closeDrawer(GravityCompat.END)
            else
                drawerLayout.openDrawer(GravityCompat.END)
        }

        // ✅ Commission button with session check
        findViewById<LinearLayout>(R.id.btnCommission).setOnClickListener {
            // ✅ Check if session is active from SharedPreferences
            val isActive = isSessionActive()

            // The flag comes from preferences, which updateSelectedSession and updateSessionList
            // keep in step. If it was never written, it defaults to true.
            if (!isActive) {
                Toast.makeText(this, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The keypad receives the current session id and name, so it works on whatever session
            // is shown when the button is tapped.
            val intent = Intent(this, KeypadActivity::class.java)
            intent.putExtra("sub_user_id", subUserId)
            intent.putExtra("sub_user_name", userName)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("session_id", selectedSessionId)
            intent.putExtra("session_name", selectedSession)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.btnLedger).setOnClickListener {
            val intent = Intent(this, CombinedNumbersActivity::class.java)
            intent.putExtra("sub_user_id", subUserId)
            intent.putExtra("sub_user_name", userName)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.btnAccount).setOnClickListener {
            val intent = Intent(this, VoucherListActivity::class.java)
            intent.putExtra("sub_user_id", subUserId)
            intent.putExtra("sub_user_name", userName)
            startActivity(intent)
        }

        /**
         * This screen is given upper-case extra keys, while the ledger and account screens get
         * lower-case ones.
         */
        findViewById<LinearLayout>(R.id.btnSummary).setOnClickListener {
            val intent = Intent(this, SummaryActivity::class.java)
            intent.putExtra("SUB_USER_ID", subUserId)
            intent.putExtra("PARENT_USER_ID", parentUserId)
            startActivity(intent)
        }

        // =================================================================
        // ⭐️ AUTO REFRESH LOGIC - EVERY 5 SECONDS ⭐️
        // =================================================================
        val runnable = object : Runnable {
            // Each tick starts three separate background requests; their results may come back in
            // any order.
            override fun run() {
                // Refresh sessions and update dashboard
                refreshSessionsAndDashboard()

                // Refresh sales data
                fetchUserSales()

                checkForNewMessages()

                // Schedules itself again after each run, which gives one run about every 5000 ms
                // for as long as the callback stays queued.
                pollHandler.postDelayed(this, 5000)
            }
        }
        /**
         * The first tick runs on the next pass of the main loop, so a sessions request and a sales
         * request follow right after the ones started earlier in onCreate.
         */
        pollHandler.post(runnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing every callback and message stops the 5-second loop. A request already running
        // can still post its result afterwards.
        pollHandler.removeCallbacksAndMessages(null)
    }
    /**
     * Returns true when nothing has been stored, so the keypad is allowed until a session is known
     * to be inactive.
     */
    private fun isSessionActive(): Boolean {
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
    }

    override fun onResume() {
        super.onResume()
        checkAccountStatus()
        fetchUserSales()
    }

    /**
     * Runs on every resume. Only a 200 reply whose status is exactly "inactive" signs the user
     * out; other replies and any errors are ignored.
     */
    private fun checkAccountStatus() {
        // A new executor is made per call. Calling shutdown after execute lets the submitted task
        // finish and then lets the thread end.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val urlStr = "https://server.example/backend/check_sub_user_status.php?sub_user_id=$subUserId&parent_user_id=$parentUserId"
                val url = URL(Backend.url(urlStr))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "inactive") {
                                val message = json.optString("message", "အကောင့်ကို ပိတ်ထားပါသည်")
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                                val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                                // Clearing all of "UserPrefs" also removes the stored date,
                                // session and admin id, not just the login.
                                sharedPref.edit().clear().apply()
                                val intent = Intent(this, LoginActivity::class.java)
                                // The two flags start LoginActivity in a new task and clear the
                                // back stack, so back cannot return to this screen.
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    /**
     * The query is built inside the task, so it uses selectedDate and selectedSessionId as they
     * are when the task runs. Non-200 replies and errors leave the shown totals as they were.
     */
    private fun fetchUserSales() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var urlStr = "https://server.example/backend/get_sub_user_totals.php?sub_user_id=$subUserId&date=$selectedDate"

                // Fallback sessions such as "morning" map to id 0, so their totals are asked for
                // by date only.
                if (selectedSessionId > 0) {
                    urlStr += "&session_id=$selectedSessionId"
                }

                val url = URL(Backend.url(urlStr))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // parseUserSales changes views, so it must run through the main-thread
                    // handler.
                    handler.post {
                        parseUserSales(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * All four figures come from the server; nothing is computed here. A missing key shows as 0,
     * and any reply without status "success" leaves the views unchanged.
     */
    private fun parseUserSales(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val data = json.getJSONObject("data")

                val totalSales = data.optInt("total_sales", 0)
                val commissionRate = data.optInt("commission_rate", 0)
                val commissionAmount = data.optInt("commission_amount", 0)
                val netAmount = data.optInt("net_amount", 0)

                // The pattern groups thousands, so 1234567 is shown as "1,234,567" (the separator
                // follows the default locale).
                val formatter = DecimalFormat("#,###")

                tvSales.text = "${formatter.format(totalSales)} ကျပ်"
                tvCommissionLabel.text = "ကော်မရှင်ခ (${commissionRate}%)"
                tvCommission.text = "${formatter.format(commissionAmount)} ကျပ်"
                tvTotal.text = "${formatter.format(netAmount)} ကျပ်"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the same request as setupSessionData but passes the reply to updateSessionList. Failed
     * requests post nothing, so the last list stays until the next tick.
     */
    private fun refreshSessionsAndDashboard() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // ✅ Get admin_id from SharedPreferences
                val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                // 0 means no admin id is stored, and the request then goes out without the
                // admin_id parameter.
                val adminId = sharedPref.getInt("ADMIN_ID", 0)

                // ✅ Include admin_id in API call
                val urlStr = if (adminId > 0) {
                    "https://server.example/backend/get_times.php?admin_id=$adminId"
                } else {
                    "https://server.example/backend/get_times.php"
                }
                val url = URL(Backend.url(urlStr))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        updateSessionList(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Unlike parseSessionData, this neither adds fallback sessions nor clears
     * userManuallySelectedSession. That lets a manual choice survive each poll.
     */
    private fun updateSessionList(jsonString: String?) {
        if (jsonString == null) return

        // ✅ Use Locale.US
        val dbSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayDate = Calendar.getInstance().time
        // Captured before the lists are rebuilt, so it can be compared with the newly active
        // session.
        val currentSelectedSession = selectedSession

        // The lists are emptied before parsing. A reply that fails to parse leaves them empty
        // until the next tick, and showSessionMenu then shows nothing.
        sessionOptions.clear()
        allSessionsData.clear()

        var currentActiveSession: SessionOption? = null

        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val data = json.getJSONArray("data")

                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    val timeName = item.getString("time")
                    val timeId = item.getString("id")

                    // A missing is_active, or any value other than 1, counts as inactive.
                    val isActive = item.has("is_active") && item.getInt("is_active") == 1

                    allSessionsData.add(SessionData(timeId, timeName, isActive))

                    // Every option gets today's date, whichever date the user has picked.
                    val displayDate = dbSdf.format(todayDate)
                    // The server id fills both session and sessionId, so selectedSession holds the
                    // id and not the name.
                    val option = SessionOption(timeName, displayDate, timeId, timeId)
                    sessionOptions.add(option)

                    // Only the first active session, in server order, becomes the candidate for
                    // automatic selection.
                    if (isActive && currentActiveSession == null) {
                        currentActiveSession = option
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 🔥 Update selected session
        if (!userManuallySelectedSession && currentActiveSession != null) {
            if (currentSelectedSession != currentActiveSession.session) {
                updateSelectedSession(currentActiveSession)
            }
        } else if (currentSelectedSession.isEmpty() && sessionOptions.isNotEmpty()) {
            val defaultSession = currentActiveSession ?: sessionOptions[0]
            updateSelectedSession(defaultSession)
        }

        // Update session status in SharedPreferences
        if (selectedSessionId > 0) {
            val currentSessionData = allSessionsData.find { it.id == selectedSessionId.toString() }
            if (currentSessionData != null) {
                val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                sharedPref.edit().putBoolean("SELECTED_SESSION_IS_ACTIVE", currentSessionData.isActive).apply()

                if (currentSessionData.isActive) {
                    tvStatus.text = "ရောင်းချိန်ဖွင့်ထား"
                    tvStatus.setTextColor(Color.parseColor("#4CAF50"))
                } else {
                    tvStatus.text = "ရောင်းချိန်ပိတ်ထား"
                    tvStatus.setTextColor(Color.RED)
                }
            }
        }
    }

    /**
     * Runs once from onCreate. Both a non-200 reply and an exception post parseSessionData(null),
     * so a default selection is always made.
     */
    private fun setupSessionData() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // ✅ Get admin_id from SharedPreferences
                val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPref.getInt("ADMIN_ID", 0)

                // ✅ Include admin_id in API call
                val urlStr = if (adminId > 0) {
                    "https://server.example/backend/get_times.php?admin_id=$adminId"
                } else {
                    "https://server.example/backend/get_times.php"
                }

                val url = URL(Backend.url(urlStr))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseSessionData(response)
                    }
                } else {
                    handler.post {
                        parseSessionData(null)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    parseSessionData(null)
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Builds the first session list. When the reply is null, fails to parse, or is empty, two
     * fallback options are used instead.
     */
    private fun parseSessionData(jsonString: String?) {
        sessionOptions.clear()
        allSessionsData.clear()

        // ✅ Use Locale.US so the date keeps ASCII digits
        val dbSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        val todayDate = Calendar.getInstance().time

        // Initialize userSelectedDate if it's null
        if (userSelectedDate == null) {
            userSelectedDate = todayDate
            selectedDate = dbSdf.format(userSelectedDate!!)
        }

        var currentActiveSession: SessionOption? = null

        if (jsonString != null) {
            try {
                val json = JSONObject(jsonString)
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.getJSONArray("data")

                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        val timeName = item.getString("time")
                        val timeId = item.getString("id")

                        val isActive = item.has("is_active") && item.getInt("is_active") == 1

                        allSessionsData.add(SessionData(timeId, timeName, isActive))

                        val displayDate = dbSdf.format(todayDate)
                        val option = SessionOption(timeName, displayDate, timeId, timeId)
                        sessionOptions.add(option)

                        // As in updateSessionList, the first active session in server order
                        // becomes the default.
                        if (isActive && currentActiveSession == null) {
                            currentActiveSession = option
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The fallback ids "morning" and "evening" are not numbers, so selectedSessionId becomes
        // 0. allSessionsData stays empty, so their active flag defaults to true.
        if (sessionOptions.isEmpty()) {
            // ✅ Use Locale.US
            val fallbackDate = dbSdf.format(todayDate)
            sessionOptions.add(SessionOption("မနက်", fallbackDate, "morning", "morning"))
            sessionOptions.add(SessionOption("ညနေ", fallbackDate, "evening", "evening"))
        }

        if (sessionOptions.isNotEmpty()) {
            val defaultSession = currentActiveSession ?: sessionOptions[0]
            // The initial load always resets manual selection, so the poll is allowed to move to
            // the active session afterwards.
            userManuallySelectedSession = false
            updateSelectedSession(defaultSession)
        }
    }

    /**
     * Opens on the date picked earlier if there is one, otherwise on today. Choosing a date
     * updates the field, the label and the stored value, then reloads the sales totals.
     */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()

        // If user already selected a date, show that date in picker
        if (userSelectedDate != null) {
            calendar.time = userSelectedDate!!
        }

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
            // Store the selected date
            val selectedCalendar = Calendar.getInstance()
            // Calendar.set changes only the year, month and day, keeping the current time of day;
            // the later format uses only the date part.
            selectedCalendar.set(selectedYear, selectedMonth, selectedDay)
            userSelectedDate = selectedCalendar.time

            // ✅ Use Locale.US
            val dbSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Formatting with Locale.US keeps the digits ASCII in the yyyy-MM-dd string used in
            // the query.
            selectedDate = dbSdf.format(userSelectedDate!!)
            tvDate.text = formatDisplayDate(selectedDate)

            // Update session date in SharedPreferences
            val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            sharedPref.edit()
                .putString("SELECTED_DATE", selectedDate)
                .apply()

            // Refresh sales data when date changes
            fetchUserSales()
        }, year, month, day)

        // Set max date to today (can't select future dates)
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

        datePickerDialog.show()
    }

    /**
     * Lists options in the order of sessionOptions and uses each index as the item id, so a click
     * maps straight back to its option.
     */
    private fun showSessionMenu() {
        if (sessionOptions.isEmpty()) return
        val popup = PopupMenu(this, layoutTimeSelect)

        for (i in sessionOptions.indices) {
            val sessionData = allSessionsData.find { it.id == sessionOptions[i].sessionId }
            // The check mark is appended only when the matching SessionData is active; an option
            // with no match gets none.
            val statusText = if (sessionData?.isActive == true) " ✓" else ""
            popup.menu.add(0, i, 0, sessionOptions[i].label + statusText)
        }

        popup.setOnMenuItemClickListener { item ->
            val index = item.itemId
            // The poll can rebuild the list while the popup is open, so an index that is now out
            // of range is ignored.
            if (index >= 0 && index < sessionOptions.size) {
                userManuallySelectedSession = true
                updateSelectedSession(sessionOptions[index])
            }
            true
        }

        popup.show()
    }

    /**
     * Every selection path ends here. It sets the label and the session fields, stores the session
     * in preferences, sets the status colour and reloads the sales totals.
     */
    private fun updateSelectedSession(option: SessionOption) {
        tvSelectedTime.text = "(" + option.label + ")"

        // Only update date if user hasn't manually selected a date
        if (userSelectedDate == null) {
            selectedDate = option.date
            tvDate.text = formatDisplayDate(selectedDate)
        }

        selectedSession = option.session
        // A numeric id such as "12" gives 12; a non-numeric id such as "morning" gives 0.
        selectedSessionId = option.sessionId.toIntOrNull() ?: 0

        val sessionData = allSessionsData.find { it.id == option.sessionId }
        // A session with no SessionData counts as active, which keeps the commission button
        // enabled for fallback sessions.
        val isActive = sessionData?.isActive ?: true

        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sharedPref.edit()
            .putInt("SELECTED_SESSION_ID", selectedSessionId)
            .putString("SELECTED_SESSION_NAME", option.label)
            .putBoolean("SELECTED_SESSION_IS_ACTIVE", isActive)
            .apply()

        if (isActive) {
            tvStatus.text = "ရောင်းချိန်ဖွင့်ထား"
            tvStatus.setTextColor(Color.parseColor("#4CAF50"))
        } else {
            tvStatus.text = "ရောင်းချိန်ပိတ်ထား"
            tvStatus.setTextColor(Color.RED)
        }

        // Refresh sales data when session changes
        fetchUserSales()
    }

    /**
     * Turns a yyyy-MM-dd string into dd.MM.yyyy for display. An unparsable string is returned
     * unchanged instead of throwing.
     */
    private fun formatDisplayDate(dbDate: String): String {
        return try {
            // ✅ Use Locale.US
            val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val outFmt = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            val d = inFmt.parse(dbDate)
            if (d != null) outFmt.format(d) else dbDate
        } catch (e: Exception) {
            dbDate
        }
    }

    /**
     * The drawer closes and true is returned for every item, including ids not handled here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_account -> {
                val intent = Intent(this, ProfileActivity::class.java)
                startActivity(intent)
            }

            R.id.nav_closed_numbers -> {
                val intent = Intent(this, ViewClosedNumbersActivity::class.java)
                startActivity(intent)
            }

            R.id.nav_logout -> {
                val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                // Logging out clears all of "UserPrefs", in the same way as the inactive-account
                // path in checkAccountStatus.
                sharedPref.edit().clear().apply()
                Toast.makeText(this, "Logging Out...", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
        drawerLayout.closeDrawer(GravityCompat.END)
        return true
    }

    /**
     * Unlike the other requests, this one also sets a 5000 ms read timeout. Errors are logged, and
     * the next tick tries again.
     */
    private fun checkForNewMessages() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                // ✅ Get admin_id from SharedPreferences
                val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPref.getInt("ADMIN_ID", 0)

                // ✅ Include admin_id in API call
                val urlStr = if (adminId > 0) {
                    "$GET_MESSAGE_API_URL?admin_id=$adminId"
                } else {
                    GET_MESSAGE_API_URL
                }

                val url = URL(Backend.url(urlStr))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"; conn.connectTimeout = 5000; conn.readTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleMessageResponse(response) }
                }
            } catch (e: Exception) { Log.e("MainActivity", "Message poll error: ${e.message}") }
        }
        executor.shutdown()
    }

    /**
     * A message is shown only when success and has_message are true, the id is positive and new,
     * and the text is not empty. If the server returns id 7 on every poll, it appears once; id 8
     * replaces it. lastMessageId starts at 0 in each new activity, so the current message is shown
     * again there.
     */
    private fun handleMessageResponse(response: String) {
        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false) && json.optBoolean("has_message", false)) {
                val messageId = json.optInt("id", 0)
                val message = json.optString("message", "")
                if (messageId > 0 && messageId != lastMessageId && message.isNotEmpty()) {
                    lastMessageId = messageId; showMessagePopup(message)
                }
            }
        } catch (e: Exception) { Log.e("MainActivity", "Message parse error: ${e.message}") }
    }

    /**
     * Dismissing any open dialog first means a newer message replaces the older one on screen.
     */
    private fun showMessagePopup(message: String) {
        messageDialog?.dismiss()

        // ScrollView ထဲ TextView ထည့်
        val scrollView = ScrollView(this)
        val textView = TextView(this).apply {
            text = message
            textSize = 16f
            setPadding(32, 32, 32, 32)
            setTextColor(Color.parseColor("#212121"))

            // လင့်ခ်နှင့် ဖုန်းနံပါတ်များကို အလိုအလျောက် ရှာဖွေ၍ နှိပ်လို့ရအောင် လုပ်သည်
            autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
            movementMethod = LinkMovementMethod.getInstance()
            linksClickable = true

            // လင့်ခ်ရဲ့အရောင်ကို ရွေးရန် (Optional)
            setLinkTextColor(Color.parseColor("#1976D2"))

            // Linkify ကို နောက်ထပ်အင်စတင် ခိုင်မာအောင် ပြန်တပ်ပေးခြင်း
            Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        }

        scrollView.addView(textView)

        // The dialog cannot be cancelled by back or an outside tap, so the button is the only way
        // to close it, and it also clears the stored reference.
        messageDialog = AlertDialog.Builder(this)
            .setTitle("📢 Admin Message")
            .setView(scrollView) // View ကို ScrollView ဖြင့် ထည့်ပါ
            .setPositiveButton("ပိတ်မယ်") { dialog, _ ->
                dialog.dismiss()
                messageDialog = null
            }
            .setCancelable(false)
            .create()

        messageDialog?.show()
    }
}
