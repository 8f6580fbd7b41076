/*
 * Collects remote connection settings on an Android screen, validates them and stores them as an
 * AgilityBookmark before opening the main screen. In onCreate, listeners show or hide the custom
 * resolution and gateway fields, then a stored bookmark either fills the form (when started with
 * ADJUST_SETTINGS_MODE) or sends the user straight on to the main screen. When a settings password
 * is stored, the form stays hidden until promptPass accepts it. The connect button runs
 * clearErrors, then validate, hides the keyboard and, after two 500 ms delays, calls save and
 * replaces this screen. All form state lives in the views, and save reads them back into a new
 * bookmark.
 */
package com.velnerex.agilitymobile

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputLayout
import com.velnerex.agilitymobile.AgilityBookmark.Companion.hostnameWithPort

import kotlinx.android.synthetic.main.activity_setup.*

class SetupActivity : AppCompatActivity() {

    // Lazy, so the shared preferences are read on first use in onCreate or save, after the
    // activity has its context.
    private val deviceIdWrapper by lazy { DeviceIdWrapper(PreferenceManager.getDefaultSharedPreferences(this)) }

    // onItemSelected indexes this array by spinner position, so the spinner's entries must follow
    // this array's order.
    private val resolutions by lazy { resources.getStringArray(R.array.resolutions) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // Only the custom entry needs width and height typed in; every preset hides those two
        // fields.
        resolution_sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (resolutions[position] == getString(R.string.custom_resolution)) {
                    width_til.visibility = View.VISIBLE
                    height_til.visibility = View.VISIBLE
                } else {
                    width_til.visibility = View.GONE
                    height_til.visibility = View.GONE
                }
            }

        }
        // Set before the bookmark is loaded, so checking the box during restore also reveals the
        // five gateway fields.
        gateway_cb.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                gateway_server_til.visibility = if (isChecked) View.VISIBLE else View.GONE
                gateway_user_til.visibility = if (isChecked) View.VISIBLE else View.GONE
                gateway_password_til.visibility = if (isChecked) View.VISIBLE else View.GONE
                gateway_confirm_password_til.visibility = if (isChecked) View.VISIBLE else View.GONE
                gateway_domain_til.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        })
        // Device default for a new setup; in adjust mode the stored isTabletMode replaces it
        // further down.
        tablet_cb.isChecked = resources.getBoolean(R.bool.is_tablet)
        device_id_tv.text = "Device Id: ${deviceIdWrapper.deviceId}"

        // With no stored bookmark the form keeps its layout defaults and waits for the user.
        val bookmark = AgilityBookmark.getInstance(this)
        if (bookmark != null) {
            // Only callers that pass this extra as true get the filled-in form; anything else
            // skips the form entirely.
            if (intent.getBooleanExtra(ADJUST_SETTINGS_MODE, false)) {
                server_et.setText(bookmark.hostname)
                user_et.setText(bookmark.username)
                password_et.setText(bookmark.password)
                confirm_password_et.setText(bookmark.password)
                domain_et.setText(bookmark.domain)
                gateway_cb.isChecked = bookmark.enableGatewaySettings
                // Host and port share one field; hostnameWithPort in save splits it back.
                gateway_server_et.setText(bookmark.gatewaySettings.hostnameWithPort)
                gateway_user_et.setText(bookmark.gatewaySettings.username)
                gateway_password_et.setText(bookmark.gatewaySettings.password)
                gateway_confirm_password_et.setText(bookmark.gatewaySettings.password)
                gateway_domain_et.setText(bookmark.gatewaySettings.domain)
                alt_drive_et.setText(bookmark.altDrive)
                // Any osType other than OS_TYPE_32 selects the 64-bit button.
                when (bookmark.osType) {
                    AgilityBookmark.OS_TYPE_32 -> server_os_rg.check(R.id.os_32_rb)
                    else -> server_os_rg.check(R.id.os_64_rb)
                }
                when {
                    // A stored size that matches no preset, e.g. 1024 by 600, selects the custom
                    // entry and puts 1024 and 600 into the width and height fields.
                    bookmark.screenSettings.width == AgilityBookmark.WVGA_WIDTH && bookmark.screenSettings.height == AgilityBookmark.WVGA_HEIGHT -> resolution_sp.setSelection(resolutions.indexOf(getString(R.string.wvga_resolution)))
                    bookmark.screenSettings.width == AgilityBookmark.VGA_WIDTH && bookmark.screenSettings.height == AgilityBookmark.VGA_HEIGHT -> resolution_sp.setSelection(resolutions.indexOf(getString(R.string.vga_resolution)))
                    bookmark.screenSettings.width == AgilityBookmark.HD_WIDTH && bookmark.screenSettings.height == AgilityBookmark.HD_HEIGHT -> resolution_sp.setSelection(resolutions.indexOf(getString(R.string.hd_resolution)))
                    else -> {
                        resolution_sp.setSelection(resolutions.indexOf(getString(R.string.custom_resolution)))
                        width_et.setText(bookmark.screenSettings.width.toString())
                        height_et.setText(bookmark.screenSettings.height.toString())
                    }
                }
                tablet_cb.isChecked = bookmark.isTabletMode
                settings_password_et.setText(bookmark.settingsPass)
                // With a settings password, the form stays hidden until the password is entered
                if (bookmark.settingsPass.isEmpty()) {
                    root.visibility = View.VISIBLE
                } else {
                    root.visibility = View.INVISIBLE
                    // The prompt is posted 500 ms later on a Handler rather than shown directly
                    // inside onCreate, while root stays invisible.
                    Handler().postDelayed(Runnable {
                        promptPass(bookmark.settingsPass)
                    }, 500)
                }
                // Any orientation value other than portrait selects the landscape button.
                if (bookmark.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation_rg.check(R.id.orientation_portrait_rb)
                } else {
                    orientation_rg.check(R.id.orientation_landscape_rb)
                }
            } else {
                // finish removes this screen from the back stack, so pressing back on the main
                // screen does not return here.
                startActivity(Intent(this, MainActivity.resolveActivityClass(bookmark.orientation)))
                finish()
            }
        }
        connect_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearErrors()
                if (validate()) {
                    // Hide the keyboard first, then save and switch screens after short delays
                    server_et.requestFocus()
                    server_et.postDelayed(Runnable {
                        hideKeyboard()
                        server_et.postDelayed(Runnable {
                            // A second tap within the delay queued this too; the first one already left.
                            if (isFinishing) return@Runnable
                            save()
                            startActivity(Intent(this@SetupActivity, MainActivity.resolveActivityClass(getSelectedOrientation())))
                            finish()
                        }, 500)
                    }, 500)
                }
            }

        })
    }

    // Landscape is returned whenever the portrait button is not checked, including when neither
    // button is.
    private fun getSelectedOrientation() =
            if (orientation_portrait_rb.isChecked) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE

    // The dialog cannot be dismissed by back or an outside tap, so the user must either enter the
    // exact, case-sensitive password or cancel; a wrong entry shows a toast and opens a fresh
    // dialog. Cancel leaves for the main screen without revealing the form.
    private fun promptPass(orig: String) {
        val et = EditText(this)
        et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        AlertDialog.Builder(this)
                .setView(et)
                .setTitle("Enter Settings Password")
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    if (et.text.toString() == orig) {
                        root.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this, "Wrong password", Toast.LENGTH_SHORT).show()
                        promptPass(orig)
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    startActivity(Intent(this, MainActivity.resolveActivityClass(getSelectedOrientation())))
                    finish()
                }
                .setCancelable(false)
                .show()
    }

    private fun clearErrors() {
        // These are the eleven layouts validate can mark; the domain fields are optional, so they
        // never get an error.
        arrayOf<TextInputLayout>(
                server_til,
                user_til,
                password_til,
                confirm_password_til,
                alt_drive_til,
                width_til,
                height_til,
                gateway_server_til,
                gateway_user_til,
                gateway_password_til,
                gateway_confirm_password_til).forEach {
            it.error = ""
        }
    }

    private fun validate(): Boolean {
        // Non-short-circuit and lets every check run, so all bad fields get marked at once; e.g. a
        // blank server and mismatched passwords both show errors.
        var valid = true
        valid = valid and validateRequired(server_et, server_til)
        valid = valid and validateRequired(user_et, user_til)
        valid = valid and validateRequired(password_et, password_til)
        valid = valid and validateRequired(alt_drive_et, alt_drive_til)

        if (password_et.text.toString() != confirm_password_et.text.toString()) {
            confirm_password_til.error = "must match with password"
            valid = valid and false
        }

        if (resolution_sp.selectedItem as String == getString(R.string.custom_resolution)) {
            // Here && stops after a failed required check, so a blank width shows only "field is
            // required", while "0" passes that check and then fails as not positive.
            valid = valid and (validateRequired(width_et, width_til) && validatePositiveInt(width_et, width_til))
        }

        if (resolution_sp.selectedItem as String == getString(R.string.custom_resolution)) {
            valid = valid and (validateRequired(height_et, height_til) && validatePositiveInt(height_et, height_til))
        }
        // validateGatewaySettings still runs when valid is already false, so gateway errors appear
        // together with the others.
        return valid and validateGatewaySettings()
    }

    private fun validateRequired(et: EditText, til: TextInputLayout): Boolean {
        // isNullOrBlank also rejects input made only of spaces.
        return if (et.text.isNullOrBlank()) {
            til.error = "field is required"
            false
        } else true
    }

    private fun validatePositiveInt(et: EditText, til: TextInputLayout): Boolean {
        // toIntOrNull gives null for text that is not a number or does not fit in an Int, e.g.
        // "abc" or "3000000000", and "-5" fails the > 0 test; only then does run set the error and
        // return false.
        return et.text.toString().toIntOrNull()?.let { it > 0 } == true || run {
            til.error = "must be a positive integer"
            false
        }
    }

    // Gateway fields are checked only when the gateway box is ticked, and the gateway domain stays
    // optional.
    private fun validateGatewaySettings(): Boolean {
        var valid = true
        if (gateway_cb.isChecked) {
            valid = valid and validateRequired(gateway_server_et, gateway_server_til)
            valid = valid and validateRequired(gateway_user_et, gateway_user_til)
            valid = valid and validateRequired(gateway_password_et, gateway_password_til)
            if (gateway_password_et.text.toString() != gateway_confirm_password_et.text.toString()) {
                gateway_confirm_password_til.error = "must match with gateway password"
                valid = valid and false
            }
        }
        return valid
    }

    private fun save() {
        // A new bookmark is filled from the views, so any field not set below keeps
        // AgilityBookmark's default.
        val bookmark = AgilityBookmark()
        bookmark.deviceIdentifier = deviceIdWrapper.deviceId
        bookmark.hostname = server_et.text.toString()
        bookmark.username = user_et.text.toString()
        bookmark.password = password_et.text.toString()
        bookmark.domain = domain_et.text.toString()
        bookmark.altDrive = alt_drive_et.text.toString()
        bookmark.osType = if (server_os_rg.checkedRadioButtonId == R.id.os_32_rb) AgilityBookmark.OS_TYPE_32 else AgilityBookmark.OS_TYPE_64
        // Presets map to the AgilityBookmark constants; otherwise the text fields are parsed,
        // which validate has already confirmed are positive integers.
        val (width, height) = when (resolution_sp.selectedItem as String) {
            getString(R.string.wvga_resolution) -> AgilityBookmark.WVGA_WIDTH to AgilityBookmark.WVGA_HEIGHT
            getString(R.string.vga_resolution) -> AgilityBookmark.VGA_WIDTH to AgilityBookmark.VGA_HEIGHT
            getString(R.string.hd_resolution) -> AgilityBookmark.HD_WIDTH to AgilityBookmark.HD_HEIGHT
            else -> width_et.text.toString().toInt() to height_et.text.toString().toInt()
        }
        bookmark.screenSettings.setResolution("custom", width, height)
        bookmark.isTabletMode = tablet_cb.isChecked
        bookmark.settingsPass = settings_password_et.text.toString()
        bookmark.orientation = getSelectedOrientation()
        bookmark.enableGatewaySettings = gateway_cb.isChecked
        bookmark.gatewaySettings.also {
            it.hostnameWithPort = gateway_server_et.text.toString()
            it.username = gateway_user_et.text.toString()
            it.password = gateway_password_et.text.toString()
            it.domain = gateway_domain_et.text.toString()
        }
        // The filled bookmark is handed to its own save with this activity as context.
        bookmark.save(this)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = currentFocus
        // With nothing focused, a new unattached View stands in so windowToken is not read from
        // null.
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /**
         * Intent extra key read in onCreate; it must be set to true to edit the stored bookmark
         * instead of being forwarded.
         */
        const val ADJUST_SETTINGS_MODE = "ADJUST_SETTINGS_MODE"
    }
}
