// Stand-in, for the tests, for the app's PHP backend, which can't be had here: a JDK com.sun.net.httpserver
// on 127.0.0.1 answering /backend/NAME.php with JSON computed from in-memory data that its caller fills.
package com.synerel.enduserapp

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

class BackendStub {
    class Session(val id: Int, val time: String, var isActive: Boolean, var winningNumber: String = "", var tutNumber: String = "")
    class Admin(val id: Int) {
        val sessions = mutableListOf<Session>()
        val closedNumbers = mutableListOf<String>()
        var messageId = 0
        var message = ""
    }
    class SubUser(val id: Int, val parentUserId: Int, val displayId: Int, val agentId: String, val username: String,
                  var password: String, val commissionRate: Int, val compensation: Int, val tutRatio: Int,
                  val agentName: String, val adminId: Int, var active: Boolean = true)
    class Voucher(val id: Int, val subUserId: Int, val sessionId: Int, val date: String, val bets: List<Pair<String, Int>>)

    val admins = mutableListOf<Admin>()
    val subUsers = mutableListOf<SubUser>()
    val vouchers = mutableListOf<Voucher>()
    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (code, body) = try {
                    val p = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val name = Regex("/backend/(\\w+)\\.php").matchEntire(ex.requestURI.path)?.groupValues?.get(1)
                    name?.let { answer(it, p) }?.let { 200 to it } ?: (404 to err("Not found"))
                } catch (e: Exception) {
                    200 to err(e.toString())
                }
                val bytes = body.toString().toByteArray()
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                ex.responseHeaders.set("Connection", "close") // a kept-alive connection answers ~40 ms to 1 s late
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2).map { x -> URLDecoder.decode(x, "UTF-8") }
        kv[0] to kv.getOrElse(1) { "" }
    }

    private fun o(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun err(m: String) = o("status" to "error", "message" to m)
    private fun ok(data: Any) = o("status" to "success", "data" to data)
    private fun sales(vs: List<Voucher>) = vs.sumOf { v -> v.bets.sumOf { it.second } }
    private fun stake(vs: List<Voucher>, n: String?) = vs.sumOf { v -> v.bets.filter { it.first == n }.sumOf { it.second } }
    private fun session(id: Int) = admins.flatMap { it.sessions }.find { it.id == id }
    private fun bet(n: String, a: Int) = o("number" to n, "amount" to a)
    private fun ofAdmin(p: Map<String, String>) = admins.filter { p["admin_id"].isNullOrEmpty() || it.id.toString() == p["admin_id"] }

    private fun answer(name: String, p: Map<String, String>): JSONObject? {
        val su = subUsers.find { it.id.toString() == p["sub_user_id"] }
        val mine = vouchers.filter { it.subUserId == su?.id }
        val ofDate = mine.filter { it.date == p["date"] }
        val sid = p["session_id"]?.toIntOrNull()
        return when (name) {
            "login_sub_user" -> subUsers.find { it.active && it.agentId == p["agent_id"] && it.username == p["username"] && it.password == p["password"] }
                ?.let {
                    o("status" to "success", "admin_id" to it.adminId, "user" to o("id" to it.id, "parent_user_id" to it.parentUserId,
                        "display_id" to it.displayId, "username" to it.username, "commission_rate" to it.commissionRate,
                        "compensation" to it.compensation, "tut_ratio" to it.tutRatio, "agent_name" to it.agentName))
                } ?: err("Invalid agent ID, username or password")
            "change_password_sub_user" -> {
                if (su == null || su.password != p["old_password"]) return err("Old password is incorrect")
                su.password = p["new_password"] ?: return err("New password is required")
                o("status" to "success")
            }
            "check_sub_user_status" ->
                if (su != null && su.active && su.parentUserId.toString() == p["parent_user_id"]) o("status" to "active")
                else o("status" to "inactive", "message" to "Account is inactive")
            "get_sub_user_totals" -> {
                su ?: return err("Unknown sub-user")
                val s = sales(ofDate.filter { sid == null || it.sessionId == sid })
                val c = s * su.commissionRate / 100
                ok(o("total_sales" to s, "commission_rate" to su.commissionRate, "commission_amount" to c, "net_amount" to s - c))
            }
            "get_times" -> ok(JSONArray(ofAdmin(p).flatMap { it.sessions }.map {
                o("id" to it.id, "time" to it.time, "is_active" to if (it.isActive) 1 else 0)
            }))
            "get_admin_message" -> ofAdmin(p).filter { it.messageId > 0 }.maxByOrNull { it.messageId }
                ?.let { o("success" to true, "has_message" to true, "id" to it.messageId, "message" to it.message) }
                ?: o("success" to true, "has_message" to false)
            "save_voucher" -> {
                su ?: return err("Unknown sub-user")
                val admin = admins.find { it.id == su.adminId }
                val s = admin?.sessions?.find { it.id == sid } ?: return err("Unknown session")
                if (!s.isActive) return err("Session ${s.time} is closed")
                val arr = JSONArray(p["bets"] ?: "[]")
                val bets = (0 until arr.length()).map { arr.getJSONObject(it).let { b -> b.optString("number") to b.optInt("amount") } }
                if (bets.isEmpty()) return err("No bets")
                bets.forEach { (n, a) ->
                    if (!Regex("\\d{2}").matches(n)) return err("Invalid number: $n")
                    if (a <= 0) return err("Invalid amount for $n")
                    if (n in admin.closedNumbers) return err("Number $n is closed")
                }
                val v = Voucher((vouchers.maxOfOrNull { it.id } ?: 0) + 1, su.id, s.id, LocalDate.now().toString(), bets)
                vouchers += v
                o("status" to "success", "voucher_id" to v.id)
            }
            "get_combined_numbers" -> ok(JSONArray(ofDate.filter { it.sessionId == sid }.flatMap { it.bets }
                .groupBy({ it.first }, { it.second }).toSortedMap().map { (n, a) -> bet(n, a.sum()) }))
            "get_vouchers" -> ok(JSONArray(ofDate.map { v ->
                o("id" to v.id, "session_name" to (session(v.sessionId)?.time ?: ""), "total" to sales(listOf(v)),
                    "bets" to JSONArray(v.bets.map { bet(it.first, it.second) }))
            }))
            "get_closed_numbers" -> ok(JSONArray(ofAdmin(p).flatMap { it.closedNumbers }))
            "get_summary" -> {
                su ?: return err("Unknown sub-user")
                val top = ofDate.filter { sid == null || it.sessionId == sid }
                val ses = sid?.let(::session)
                val win = ses?.winningNumber
                val ts = sales(top)
                val tc = ts * su.commissionRate / 100
                val wp = stake(top, win) * su.compensation
                val ta = stake(top, ses?.tutNumber)
                val bt = sales(ofDate)
                val bc = bt * su.commissionRate / 100
                // break_payout: each voucher is paid on its own session's winning and tut numbers
                val bp = ofDate.sumOf { v ->
                    session(v.sessionId)?.let { stake(listOf(v), it.winningNumber) * su.compensation + stake(listOf(v), it.tutNumber) * su.tutRatio } ?: 0
                }
                ok(o("total_sales" to ts, "commission" to tc, "commission_rate" to su.commissionRate, "net_after_commission" to ts - tc,
                    "winning_amount" to stake(top, win), "winning_ratio" to su.compensation, "winning_payout" to wp,
                    "tut_amount" to ta, "tut_ratio" to su.tutRatio, "tut_payout" to ta * su.tutRatio,
                    "net_profit_loss" to ts - tc - wp - ta * su.tutRatio, "break_total" to bt, "break_commission" to bc,
                    "break_net" to bt - bc, "break_payout" to bp, "break_profit_loss" to bt - bc - bp, "final_net" to bt - bc - bp,
                    "winning_number" to (win ?: ""), "voucher_count" to top.size))
            }
            "get_my_account" -> {
                val rates = subUsers.filter { it.parentUserId.toString() == p["user_id"] }.associate { it.id to it.commissionRate }
                var totalSales = 0
                var totalCommission = 0
                val rows = vouchers.filter { it.subUserId in rates }.groupBy { it.date }.toSortedMap(reverseOrder()).map { (date, vs) ->
                    o("day" to LocalDate.parse(date).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH), "date" to date,
                        "sessions" to JSONArray(vs.groupBy { it.sessionId }.toSortedMap().map { (id, svs) ->
                            val s = sales(svs)
                            val c = svs.sumOf { sales(listOf(it)) * rates.getValue(it.subUserId) / 100 }
                            totalSales += s
                            totalCommission += c
                            o("session_id" to id, "session_name" to (session(id)?.time ?: ""), "sales" to s, "commission" to c)
                        }))
                }
                ok(o("rows" to JSONArray(rows), "total_sales" to totalSales, "total_commission" to totalCommission))
            }
            else -> null
        }
    }
}
