/*
 * Keeps the pairing token and a stopped flag in shared preferences and talks to the relay server
 * through OkHttp. pair trades a code for a bearer token, and request attaches that token to every
 * later call, so sync, sendHeartbeat and the socket all depend on it. state tracks whether a token
 * exists, so the UI can switch views. Every call blocks on execute(), so callers must run it off
 * the main thread.
 */
package app.bramezo.relay

import android.content.Context
import android.telephony.SmsManager
import app.bramezo.relay.service.RelayService
import kotlinx.coroutines.flow.*
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.*

/** The pairing and the relay server's calls (README), one instance per process. */
class RelayCore private constructor(private val context: Context) {

    // Every property access reads or writes preferences, so the values survive process restarts;
    // apply() writes them in the background.
    class Store(context: Context) {
        private val prefs = context.getSharedPreferences("relay", Context.MODE_PRIVATE)
        var token: String?
            get() = prefs.getString("token", null)
            set(value) = prefs.edit().putString("token", value).apply()
        var stopped: Boolean
            get() = prefs.getBoolean("stopped", false)
            set(value) = prefs.edit().putBoolean("stopped", value).apply()
    }

    data class State(val paired: Boolean)

    val store = Store(context)
    // Seeded from the stored token so a paired app starts out paired; pair and unpair keep it in
    // step.
    val state = MutableStateFlow(State(isPaired()))
    private val http = OkHttpClient()

    fun isPaired() = store.token != null

    /** Throws when the code is refused or the server can't be reached. */
    fun pair(code: String) {
        // If the call throws (any non-2xx answer or no server) or the JSON has no token, nothing
        // is stored and state stays unpaired.
        store.token = JSONObject(call("/pair", JSONObject().put("code", code).toString())).getString("token")
        state.value = State(true)
        RelayService.start(context)
    }

    fun unpair() {
        // Only the local token is cleared and the server is not contacted; from now on request
        // sends no Authorization header.
        store.token = null
        state.value = State(false)
    }

    /** Sends each queued SMS and reports it sent, so that none goes twice. */
    fun sync() {
        // Each message is reported only after sendTextMessage returns; an exception ends the loop
        // and leaves the rest for the next sync.
        val messages = JSONArray(call("/messages"))
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            SmsManager.getDefault().sendTextMessage(m.getString("to"), null, m.getString("body"), null, null)
            call("/messages/${m.getString("id")}/sent", "")
        }
    }

    fun sendHeartbeat() = call("/heartbeat", "")

    // Gives null when unpaired, so the caller can skip connecting.
    fun openWebSocket(listener: WebSocketListener) = if (isPaired()) http.newWebSocket(request("/socket"), listener) else null

    private fun request(path: String, body: String? = null) = Request.Builder()
        .url(System.getProperty("relay.url", BuildConfig.BASE_URL) + path)
        .method(if (body == null) "GET" else "POST", body?.toRequestBody())
        .apply { store.token?.let { header("Authorization", "Bearer $it") } }.build()

    private fun call(path: String, body: String? = null) = http.newCall(request(path, body)).execute().use {
        // A non-2xx answer throws IllegalStateException, e.g. "relay server answered 401" for a
        // refused token.
        check(it.isSuccessful) { "relay server answered ${it.code}" }
        it.body!!.string()
    }

    companion object {
        private var instance: RelayCore? = null

        /** A new application (each test has one) gets a new core. */
        @Synchronized fun get(context: Context) = instance?.takeIf { it.context == context.applicationContext }
            ?: RelayCore(context.applicationContext).also { instance = it }
    }
}
