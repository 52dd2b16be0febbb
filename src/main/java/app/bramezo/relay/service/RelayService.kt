package app.bramezo.relay.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.bramezo.relay.MainActivity
import app.bramezo.relay.R
import app.bramezo.relay.RelayCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CancellationException

/**
 * The background relay, run as a foreground service while the device is paired.
 *
 * Three concurrent loops + the unpair watcher, all bound to this service's scope so they tear
 * down together:
 *  - syncLoop: syncs every 30 s, sooner when nudged through `syncNow`.
 *  - heartbeatLoop: sends a heartbeat every 3 min.
 *  - socketLoop: keeps a WebSocket open whose messages nudge the sync loop; reconnects with a
 *    backoff from 1 s up to 60 s.
 */
class RelayService : Service() {

    /**
     * SupervisorJob keeps one loop failing from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncNow = Channel<Unit>(Channel.CONFLATED) // coalesces bursts of wakes
    @Volatile private var socket: WebSocket? = null
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val core = RelayCore.get(this)
        // Runs on every start, since each startForegroundService call needs its own
        // startForeground.
        startInForeground()
        // Don't keep a foreground service alive for nothing, and never run without a pairing.
        if (!core.isPaired() || core.store.stopped) {
            stopSelf()
            return START_NOT_STICKY
        }

        // onStartCommand can run many times for one instance; the loops start only once.
        if (!started) {
            started = true
            scope.launch { syncLoop(core) }
            scope.launch { heartbeatLoop(core) }
            scope.launch { socketLoop(core) }
            scope.launch { watchUnpair(core) }
        }
        // Any (re)start triggers an immediate sync.
        syncNow.trySend(Unit)
        // Ask the OS to restart the service if it gets killed.
        return START_STICKY
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("relay", getString(R.string.channel_relay), NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(this, "relay")
            .setSmallIcon(R.drawable.ic_stat_relay)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // specialUse on API 34+, dataSync below.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        // A fixed id means repeated starts update the same notification.
        startForeground(1, n, type)
    }

    private suspend fun syncLoop(core: RelayCore) {
        while (true) {
            // A nudge that arrives during a sync is held by the conflated channel, so the next
            // wait returns at once and a burst of nudges gives one extra cycle.
            safely { core.sync() }
            // sleep, but let a push / pairing / manual nudge pull the next cycle forward.
            withTimeoutOrNull(POLL_MS) { syncNow.receive() }
        }
    }

    private suspend fun heartbeatLoop(core: RelayCore) {
        while (true) {
            safely { core.sendHeartbeat() }
            // The period is 3 min plus the time the send takes.
            delay(HEARTBEAT_MS)
        }
    }

    private suspend fun socketLoop(core: RelayCore) {
        var backoff = 1000L
        while (true) {
            // A new channel for each session keeps a late callback from an earlier socket from
            // ending the wait on the current one.
            val sessionEnded = Channel<Unit>(Channel.CONFLATED)
            var connected = false
            socket = core.openWebSocket(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { connected = true }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // A server message only nudges the sync loop.
                    syncNow.trySend(Unit)
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the server's close finishes the handshake, so onClosed follows and
                    // the session ends.
                    webSocket.close(code, null)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sessionEnded.trySend(Unit)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    sessionEnded.trySend(Unit)
                }
            })
            // A null socket means no session was opened, so the loop skips waiting and backs off
            // at once.
            if (socket != null) sessionEnded.receive() // wait for this session to end

            // A failed session doubles the wait: 2 s, 4 s, 8 s and so on, capped at 60 s. Any
            // session that opened resets it to 1 s.
            backoff = if (connected) 1000L
            else (backoff * 2).coerceAtMost(60000L)
            delay(backoff)
        }
    }

    /**
     * Keeps a failing cycle from escaping the loop: the error is logged by class name and the
     * loop goes on. Cancellation is still passed through.
     */
    private suspend fun safely(block: suspend () -> Unit) {
        // Cancellation must be rethrown; the catch below would otherwise swallow scope.cancel()
        // and the loops would never stop.
        try { block() } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("BrameZo", "loop error: ${e.javaClass.simpleName}") // class name only, never a body
        }
    }

    private suspend fun watchUnpair(core: RelayCore) {
        // Stop as soon as the pairing is gone.
        core.state.first { !it.paired }
        stopSelf()
    }

    // Called by the system when the foreground service times out; stop cleanly.
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        // Code 1000 is a normal closure. The scope is cancelled next, which ends the socket loop's
        // wait.
        socket?.close(1000, null)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val HEARTBEAT_MS = 180000L
        private const val POLL_MS = 30000L

        fun start(context: Context) {
            // A refused start is logged, not thrown.
            runCatching { context.startForegroundService(Intent(context, RelayService::class.java)) }
                .onFailure { Log.w("BrameZo", "service start failed: ${it.javaClass.simpleName}") }
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, RelayService::class.java))
        }
    }
}
