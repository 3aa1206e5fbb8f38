package com.synerel.enduserapp

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Backend addresses: the system property server.url, when set, stands for their scheme and host. */
object Backend {
    fun url(address: String): String =
        System.getProperty("server.url")?.let { address.replaceFirst(Regex("^https?://[^/]+"), it) } ?: address

    /** GETs the address (POSTs the form when one is given) off the main thread, and hands the
     *  answer, or the error, back on the main thread. */
    fun request(address: String, form: String? = null, onResult: (JSONObject?, Exception?) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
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
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                handler.post { onResult(json, null) }
            } catch (e: Exception) {
                handler.post { onResult(null, e) }
            }
        }
    }
}
