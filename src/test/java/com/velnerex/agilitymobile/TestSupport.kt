/*
 * Shared helpers for the Robolectric tests: the application context, driving the paused main
 * looper, saving bookmark settings that point at a local port, and Peer, a loopback server that
 * plays the remote end for the LibFreeRDP stub. startConnected combines them. It saves settings
 * for a peer and starts the main screen, then reads the session line and waits until the picture
 * is drawn and the stub's reader thread is running.
 */
package com.velnerex.agilitymobile

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.BufferedReader
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Runs main-looper tasks that fall due within millis of looper time, moving its clock on; with 0
 * it runs only what is due now.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until the condition holds; work from other threads reaches it meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    // This is wall-clock time, not looper time: after 10 s, check throws IllegalStateException.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets other threads post to the looper before the next round.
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
        // change runs after the defaults, so it can override any of them, and before save.
        change()
        save(context)
    }

/**
 * Alpha 0xFF with 0x00, 0x78 and 0xD7, the same value as the stub's Color.rgb(0, 120, 215).
 */
const val PICTURE_COLOR = 0xFF0078D7.toInt()

/** The main screen closed and opened the settings in adjust mode. */
fun MainActivity.opensSettings(): Boolean = isFinishing &&
    shadowOf(this).nextStartedActivity.let {
        it.component!!.className == SetupActivity::class.java.name && it.getBooleanExtra(SetupActivity.ADJUST_SETTINGS_MODE, false)
    }

/**
 * Reads only the top-left pixel; with no surface or bitmap yet the result is false.
 */
fun MainActivity.pictureDrawn() = session.surface?.bitmap?.getPixel(0, 0) == PICTURE_COLOR

/** Starts the main screen on saved settings and waits until the peer's picture is drawn. */
fun startConnected(peer: Peer): ActivityController<MainActivityPortrait> {
    saveSettings(peer.port)
    val controller = Robolectric.buildActivity(MainActivityPortrait::class.java).setup()
    // The session line is read and dropped, so later reads see only what follows it.
    peer.accept().readLine()
    waitUntil { controller.get().pictureDrawn() }
    // The engine starts its reader once connect has returned: no engine callback is still running.
    val reader = "LibFreeRDP-${controller.get().session.instance}"
    waitUntil { Thread.getAllStackTraces().keys.any { it.name == reader } }
    // Runs what the connection posted before the picture, the zoom among it.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The remote end that the LibFreeRDP stand-in connects to: it reads what the app sends. */
class Peer : Closeable {
    /**
     * Port 0 lets the system choose a free port, with a backlog of 10, on loopback only. The 10 s
     * timeout makes accept throw SocketTimeoutException instead of hanging when the app never
     * connects.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    val port get() = server.localPort
    lateinit var socket: Socket
    private lateinit var reader: BufferedReader

    fun accept(): Peer {
        // Each accept replaces socket and reader, so a reconnect is read from the new connection;
        // the timeout also bounds each read.
        socket = server.accept().apply { soTimeout = 10_000 }
        reader = socket.getInputStream().bufferedReader()
        return this
    }

    fun readLine(): String? = reader.readLine()

    fun expect(vararg lines: String) = lines.forEach { org.junit.Assert.assertEquals(it, readLine()) }

    override fun close() {
        // socket is only set once accept has run.
        if (::socket.isInitialized) socket.close()
        server.close()
    }
}
