/*
 * Drives a connected MainActivity with synthetic touches and keys and checks the lines the Peer
 * receives. Each test covers the path from Android input through SessionView, KeyboardMapper and
 * Mouse to the RDP layer. touch waits before each event so gesture timeouts pass in virtual time,
 * and keeps the down time of the current gesture. swipe makes a four-event horizontal drag at a
 * fixed height.
 */
package com.velnerex.agilitymobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputTest {

    private var downTime = 0L

    private fun touch(view: View, action: Int, x: Float, y: Float, after: Long = 10) {
        idle(after)
        val now = SystemClock.uptimeMillis()
        // Later events must share this down time for the gesture detector to treat them as one
        // gesture.
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0))
    }

    private fun swipe(view: View, fromX: Float, toX: Float) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, 200f)
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200f)
        touch(view, MotionEvent.ACTION_MOVE, toX, 200f)
        touch(view, MotionEvent.ACTION_UP, toX, 200f)
    }

    @Test
    fun touchesBecomeRemoteMouseEvents() {
        Peer().use { peer ->
            val activity = startConnected(peer).get()
            val view = activity.session_view
            // At zoom 2, view coordinates are halved: a touch at 200, 100 reaches the remote side
            // as 100, 50.
            view.setZoom(2f, 2f)
            touch(view, MotionEvent.ACTION_DOWN, 200f, 100f)
            touch(view, MotionEvent.ACTION_UP, 200f, 100f)
            // Waiting 400 lets the double-tap window close, so the tap is confirmed: left down
            // 36864, then left up 4096.
            idle(400)
            peer.expect("cursor 100 50 36864", "cursor 100 50 4096")

            touch(view, MotionEvent.ACTION_DOWN, 200f, 100f)
            touch(view, MotionEvent.ACTION_UP, 200f, 100f)
            // A second down 100 ms later makes a double tap, which becomes a right click: 40960
            // down, then 8192 up.
            touch(view, MotionEvent.ACTION_DOWN, 200f, 100f, after = 100)
            touch(view, MotionEvent.ACTION_UP, 200f, 100f)
            peer.expect("cursor 100 50 40960", "cursor 100 50 8192")

            touch(view, MotionEvent.ACTION_DOWN, 100f, 100f, after = 400)
            // The move comes 600 ms after the down, past the long-press delay, so the button is
            // captured first and the move then travels as a plain pointer move.
            touch(view, MotionEvent.ACTION_MOVE, 140f, 100f, after = 600)
            touch(view, MotionEvent.ACTION_UP, 140f, 100f)
            peer.expect("cursor 50 50 36864", "cursor 70 50 2048", "cursor 70 50 4096")

            // The finger moving up scrolls down: a negative wheel rotation.
            touch(view, MotionEvent.ACTION_DOWN, 100f, 300f)
            // Moving the finger up 50 px means scrolling down: a move to the point, then wheel
            // flags 904. The opposite drag gives 632.
            touch(view, MotionEvent.ACTION_MOVE, 100f, 250f)
            touch(view, MotionEvent.ACTION_UP, 100f, 250f)
            // After a 400 ms wait, this down is not part of a double tap.
            touch(view, MotionEvent.ACTION_DOWN, 100f, 250f, after = 400)
            touch(view, MotionEvent.ACTION_MOVE, 100f, 300f)
            touch(view, MotionEvent.ACTION_UP, 100f, 300f)
            peer.expect("cursor 50 125 2048", "cursor 50 125 904", "cursor 50 150 2048", "cursor 50 150 632")

            swipe(view, 100f, 250f)
            swipe(view, 250f, 100f)
            // A rightward swipe sends the up arrow (38), and a leftward one sends the down arrow
            // (40).
            peer.expect("key 38 down", "key 38 up", "key 40 down", "key 40 up")
            assertFalse(activity.isFinishing)
            // A start at x 5 lies inside the edge strip, so this swipe opens the settings instead.
            swipe(view, 5f, 200f)
            assertTrue(activity.opensSettings())
        }
    }

    private fun MainActivity.press(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun keysBecomeRemoteKeyEvents() {
        Peer().use { peer ->
            val activity = startConnected(peer).get()
            val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            activity.press(KeyEvent.KEYCODE_A)
            activity.press(KeyEvent.KEYCODE_DEL)
            activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
            activity.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), "hé", 0, 0))
            // A maps to Unicode 97 on key-down only, DEL and DPAD_LEFT map to virtual keys 8 and
            // 37 with both down and up, and the string event gives one code point per character.
            peer.expect("unicode 97", "key 8 down", "key 8 up", "key 37 down", "key 37 up", "unicode 104", "unicode 233")

            activity.keyboard_btn.getChildAt(0).performClick()
            idle(500)
            assertTrue(imm.isSoftInputVisible)
            assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            activity.press(KeyEvent.KEYCODE_ENTER)
            peer.expect("key 13 down", "key 13 up")
            assertFalse(imm.isSoftInputVisible)

            activity.keyboard_btn.getChildAt(0).performClick()
            // With the soft keyboard showing, BACK only hides it; the next BACK becomes Escape
            // (27).
            activity.press(KeyEvent.KEYCODE_BACK)
            assertFalse(imm.isSoftInputVisible)
            activity.press(KeyEvent.KEYCODE_BACK)
            peer.expect("key 27 down", "key 27 up")

            activity.press(KeyEvent.KEYCODE_F2)
            assertTrue(activity.opensSettings())
        }
    }

    @Test
    fun keyboardButtonShowsItsArtAndDragsSideways() {
        Peer().use { peer ->
            val activity = startConnected(peer).get()
            val frame = activity.keyboard_btn
            val button = frame.getChildAt(0)
            val shot = Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)
            button.draw(Canvas(shot))
            assertEquals(0xFF000000.toInt(), shot.getPixel(button.width / 2, button.height / 2))
            assertEquals(0xFFE0E0E0.toInt(), shot.getPixel(1, 1))
            button.isPressed = true
            button.draw(Canvas(shot))
            assertEquals(0xFF9E9E9E.toInt(), shot.getPixel(1, 1))
            button.isPressed = false

            val x = button.left + button.width / 2f
            val y = button.top + button.height / 2f
            // A slow drag: each move is shorter than the touch slop, the way from the down point is not.
            touch(frame, MotionEvent.ACTION_DOWN, x, y)
            for (step in 1..10) touch(frame, MotionEvent.ACTION_MOVE, x - step, y)
            touch(frame, MotionEvent.ACTION_MOVE, x - 100, y)
            touch(frame, MotionEvent.ACTION_UP, x - 100, y)
            idle(500)
            // The right margin puts the button's centre under the finger: the frame width minus
            // the finger's x minus half the button width.
            assertEquals(frame.width - (x - 100).toInt() - button.width / 2,
                (button.layoutParams as android.widget.FrameLayout.LayoutParams).rightMargin)
            // A drag does not count as a click, so the soft keyboard stays hidden.
            assertFalse(shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
        }
    }
}
