/*
 * Shows either the pairing form or the relay controls, chosen from core.state, with two device
 * checks below. Pairing runs core.pair on the IO dispatcher because it makes blocking network
 * calls, and any failure shows the error text. The stop/resume button writes the persisted stopped
 * flag and starts or stops RelayService. MainActivity reads that same flag on resume.
 */
package app.bramezo.relay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.bramezo.relay.R
import app.bramezo.relay.RelayCore
import app.bramezo.relay.service.RelayService
import kotlinx.coroutines.*

/** Pairs the phone, or controls the relay; the device's state below. */
@Composable
internal fun RelayScreen(core: RelayCore, device: DeviceInfo, askSms: () -> Unit, askBattery: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().background(colors.background).padding(24.dp), Arrangement.spacedBy(12.dp)) {
        // collectAsState recomposes on pair and unpair, switching between the two branches.
        if (!core.state.collectAsState().value.paired) {
            var code by remember { mutableStateOf("") }
            var failed by remember { mutableStateOf(false) }
            OutlinedTextField(code, { code = it }, label = { Label(R.string.pair_code) })
            Button({
                // runCatching catches any throwable, so a refused code and an unreachable server
                // give the same message; a later success sets failed back to false. The coroutine
                // is cancelled if the screen leaves composition.
                scope.launch { failed = runCatching { withContext(Dispatchers.IO) { core.pair(code) } }.isFailure }
            }) { Label(R.string.pair) }
            if (failed) Text(stringResource(R.string.pair_failed), color = colors.error)
        } else {
            // A local copy, read from the store when the paired branch enters composition; the
            // button below updates both together.
            var stopped by remember { mutableStateOf(core.store.stopped) }
            Label(if (stopped) R.string.relay_stopped else R.string.relay_running)
            Button({
                stopped = !stopped
                core.store.stopped = stopped
                if (stopped) RelayService.stop(context) else RelayService.start(context)
            }) { Label(if (stopped) R.string.resume else R.string.stop) }
            // Sync now only asks RelayService to start; this screen never calls core.sync itself.
            Button({ RelayService.start(context) }) { Label(R.string.sync_now) }
            OutlinedButton({ core.unpair() }) { Label(R.string.unpair) }
        }
        Check(R.string.sms_permission, device.smsPermission, R.string.grant, askSms)
        Check(R.string.battery_unrestricted, device.batteryUnrestricted, R.string.allow, askBattery)
    }
}

@Composable
private fun Label(id: Int) = Text(stringResource(id))

/** A fact of the device in Ok or Warn, with a button where it's missing. */
@Composable
private fun Check(label: Int, ok: Boolean, action: Int, fix: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    // The label takes the remaining width, so the action button sits at the row's end and appears
    // only while ok is false.
    Text(stringResource(label), Modifier.weight(1f), color = if (ok) Ok else Warn)
    if (!ok) TextButton(fix) { Label(action) }
}
