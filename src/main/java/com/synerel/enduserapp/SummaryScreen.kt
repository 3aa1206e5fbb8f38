/*
 * Shows the figures of one session and date, read from UserPrefs, as labelled rows grouped in
 * sections. A LaunchedEffect sends the sub-user, parent user, date and session to the server once,
 * then copies the answer into the remembered SummaryData; that change recomposes the Column, and
 * before it the rows show SummaryData()'s own values. Every figure, including totals and
 * profit/loss, comes from the server, and this screen only formats them.
 */
package com.synerel.enduserapp

import android.content.Context
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat

@Composable
fun SummaryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
    // Read during composition, so the header line reflects the prefs as they are when this screen
    // composes. The request below reads its ids from the same prefs.
    val sessionName = prefs.getString("SELECTED_SESSION_NAME", "") ?: ""
    val date = prefs.getString("SELECTED_DATE", "") ?: ""
    var summary by remember { mutableStateOf(SummaryData()) }

    LaunchedEffect(Unit) {
        // Each id falls back to 0 when it is not in prefs, and the date goes into the query
        // exactly as stored.
        val urlStr = "https://server.example/backend/get_summary.php" +
            "?sub_user_id=${prefs.getInt("SUB_USER_ID", 0)}" +
            "&parent_user_id=${prefs.getInt("PARENT_USER_ID", 0)}" +
            "&date=$date&session_id=${prefs.getInt("SELECTED_SESSION_ID", 0)}"
        Backend.request(context, urlStr) { json ->
            json ?: return@request
            val data = json.getJSONObject("data")
            summary = SummaryData(
                totalSales = data.optInt("total_sales"),
                commission = data.optInt("commission"),
                commissionRate = data.optInt("commission_rate"),
                netAfterCommission = data.optInt("net_after_commission"),
                winningPayout = data.optInt("winning_payout"),
                winningAmount = data.optInt("winning_amount"),
                winningRatio = data.optInt("winning_ratio"),
                tutAmount = data.optInt("tut_amount"),
                tutPayout = data.optInt("tut_payout"),
                tutRatio = data.optInt("tut_ratio"),
                netProfitLoss = data.optInt("net_profit_loss"),
                breakTotal = data.optInt("break_total"),
                breakCommission = data.optInt("break_commission"),
                breakNet = data.optInt("break_net"),
                breakPayout = data.optInt("break_payout"),
                breakProfitLoss = data.optInt("break_profit_loss"),
                finalNet = data.optInt("final_net"),
                winningNumber = data.optString("winning_number"),
                voucherCount = data.optInt("voucher_count")
            )
        }
    }

    // Groups thousands and keeps the sign of negatives, so -48600 shows as "-48,600".
    val formatter = DecimalFormat("#,###")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Summary", style = MaterialTheme.typography.titleLarge)
        }
        // Reuses LabelRow as a header, with the date on the left and the session name at the end.
        LabelRow(date, sessionName)

        Section("Sales")
        LabelRow("Total sales", formatter.format(summary.totalSales))
        LabelRow("Commission rate (%)", formatter.format(summary.commissionRate))
        LabelRow("Commission", formatter.format(summary.commission))
        LabelRow("Net after commission", formatter.format(summary.netAfterCommission))

        Section("Winning")
        LabelRow("Winning amount", formatter.format(summary.winningAmount))
        LabelRow("Winning ratio", formatter.format(summary.winningRatio))
        LabelRow("Winning payout", formatter.format(summary.winningPayout))

        Section("Tut")
        LabelRow("Tut amount", formatter.format(summary.tutAmount))
        LabelRow("Tut ratio", formatter.format(summary.tutRatio))
        LabelRow("Tut payout", formatter.format(summary.tutPayout))

        Section("Summary")
        LabelRow("Net profit/loss", formatter.format(summary.netProfitLoss))

        Section("Breakdown")
        LabelRow("Total", formatter.format(summary.breakTotal))
        // This second "Commission" label is the Breakdown one; a lookup by label text that stops
        // at the first match finds the Sales row instead.
        LabelRow("Commission", formatter.format(summary.breakCommission))
        LabelRow("Net", formatter.format(summary.breakNet))
        LabelRow("Payout", formatter.format(summary.breakPayout))
        LabelRow("Profit/loss", formatter.format(summary.breakProfitLoss))

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        LabelRow("Final net", formatter.format(summary.finalNet))
        // The winning number is a string from the server and is shown as is, without formatting.
        LabelRow("Winning number", summary.winningNumber)
        LabelRow("Vouchers", formatter.format(summary.voucherCount))
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider(Modifier.padding(top = 12.dp))
    Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 6.dp))
}

@Composable
private fun LabelRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f))
        Text(value)
    }
}
