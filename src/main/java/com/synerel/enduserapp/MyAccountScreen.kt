package com.synerel.enduserapp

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
import org.json.JSONArray

@Composable
fun MyAccountScreen(userId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    var account by remember { mutableStateOf(MyAccountResponse(emptyList(), 0, 0)) }

    LaunchedEffect(Unit) {
        Backend.request(context, "https://server.example/backend/get_my_account.php?user_id=$userId") { json ->
            json ?: return@request
            val d = json.getJSONObject("data")
            val rows = d.optJSONArray("rows") ?: JSONArray()
            account = MyAccountResponse(
                rows = List(rows.length()) { i ->
                    val r = rows.getJSONObject(i)
                    val ss = r.optJSONArray("sessions") ?: JSONArray()
                    MyAccountDay(r.optString("day"), r.optString("date"), List(ss.length()) { j ->
                        val s = ss.getJSONObject(j)
                        MyAccountSession(s.optString("session_id"), s.optString("session_name"),
                            s.optInt("sales"), s.optInt("commission"))
                    })
                },
                totalSales = d.optInt("total_sales"),
                totalCommission = d.optInt("total_commission")
            )
        }
    }

    val f = DecimalFormat("#,###")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("My account", style = MaterialTheme.typography.titleLarge)
        }
        Cells("Session", "Sales", "Commission", true)
        account.rows.forEach { day ->
            HorizontalDivider(Modifier.padding(top = 8.dp))
            Cells(day.day, day.date, null, true)
            day.sessions.forEach { Cells(it.sessionName, f.format(it.sales), f.format(it.commission)) }
        }
        HorizontalDivider(Modifier.padding(top = 8.dp))
        Cells("Total", f.format(account.totalSales), f.format(account.totalCommission), true)
    }
}

@Composable
private fun Cells(a: String, b: String, c: String?, bold: Boolean = false) {
    val w = if (bold) FontWeight.Bold else null
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(a, Modifier.weight(1f), fontWeight = w)
        Text(b, Modifier.weight(1f), fontWeight = w)
        c?.let { Text(it, Modifier.weight(1f), fontWeight = w) }
    }
}
