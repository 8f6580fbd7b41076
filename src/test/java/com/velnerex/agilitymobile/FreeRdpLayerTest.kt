/*
 * Runs one URI-based session against a local Peer, which accepts the connection and reads what the
 * client sends as text lines. The test checks session storage, the order of connection events, and
 * that sends stop after a disconnect.
 */
package com.velnerex.agilitymobile

import android.net.Uri
import com.velnerex.freerdpshrinked.lib.EventListener
import com.velnerex.freerdpshrinked.lib.FreeRPDImpl
import com.velnerex.freerdpshrinked.session.SessionStorageImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FreeRdpLayerTest {

    @Test
    fun uriSessionConnectsSendsAndDisconnects() {
        Peer().use { peer ->
            val events = mutableListOf<String>()
            val storage = SessionStorageImpl(context)
            val freeRDP = FreeRPDImpl(storage)
            freeRDP.setEventListener(object : EventListener {
                override fun OnPreConnect(instance: Long) { events += "pre" }
                override fun OnConnectionSuccess(instance: Long) { events += "success" }
                override fun OnConnectionFailure(instance: Long) { events += "failure" }
                override fun OnDisconnecting(instance: Long) { events += "disconnecting" }
                override fun OnDisconnected(instance: Long) { events += "disconnected" }
            })
            // A session made from a URI is registered in storage under its instance right away.
            val session = freeRDP.createSession(Uri.parse("rdp://user@127.0.0.1:${peer.port}"))
            assertSame(session, storage.getSession(session.instance))
            assertEquals(listOf(session), storage.sessions.toList())
            assertFalse(freeRDP.hasH264Support())

            freeRDP.connect(session, null, false)
            // The first line names the user from the URI and a 1024x768 size.
            peer.accept().expect("session user  1024x768")
            // 2048 is the pointer move flag, and 13 is the virtual key for Enter.
            assertTrue(freeRDP.sendCursorEvent(session.instance, 1, 2, 2048))
            assertTrue(freeRDP.sendKeyEvent(session.instance, 13, true))
            assertTrue(freeRDP.sendUnicodeKeyEvent(session.instance, 97))
            assertTrue(freeRDP.sendClipboardData(session.instance, "text"))
            peer.expect("cursor 1 2 2048", "key 13 down", "unicode 97", "clipboard text")

            assertTrue(freeRDP.disconnect(session.instance))
            // After the disconnect, the peer reads the end of the stream.
            assertNull(peer.readLine())
            // Connecting reports pre and success, and disconnecting reports disconnecting then
            // disconnected, with no failure.
            assertEquals(listOf("pre", "success", "disconnecting", "disconnected"), events)
            // Sends on a disconnected session report false, though the session stays in storage
            // until freeSession.
            assertFalse(freeRDP.sendKeyEvent(session.instance, 13, false))
            storage.freeSession(session.instance)
            assertNull(storage.getSession(session.instance))
            assertTrue(storage.sessions.isEmpty())
        }
    }
}
