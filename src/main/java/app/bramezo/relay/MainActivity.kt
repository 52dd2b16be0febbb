/*
 * Shows the relay screen and keeps the device facts it displays current. onCreate builds the
 * intent that asks for the battery-optimization exemption and hands the screen two callbacks: one
 * requests SEND_SMS, the other opens that intent. onResume stores both facts in Compose state, so
 * the screen redraws, and restarts the relay service when a token exists and the user hasn't
 * stopped it.
 */
package app.bramezo.relay

import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.*
import app.bramezo.relay.service.RelayService
import app.bramezo.relay.ui.*

/** The device's state is read again on each resume. */
class MainActivity : ComponentActivity() {
    // This is Compose state, so assigning it in onResume recomposes RelayScreen; both facts show
    // false until the first resume.
    private var device by mutableStateOf(DeviceInfo(false, false))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val battery = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        setContent {
            BrameZoTheme {
                RelayScreen(RelayCore.get(this), device, { requestPermissions(arrayOf(SEND_SMS), 1) }, { startActivity(battery) })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        device = DeviceInfo(
            checkSelfPermission(SEND_SMS) == PERMISSION_GRANTED,
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName),
        )
        val core = RelayCore.get(this)
        // The persisted stopped flag keeps the user's Stop choice, so returning to the app does
        // not restart a relay they stopped.
        if (core.isPaired() && !core.store.stopped) RelayService.start(this)
    }
}
