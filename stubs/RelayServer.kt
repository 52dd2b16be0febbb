// Stand-in for the relay server, which lies outside this project: a MockWebServer speaking the
// app's protocol (README) on this machine.
package stubs

import okhttp3.*
import okhttp3.mockwebserver.*
import okhttp3.mockwebserver.Dispatcher
import org.json.*
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RelayServer(private val code: String) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url = server.url("").toString().trimEnd('/')
    private val tokens = mutableSetOf<String>()
    private val messages = linkedMapOf<String, JSONObject>()
    val sockets: MutableSet<WebSocket> = ConcurrentHashMap.newKeySet()
    val sent: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var heartbeats = 0

    /** Gives the queued SMS's id. */
    @Synchronized fun queue(to: String, body: String): String {
        val id = "${messages.size + 1}"
        messages[id] = JSONObject().put("id", id).put("to", to).put("body", body)
        sockets.forEach { it.send("sync") }
        return id
    }

    fun stop() = server.shutdown()

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        val ok = MockResponse()
        val id = path.removeSurrounding("/messages/", "/sent")
        return when {
            path == "/pair" -> if (JSONObject(request.body.readUtf8()).optString("code") != code) ok.setResponseCode(403)
                else ok.setBody(JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }).toString())
            request.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens -> ok.setResponseCode(401)
            path == "/messages" -> ok.setBody(JSONArray(messages.filterKeys { it !in sent }.values).toString())
            id in messages -> ok.also { sent += id }
            path == "/heartbeat" -> ok.also { heartbeats++ }
            path == "/socket" -> ok.withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
            })
            else -> ok.setResponseCode(404)
        }
    }
}
