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
    val sessionName = prefs.getString("SELECTED_SESSION_NAME", "") ?: ""
    val date = prefs.getString("SELECTED_DATE", "") ?: ""
    var summary by remember { mutableStateOf(SummaryData()) }

    LaunchedEffect(Unit) {
        val urlStr = "https://server.example/backend/get_summary.php" +
            "?sub_user_id=${prefs.getInt("SUB_USER_ID", 0)}" +
            "&parent_user_id=${prefs.getInt("PARENT_USER_ID", 0)}" +
            "&date=$date&session_id=${prefs.getInt("SELECTED_SESSION_ID", 0)}"
        Backend.request(context, urlStr) { json ->
            json ?: return@request
            val d = json.getJSONObject("data")
            summary = SummaryData(
                totalSales = d.optInt("total_sales"),
                commission = d.optInt("commission"),
                commissionRate = d.optInt("commission_rate"),
                netAfterCommission = d.optInt("net_after_commission"),
                winningPayout = d.optInt("winning_payout"),
                winningAmount = d.optInt("winning_amount"),
                winningRatio = d.optInt("winning_ratio"),
                tutAmount = d.optInt("tut_amount"),
                tutPayout = d.optInt("tut_payout"),
                tutRatio = d.optInt("tut_ratio"),
                netProfitLoss = d.optInt("net_profit_loss"),
                breakTotal = d.optInt("break_total"),
                breakCommission = d.optInt("break_commission"),
                breakNet = d.optInt("break_net"),
                breakPayout = d.optInt("break_payout"),
                breakProfitLoss = d.optInt("break_profit_loss"),
                finalNet = d.optInt("final_net"),
                winningNumber = d.optString("winning_number"),
                voucherCount = d.optInt("voucher_count")
            )
        }
    }

    val f = DecimalFormat("#,###")
    val s = summary
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Summary", style = MaterialTheme.typography.titleLarge)
        }
        LabelRow(date, sessionName)

        Section("Sales")
        LabelRow("Total sales", f.format(s.totalSales))
        LabelRow("Commission rate (%)", f.format(s.commissionRate))
        LabelRow("Commission", f.format(s.commission))
        LabelRow("Net after commission", f.format(s.netAfterCommission))

        Section("Winning")
        LabelRow("Winning amount", f.format(s.winningAmount))
        LabelRow("Winning ratio", f.format(s.winningRatio))
        LabelRow("Winning payout", f.format(s.winningPayout))

        Section("Tut")
        LabelRow("Tut amount", f.format(s.tutAmount))
        LabelRow("Tut ratio", f.format(s.tutRatio))
        LabelRow("Tut payout", f.format(s.tutPayout))

        Section("Summary")
        LabelRow("Net profit/loss", f.format(s.netProfitLoss))

        Section("Breakdown")
        LabelRow("Total", f.format(s.breakTotal))
        LabelRow("Commission", f.format(s.breakCommission))
        LabelRow("Net", f.format(s.breakNet))
        LabelRow("Payout", f.format(s.breakPayout))
        LabelRow("Profit/loss", f.format(s.breakProfitLoss))

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        LabelRow("Final net", f.format(s.finalNet))
        LabelRow("Winning number", s.winningNumber)
        LabelRow("Vouchers", f.format(s.voucherCount))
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
