/*
 * Drives MainActivityPortrait under Robolectric against a Peer, a loopback socket that the
 * LibFreeRDP stub connects to and writes its session line to. Each test saves settings that point
 * at the peer or at a closed port, and then starts the activity. It pumps the main looper with
 * waitUntil and idle while the stub's connect and reader threads report back. It then checks the
 * splash, the reconnect view, the drawn picture, or the settings screen opened when the activity
 * finishes. Native graphics mode lets a drawn view be read back pixel by pixel.
 */
package com.velnerex.agilitymobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.velnerex.freerdpshrinked.lib.UIEventListener
import com.velnerex.freerdpshrinked.session.SessionStorage
import java.net.ServerSocket
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, and the tests expect the
     * connection to begin from the saved settings during that.
     */
    private fun start() = Robolectric.buildActivity(MainActivityPortrait::class.java).setup()

    @Test
    fun sessionConnectsAndDrawsThePicture() {
        Peer().use { peer ->
            saveSettings(peer.port)
            val activity = start().get()
            waitUntil { activity.loading_splash.visibility == View.VISIBLE }
            val id = DeviceIdWrapper(PreferenceManager.getDefaultSharedPreferences(context)).deviceId
            // The stub's first line is "session", the username, the remote program and the size.
            // Here that is the user from saveSettings, the program the app builds with the alt
            // drive D and the device id, and the custom 240x400 resolution.
            assertEquals("session user D:\\Program Files (x86)\\VelneRex\\Bin\\PocketESServer.exe -M$id -LD -OANDROID 240x400",
                peer.accept().readLine())
            waitUntil { activity.pictureDrawn() }
            // Two seconds of looper time after the first picture; by then the splash must be gone.
            idle(2000)
            assertEquals(View.GONE, activity.loading_splash.visibility)

            val view = activity.session_view
            val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screenshot))
            // The stub paints the whole 240x400 area from 0,0, so once the view draws its surface
            // the bottom-right pixel also has the picture colour.
            assertEquals(PICTURE_COLOR, screenshot.getPixel(view.width - 1, view.height - 1))
        }
    }

    @Test
    fun gatewayTakesTheConnection() {
        Peer().use { peer ->
            saveSettings(1) {
                enableGatewaySettings = true
                gatewaySettings.setHostname("127.0.0.1")
                gatewaySettings.setPort(peer.port)
            }
            start()
            idle()
            assertTrue(peer.accept().readLine()!!.startsWith("session user "))
        }
    }

    @Test
    fun noPeerOpensSettingsAfterThreeSeconds() {
        // The port is taken and released at once, so nothing listens there and connect fails.
        saveSettings(ServerSocket(0).use { it.localPort })
        val activity = start().get()
        // Each round moves the looper clock on by 100 ms, so work posted with a delay comes due.
        waitUntil { idle(100); activity.isFinishing }
        assertTrue(activity.opensSettings())
    }

    @Test
    fun brokenConnectionReconnectsOnTheSameSurface() {
        Peer().use { peer ->
            val activity = startConnected(peer).get()
            val first = activity.session.instance
            // A zero linger makes close send a reset instead of an orderly end. The stub's reader
            // then fails with an IOException and reports a connection failure rather than
            // OnDisconnected, unlike the plain close in peerClosingOpensSettings.
            peer.socket.setSoLinger(true, 0)
            peer.socket.close()
            // The new session may connect at once and hide the view again: its text stays.
            waitUntil { activity.reconnecting_text.text == context.getString(R.string.reconnecting) }
            // The reconnect arrives as a second accepted connection on the same server socket.
            assertTrue(peer.accept().readLine()!!.startsWith("session user "))
            waitUntil { !activity.reconnecting && activity.reconnecting_view.visibility == View.GONE }
            assertTrue(activity.pictureDrawn())
            // Each session gets a new instance number from the stub's counter.
            assertNotEquals(first, activity.session.instance)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun peerClosingOpensSettings() {
        Peer().use { peer ->
            val activity = startConnected(peer).get()
            // A plain close ends the stream, so the stub's reader sees end of input and fires
            // OnDisconnected; the settings are expected to open.
            peer.socket.close()
            waitUntil { activity.isFinishing }
            assertTrue(activity.opensSettings())
        }
    }

    @Test
    fun emptyPictureFinishesAfterThreeSeconds() {
        Peer().use { peer ->
            val activity = startConnected(peer).get()
            // Called on the test thread with an empty update area, as if no picture came.
            activity.sessionUIEventListener.OnGraphicsResize(240, 400, 32)
            activity.sessionUIEventListener.OnGraphicsUpdate(0, 0, 0, 0)
            // The screen must still be open at 2900 ms and must finish once 3000 ms have passed.
            idle(2900)
            assertFalse(activity.isFinishing)
            idle(100)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun certificatesWaitForTheUsersAnswer() {
        val activity = start().get()
        // The callback runs on its own thread because the test expects it to block until the
        // dialog is answered. Meanwhile waitUntil pumps the main looper so the dialog can show.
        fun answer(button: Int, verify: UIEventListener.() -> Int): Int {
            val result = FutureTask { activity.sessionUIEventListener.verify() }
            Thread(result).start()
            waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
            // This is the callback's return value: 1 for the positive button and 0 for the
            // negative, as asserted below. The 10 s limit keeps a missing answer from hanging the
            // test.
            return result.get(10, TimeUnit.SECONDS)
        }
        assertEquals(1, answer(AlertDialog.BUTTON_POSITIVE) { OnVerifiyCertificate("host", "CN=host", "CN=ca", "ab:cd", true) })
        assertEquals(0, answer(AlertDialog.BUTTON_NEGATIVE) {
            OnVerifyChangedCertificate("host", "CN=host", "CN=ca", "ef:01", "CN=host", "CN=ca", "ab:cd")
        })
    }

    @Test
    fun leavingDisconnectsAndFreesTheSession() {
        Peer().use { peer ->
            val controller = startConnected(peer)
            val activity = controller.get()
            // The session storage is only reachable through a private getter, so it is fetched by
            // reflection before the activity is destroyed.
            val storage = MainActivity::class.java.getDeclaredMethod("getSessionStorage")
                .apply { isAccessible = true }.invoke(activity) as SessionStorage
            controller.destroy()
            // Null means the peer read the end of the stream, so the app closed the connection.
            assertNull(peer.readLine())
            assertNull(storage.getSession(activity.session.instance))
            idle()
            // A deliberate leave must not open the settings screen.
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
