/*
 * Exercises SetupActivity, the settings form, under Robolectric: showing the form, validating
 * fields, saving through SettingsManager and handing over to the portrait or landscape main
 * screen. Each test may first save settings with saveSettings, then starts the activity with or
 * without the adjust-mode extra. It checks field errors and visibilities, the saved file, the next
 * started activity, and the password dialog with its toast. idle gives work the views posted time
 * to run.
 */
package com.velnerex.agilitymobile

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.android.synthetic.main.activity_setup.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    /**
     * adjust is passed as SetupActivity.ADJUST_SETTINGS_MODE on the starting intent. The tests
     * expect adjust mode to show the form even with saved settings, while a plain start with saved
     * settings goes straight to the main screen.
     */
    private fun start(adjust: Boolean = false) = Robolectric.buildActivity(SetupActivity::class.java,
        Intent(context, SetupActivity::class.java).putExtra(SetupActivity.ADJUST_SETTINGS_MODE, adjust)).setup().get()

    @Test
    fun firstStartShowsTheForm() {
        val activity = start()
        val text = activity.device_id_tv.text.toString()
        // The pattern is 36 hex digits and dashes, the length of a textual UUID; on failure the
        // assertion reports the shown text.
        assert(Regex("Device Id: [0-9a-f-]{36}").matches(text)) { text }
        // A second activity must show the same id, so the id is stored rather than made afresh.
        assertEquals(text, start().device_id_tv.text.toString())
        assertFalse(activity.tablet_cb.isChecked)

        assertEquals(View.GONE, activity.gateway_server_til.visibility)
        activity.gateway_cb.isChecked = true
        assertEquals(View.VISIBLE, activity.gateway_password_til.visibility)

        assertEquals(View.GONE, activity.width_til.visibility)
        // Position 3 of the resolution spinner is the entry that reveals the width and height
        // fields; idle lets the selection callback run.
        activity.resolution_sp.setSelection(3)
        idle()
        assertEquals(View.VISIBLE, activity.width_til.visibility)
        assertEquals(View.VISIBLE, activity.height_til.visibility)
        // Merely showing the form saves nothing.
        assertFalse(File(context.filesDir, SettingsManager.FILE_NAME).exists())
    }

    @Test
    fun connectMarksEveryFailingFieldAndSavesNothing() {
        val activity = start()
        activity.connect_btn.performClick()
        // On an empty form every required field is marked at once, not only the first.
        for (til in listOf(activity.server_til, activity.user_til, activity.password_til, activity.alt_drive_til)) {
            assertEquals("field is required", til.error)
        }
        // Next comes a form that fails in other ways: server and user are filled, the passwords
        // differ, width is zero, height is not a number, and the gateway is on with its fields
        // empty.
        activity.server_et.setText("host")
        activity.user_et.setText("user")
        activity.password_et.setText("a")
        activity.confirm_password_et.setText("b")
        activity.alt_drive_et.setText("C")
        activity.resolution_sp.setSelection(3)
        activity.width_et.setText("0")
        activity.height_et.setText("abc")
        activity.gateway_cb.isChecked = true
        activity.connect_btn.performClick()
        // Two seconds for anything the click posted; afterwards the form must still be open and
        // nothing saved.
        idle(2000)
        // A field that is now filled loses its earlier error.
        assertNull(activity.server_til.error)
        assertEquals("must match with password", activity.confirm_password_til.error)
        assertEquals("must be a positive integer", activity.width_til.error)
        assertEquals("must be a positive integer", activity.height_til.error)
        assertEquals("field is required", activity.gateway_server_til.error)
        assertEquals("field is required", activity.gateway_user_til.error)
        assertEquals("field is required", activity.gateway_password_til.error)
        assertFalse(activity.isFinishing)
        assertNull(SettingsManager(context).load())
    }

    @Test
    fun validFormSavesSettingsAndOpensTheChosenMainScreen() {
        val activity = start()
        // A port typed in the server field is kept as part of the saved hostname.
        activity.server_et.setText("host:3390")
        activity.user_et.setText("user")
        activity.password_et.setText("pass")
        activity.confirm_password_et.setText("pass")
        activity.alt_drive_et.setText("D")
        // Position 2 is expected to save 640x360, as asserted at the end.
        activity.resolution_sp.setSelection(2)
        // The orientation decides which main screen class is started.
        activity.orientation_landscape_rb.isChecked = true
        activity.connect_btn.performClick()
        idle(1000)
        // Private storage: the file holds the passwords.
        assertTrue(File(context.filesDir, SettingsManager.FILE_NAME).exists())
        assertFalse(File(context.externalCacheDir, SettingsManager.FILE_NAME).exists())
        assertEquals(MainActivityLandscape::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        val saved = SettingsManager(context).load()!!
        assertEquals("host:3390", saved.hostname)
        assertEquals(640 to 360, saved.screenSettings.width to saved.screenSettings.height)
    }

    @Test
    fun savedSettingsOpenTheMainScreenAtOnce() {
        // With saved settings the form is skipped: the activity starts the landscape main screen
        // and finishes during setup.
        saveSettings(3389) { orientation = AgilityBookmark.ORIENTATION_LANDSCAPE }
        val activity = start()
        assertEquals(MainActivityLandscape::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adjustModeFillsTheFormFromSavedSettings() {
        saveSettings(3390) {
            // A custom 300x500 size and a gateway, to see both filled back into the form.
            screenSettings.setResolution("custom", 300, 500)
            enableGatewaySettings = true
            gatewaySettings.setHostname("gw")
            gatewaySettings.setPort(8443)
        }
        val activity = start(adjust = true)
        assertEquals(View.VISIBLE, activity.root.visibility)
        // The server field shows host and port together, and the gateway field joins its host and
        // port the same way.
        assertEquals("127.0.0.1:3390", activity.server_et.text.toString())
        assertEquals("gw:8443", activity.gateway_server_et.text.toString())
        assertEquals(View.VISIBLE, activity.gateway_server_til.visibility)
        assertEquals(context.getString(R.string.custom_resolution), activity.resolution_sp.selectedItem)
        assertEquals("300", activity.width_et.text.toString())
        assertEquals("500", activity.height_et.text.toString())

        // A custom 320x420 size is expected to show as the VGA entry rather than as custom.
        saveSettings(3389) { screenSettings.setResolution("custom", 320, 420) }
        assertEquals(context.getString(R.string.vga_resolution), start(adjust = true).resolution_sp.selectedItem)
    }

    @Test
    fun settingsPasswordGuardsTheForm() {
        // A settings password keeps the form invisible until the password is entered.
        saveSettings(3389) { settingsPass = "secret" }
        val activity = start(adjust = true)
        assertEquals(View.INVISIBLE, activity.root.visibility)

        fun answer(password: String, button: Int): AlertDialog {
            // Half a second of looper time for the password dialog to show before it is read.
            idle(500)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's text field is found by walking its view tree.
            findEditText(dialog.window!!.decorView)!!.setText(password)
            dialog.getButton(button).performClick()
            idle()
            return dialog
        }
        val wrong = answer("guess", AlertDialog.BUTTON_POSITIVE)
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, activity.root.visibility)
        // A wrong password brings a fresh dialog, so the one answered correctly is a different
        // object.
        assertNotSame(wrong, answer("secret", AlertDialog.BUTTON_POSITIVE))
        assertEquals(View.VISIBLE, activity.root.visibility)

        // This is a new adjust-mode start where the dialog is cancelled. Here saveSettings set no
        // orientation, and the portrait main screen is expected to open instead of the form.
        start(adjust = true).also { answer("", AlertDialog.BUTTON_NEGATIVE) }.let {
            assertEquals(MainActivityPortrait::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
        }
    }

    /**
     * Searches depth-first in child order. It returns the view itself if it is an EditText,
     * otherwise the first EditText among its descendants, or null when there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEditText(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun deviceIdIsCreatedOnceAndKept() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Reading deviceId creates the id on first use and stores it in the default preferences
        // under DEVICE_ID; a second wrapper over the same preferences returns it unchanged.
        val id = DeviceIdWrapper(preferences).deviceId
        assertEquals(id, preferences.getString(DeviceIdWrapper.DEVICE_ID, null))
        assertEquals(id, DeviceIdWrapper(preferences).deviceId)
    }
}
