package com.synerel.enduserapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Backend addresses: the system property server.url, when set, stands for their scheme and host. */
object Backend {
    fun url(address: String): String =
        System.getProperty("server.url")?.let { address.replaceFirst(Regex("^https?://[^/]+"), it) } ?: address

    /** GETs the address (POSTs the form when one is given) off the main thread. Back on the main
     *  thread, a "success" answer goes to onResult; any other answer's message, or the error, is
     *  shown in a Toast, and onResult gets null. */
    fun request(context: Context, address: String, form: String? = null, onResult: (JSONObject?) -> Unit) {
        // onResult and the Toast touch views, so both run on the main looper, never on the worker
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val fail = { message: String ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            onResult(null)
        }
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL(url(address)).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                if (form != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(form.toByteArray()) }
                }
                // HttpURLConnection throws on an error status when the body is read, so 4xx and
                // 5xx answers, like unparsable JSON, end in the catch as "Network Error".
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                handler.post {
                    // A missing "status" counts as a failure.
                    if (json.optString("status") == "success") onResult(json) else fail(json.optString("message", "Request failed"))
                }
            } catch (e: Exception) {
                handler.post { fail("Network Error: ${e.message}") }
            }
        }
        // shutdown lets the queued request finish and then ends the thread, so each call leaves no
        // executor behind.
        executor.shutdown()
    }
}
