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
            createContext("/") { exchange ->
                val (code, body) = try {
                    val params = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    val name = Regex("/backend/(\\w+)\\.php").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
                    name?.let { answer(it, params) }?.let { 200 to it } ?: (404 to err("Not found"))
                } catch (e: Exception) {
                    200 to err(e.toString())
                }
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.responseHeaders.set("Connection", "close") // a kept-alive connection answers ~40 ms to 1 s late
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
        parts[0] to parts.getOrElse(1) { "" }
    }

    private fun json(vararg fields: Pair<String, Any>) = JSONObject().apply { fields.forEach { put(it.first, it.second) } }
    private fun err(message: String) = json("status" to "error", "message" to message)
    private fun ok(data: Any) = json("status" to "success", "data" to data)
    private fun sales(list: List<Voucher>) = list.sumOf { voucher -> voucher.bets.sumOf { it.second } }
    private fun stake(list: List<Voucher>, number: String?) = list.sumOf { voucher -> voucher.bets.filter { it.first == number }.sumOf { it.second } }
    private fun session(id: Int) = admins.flatMap { it.sessions }.find { it.id == id }
    private fun bet(number: String, amount: Int) = json("number" to number, "amount" to amount)
    private fun ofAdmin(params: Map<String, String>) = admins.filter { params["admin_id"].isNullOrEmpty() || it.id.toString() == params["admin_id"] }

    private fun answer(name: String, params: Map<String, String>): JSONObject? {
        val subUser = subUsers.find { it.id.toString() == params["sub_user_id"] }
        val mine = vouchers.filter { it.subUserId == subUser?.id }
        val ofDate = mine.filter { it.date == params["date"] }
        val sessionId = params["session_id"]?.toIntOrNull()
        return when (name) {
            "login_sub_user" -> subUsers.find { it.active && it.agentId == params["agent_id"] && it.username == params["username"] && it.password == params["password"] }
                ?.let {
                    json("status" to "success", "admin_id" to it.adminId, "user" to json("id" to it.id, "parent_user_id" to it.parentUserId,
                        "display_id" to it.displayId, "username" to it.username, "commission_rate" to it.commissionRate,
                        "compensation" to it.compensation, "tut_ratio" to it.tutRatio, "agent_name" to it.agentName))
                } ?: err("Invalid agent ID, username or password")
            "change_password_sub_user" -> {
                if (subUser == null || subUser.password != params["old_password"]) return err("Old password is incorrect")
                subUser.password = params["new_password"] ?: return err("New password is required")
                json("status" to "success")
            }
            "check_sub_user_status" ->
                if (subUser != null && subUser.active && subUser.parentUserId.toString() == params["parent_user_id"]) json("status" to "active")
                else json("status" to "inactive", "message" to "Account is inactive")
            "get_sub_user_totals" -> {
                subUser ?: return err("Unknown sub-user")
                val total = sales(ofDate.filter { sessionId == null || it.sessionId == sessionId })
                val commission = total * subUser.commissionRate / 100
                ok(json("total_sales" to total, "commission_rate" to subUser.commissionRate, "commission_amount" to commission, "net_amount" to total - commission))
            }
            "get_times" -> ok(JSONArray(ofAdmin(params).flatMap { it.sessions }.map {
                json("id" to it.id, "time" to it.time, "is_active" to if (it.isActive) 1 else 0)
            }))
            "get_admin_message" -> ofAdmin(params).filter { it.messageId > 0 }.maxByOrNull { it.messageId }
                ?.let { json("success" to true, "has_message" to true, "id" to it.messageId, "message" to it.message) }
                ?: json("success" to true, "has_message" to false)
            "save_voucher" -> {
                subUser ?: return err("Unknown sub-user")
                val admin = admins.find { it.id == subUser.adminId }
                val session = admin?.sessions?.find { it.id == sessionId } ?: return err("Unknown session")
                if (!session.isActive) return err("Session ${session.time} is closed")
                val array = JSONArray(params["bets"] ?: "[]")
                val bets = (0 until array.length()).map { array.getJSONObject(it).let { item -> item.optString("number") to item.optInt("amount") } }
                if (bets.isEmpty()) return err("No bets")
                bets.forEach { (number, amount) ->
                    if (!Regex("\\d{2}").matches(number)) return err("Invalid number: $number")
                    if (amount <= 0) return err("Invalid amount for $number")
                    if (number in admin.closedNumbers) return err("Number $number is closed")
                }
                val voucher = Voucher((vouchers.maxOfOrNull { it.id } ?: 0) + 1, subUser.id, session.id, LocalDate.now().toString(), bets)
                vouchers += voucher
                json("status" to "success", "voucher_id" to voucher.id)
            }
            "get_combined_numbers" -> ok(JSONArray(ofDate.filter { it.sessionId == sessionId }.flatMap { it.bets }
                .groupBy({ it.first }, { it.second }).toSortedMap().map { (number, amounts) -> bet(number, amounts.sum()) }))
            "get_vouchers" -> ok(JSONArray(ofDate.map { voucher ->
                json("id" to voucher.id, "session_name" to (session(voucher.sessionId)?.time ?: ""), "total" to sales(listOf(voucher)),
                    "bets" to JSONArray(voucher.bets.map { bet(it.first, it.second) }))
            }))
            "get_closed_numbers" -> ok(JSONArray(ofAdmin(params).flatMap { it.closedNumbers }))
            "get_summary" -> {
                subUser ?: return err("Unknown sub-user")
                val ofSession = ofDate.filter { sessionId == null || it.sessionId == sessionId }
                val selected = sessionId?.let(::session)
                val winningNumber = selected?.winningNumber
                val totalSales = sales(ofSession)
                val commission = totalSales * subUser.commissionRate / 100
                val winningPayout = stake(ofSession, winningNumber) * subUser.compensation
                val tutAmount = stake(ofSession, selected?.tutNumber)
                val breakTotal = sales(ofDate)
                val breakCommission = breakTotal * subUser.commissionRate / 100
                // break_payout: each voucher is paid on its own session's winning and tut numbers
                val breakPayout = ofDate.sumOf { voucher ->
                    session(voucher.sessionId)?.let {
                        stake(listOf(voucher), it.winningNumber) * subUser.compensation + stake(listOf(voucher), it.tutNumber) * subUser.tutRatio
                    } ?: 0
                }
                ok(json("total_sales" to totalSales, "commission" to commission, "commission_rate" to subUser.commissionRate,
                    "net_after_commission" to totalSales - commission,
                    "winning_amount" to stake(ofSession, winningNumber), "winning_ratio" to subUser.compensation, "winning_payout" to winningPayout,
                    "tut_amount" to tutAmount, "tut_ratio" to subUser.tutRatio, "tut_payout" to tutAmount * subUser.tutRatio,
                    "net_profit_loss" to totalSales - commission - winningPayout - tutAmount * subUser.tutRatio,
                    "break_total" to breakTotal, "break_commission" to breakCommission, "break_net" to breakTotal - breakCommission,
                    "break_payout" to breakPayout, "break_profit_loss" to breakTotal - breakCommission - breakPayout,
                    "final_net" to breakTotal - breakCommission - breakPayout,
                    "winning_number" to (winningNumber ?: ""), "voucher_count" to ofSession.size))
            }
            "get_my_account" -> {
                val rates = subUsers.filter { it.parentUserId.toString() == params["user_id"] }.associate { it.id to it.commissionRate }
                var totalSales = 0
                var totalCommission = 0
                val rows = vouchers.filter { it.subUserId in rates }.groupBy { it.date }.toSortedMap(reverseOrder()).map { (date, ofDay) ->
                    json("day" to LocalDate.parse(date).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH), "date" to date,
                        "sessions" to JSONArray(ofDay.groupBy { it.sessionId }.toSortedMap().map { (id, ofSession) ->
                            val sessionSales = sales(ofSession)
                            val commission = ofSession.sumOf { sales(listOf(it)) * rates.getValue(it.subUserId) / 100 }
                            totalSales += sessionSales
                            totalCommission += commission
                            json("session_id" to id, "session_name" to (session(id)?.time ?: ""), "sales" to sessionSales, "commission" to commission)
                        }))
                }
                ok(json("rows" to JSONArray(rows), "total_sales" to totalSales, "total_commission" to totalCommission))
            }
            else -> null
        }
    }
}
