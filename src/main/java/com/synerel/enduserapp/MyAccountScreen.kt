/*
 * Shows the signed-in user's account as a table of days, each with its sessions' sales and
 * commission, plus a totals row. A LaunchedEffect asks the server once, parses the answer into
 * MyAccountResponse and assigns it to the remembered state, which recomposes the Column below.
 * Until then the table shows only its header and a totals row built from zeros.
 */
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

    // Keyed on Unit, so the request runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        Backend.request(context, "https://server.example/backend/get_my_account.php?user_id=$userId") { json ->
            json ?: return@request
            val data = json.getJSONObject("data")
            // Missing rows or sessions arrays become empty JSONArrays, and optString and optInt
            // fall back to "" and 0, so a sparse answer still renders.
            val rows = data.optJSONArray("rows") ?: JSONArray()
            account = MyAccountResponse(
                rows = List(rows.length()) { i ->
                    val row = rows.getJSONObject(i)
                    val sessions = row.optJSONArray("sessions") ?: JSONArray()
                    // Days keep the server's order. A day with no sessions still shows its bold
                    // day and date line.
                    MyAccountDay(row.optString("day"), row.optString("date"), List(sessions.length()) { j ->
                        val session = sessions.getJSONObject(j)
                        MyAccountSession(session.optString("session_id"), session.optString("session_name"),
                            session.optInt("sales"), session.optInt("commission"))
                    })
                },
                totalSales = data.optInt("total_sales"),
                totalCommission = data.optInt("total_commission")
            )
        }
    }

    val formatter = DecimalFormat("#,###")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("My account", style = MaterialTheme.typography.titleLarge)
        }
        Cells("Session", "Sales", "Commission", true)
        account.rows.forEach { day ->
            HorizontalDivider(Modifier.padding(top = 8.dp))
            Cells(day.day, day.date, null, true)
            // Session lines are not bold, and their amounts are grouped by thousands, so sales of
            // 1500 show as 1,500.
            day.sessions.forEach { Cells(it.sessionName, formatter.format(it.sales), formatter.format(it.commission)) }
        }
        HorizontalDivider(Modifier.padding(top = 8.dp))
        Cells("Total", formatter.format(account.totalSales), formatter.format(account.totalCommission), true)
    }
}

@Composable
private fun Cells(first: String, second: String, third: String?, bold: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else null
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(first, Modifier.weight(1f), fontWeight = weight)
        Text(second, Modifier.weight(1f), fontWeight = weight)
        third?.let { Text(it, Modifier.weight(1f), fontWeight = weight) }
    }
}
