/*
 * Robolectric tests that run the core, RelayService and MainActivity against the RelayServer from
 * stubs, which accepts the code 4821. The first test drives the service: a start while stopped, a
 * poll that sends a queued SMS, a socket nudge for a later one, and the service stopping itself
 * after unpair. The second works the Compose screen through its semantics tree: the permission
 * check, a refused pairing, an accepted one, then stop and unpair.
 */
package app.bramezo.relay

import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import app.bramezo.relay.service.RelayService
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.RelayServer
import java.time.Duration

/** Waits up to 10 s for [done], running the main looper meanwhile. */
fun until(done: () -> Boolean) {
    // 500 rounds of 20 ms give about 10 s. Each round advances the main looper's clock and also
    // really sleeps, so OkHttp's background threads make progress.
    repeat(500) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    fail("timed out")
}

/** The stubs/ relay server, set as `relay.url`, and the app's core. */
open class Fixture {
    /**
     * request reads relay.url on every call, so setting it here sends all of the core's traffic to
     * this server.
     */
    val server = RelayServer("4821").also { System.setProperty("relay.url", it.url) }
    val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new application, so get builds a new core instead of reusing the previous
     * test's.
     */
    val core = RelayCore.get(app)

    @After fun stop() = server.stop()

    fun startService(intent: Intent? = null) =
        Robolectric.buildService(RelayService::class.java, intent).create().startCommand(0, 1).get()
}

@RunWith(RobolectricTestRunner::class)
class RelayTest : Fixture() {
    fun lastSms() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.text

    @Test fun relaysQueuedMessagesUntilUnpaired() {
        core.pair("4821")
        core.store.stopped = true
        // When stopped is set, the service is expected to post its foreground notification and
        // then stop itself.
        assertTrue(shadowOf(startService()).run { isStoppedBySelf && lastForegroundNotification != null })
        core.store.stopped = false
        val first = server.queue("+15550001", "first")
        val service = startService()
        // Waits until the first sync sent the message, a heartbeat arrived and the socket is open,
        // so the next queue can nudge it.
        until { first in server.sent && server.heartbeats > 0 && server.sockets.isNotEmpty() }
        assertEquals("first", lastSms())
        // The socket's nudge, well before the 30 s poll.
        val later = server.queue("+15550002", "later")
        until { later in server.sent }
        assertEquals("later", lastSms())
        core.unpair()
        // Unpairing alone is expected to make the running service stop itself.
        until { shadowOf(service).isStoppedBySelf }
    }

    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * Walks from the content view to the Compose view's RootForTest to read its merged semantics
     * nodes.
     */
    fun nodes() = ((controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)

    fun node(text: String) = nodes().find { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    fun click(text: String) = node(text)!!.config[SemanticsActions.OnClick].action!!()

    fun pair(code: String) {
        // The pairing code field is the only node with a SetText action.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(code))
        click("Pair")
    }

    @Test fun screenShowsTheDeviceThenPairsStopsAndUnpairs() {
        assertNotNull(node("Grant"))
        shadowOf(app).grantPermissions(SEND_SMS)
        // Pausing and resuming runs onResume again, which re-reads the permission just granted.
        controller.pause().resume()
        until { node("Grant") == null }
        pair("0000")
        // 0000 is not 4821, so the server answers 403 and pair throws.
        until { node("Pairing failed") != null }
        assertFalse(core.isPaired())
        pair("4821")
        until { node("Stop") != null }
        // A successful pair starts RelayService, which Robolectric records as a started service.
        assertNotNull(shadowOf(app).nextStartedService)
        click("Stop")
        until { node("Relay stopped") != null }
        assertTrue(core.store.stopped)
        assertNotNull(shadowOf(app).nextStoppedService)
        click("Unpair")
        until { node("Pair") != null }
    }
}
