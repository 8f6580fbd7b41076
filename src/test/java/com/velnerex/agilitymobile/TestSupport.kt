package com.velnerex.agilitymobile

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.BufferedReader
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Shadows.shadowOf

val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds; work from other threads reaches it meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Saves settings that point the connection at a peer on this machine. */
fun saveSettings(port: Int, change: AgilityBookmark.() -> Unit = {}): AgilityBookmark =
    AgilityBookmark().apply {
        hostname = "127.0.0.1:$port"
        username = "user"
        password = "pass"
        altDrive = "D"
        screenSettings.setResolution("custom", 240, 400)
        change()
        save(context)
    }

/** The remote end that the LibFreeRDP stand-in connects to: it reads what the app sends. */
class Peer : Closeable {
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    val port get() = server.localPort
    lateinit var socket: Socket
    private lateinit var reader: BufferedReader

    fun accept(): Peer {
        socket = server.accept().apply { soTimeout = 10_000 }
        reader = socket.getInputStream().bufferedReader()
        return this
    }

    fun readLine(): String? = reader.readLine()

    override fun close() {
        if (::socket.isInitialized) socket.close()
        server.close()
    }
}
