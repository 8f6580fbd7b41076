/*
 * Persists one AgilityBookmark as a single JSON object in settings.json and rebuilds it from that
 * file. save writes every field, including screen and gateway settings, and replaces the whole
 * file each time. load first moves a leftover copy out of the external cache directory when the
 * private file is absent, then parses the private file into a fresh bookmark. The companion's key
 * constants are the only link between the two methods, so both must use the same names for a saved
 * file to load.
 */
package com.velnerex.agilitymobile

import android.content.Context
import com.velnerex.agilitymobile.AgilityBookmark.Companion.hostnameWithPort
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

// Settings persistence is performed using JSON file in application private files directory, which other
// apps can't read: the file holds the passwords
class SettingsManager (
    private val context: Context
) {
    /**
     * Writes every field unconditionally, so gateway settings are kept even when
     * enableGatewaySettings is false and come back after a reload.
     */
    fun save(bookmark: AgilityBookmark) {
        val obj = JSONObject().apply {
            put(HOSTNAME, bookmark.hostname)
            put(USERNAME, bookmark.username)
            put(PASSWORD, bookmark.password)
            put(DOMAIN, bookmark.domain)
            put(ALT_DRIVE, bookmark.altDrive)
            put(OS_TYPE, bookmark.osType)
            put(SCREEN_WIDTH, bookmark.screenSettings.width)
            put(SCREEN_HEIGHT, bookmark.screenSettings.height)
            put(IS_TABLET, bookmark.isTabletMode)
            put(ORIENTATION, bookmark.orientation)
            put(SETTINGS_PASS, bookmark.settingsPass)
            put(USE_GATEWAY, bookmark.enableGatewaySettings)
            // The gateway host goes through the hostnameWithPort extension in both directions, so
            // load restores it through the same property that save read it from.
            put(GATEWAY_HOSTNAME, bookmark.gatewaySettings.hostnameWithPort)
            put(GATEWAY_USERNAME, bookmark.gatewaySettings.username)
            put(GATEWAY_PASSWORD, bookmark.gatewaySettings.password)
            put(GATEWAY_DOMAIN, bookmark.gatewaySettings.domain)
        }

        val file = File(context.filesDir, FILE_NAME)
        // The output stream truncates any existing file, so each call replaces the previous
        // bookmark rather than adding to it.
        file.outputStream().writer().buffered().use {
            it.write(obj.toString())
        }
    }

    fun load(): AgilityBookmark? {

        val file = File(context.filesDir, FILE_NAME)
        // Settings that earlier versions kept in the shared external cache dir move here once
        context.externalCacheDir?.let { File(it, FILE_NAME) }?.takeIf { it.exists() && !file.exists() }?.let {
            it.copyTo(file)
            it.delete()
        }

        // Only FileNotFoundException turns into null; unparsable text or a missing required key
        // raises a JSONException to the caller.
        try {
            val bookmark = AgilityBookmark()
            file.inputStream().reader().buffered().use {
                val obj = JSONObject(it.readText())
                bookmark.hostname = obj.getString(HOSTNAME)
                bookmark.username = obj.getString(USERNAME)
                bookmark.password = obj.getString(PASSWORD)
                bookmark.domain = obj.getString(DOMAIN)
                bookmark.altDrive = obj.getString(ALT_DRIVE)
                bookmark.osType = obj.getInt(OS_TYPE)
                bookmark.screenSettings.width = obj.getInt(SCREEN_WIDTH)
                bookmark.screenSettings.height = obj.getInt(SCREEN_HEIGHT)
                bookmark.isTabletMode = obj.getBoolean(IS_TABLET)
                // Orientation and settingsPass are optional keys, so files written without them
                // still load, falling back to portrait and an empty pass.
                bookmark.orientation = if (obj.has(ORIENTATION) && !obj.isNull(ORIENTATION)) obj.getInt(ORIENTATION) else AgilityBookmark.ORIENTATION_PORTRAIT
                bookmark.settingsPass = if (obj.has(SETTINGS_PASS) && !obj.isNull(SETTINGS_PASS)) obj.getString(SETTINGS_PASS) else ""

                // The gateway block is read only when use_gateway exists and is non-null, and then
                // all four gateway keys are required. Without it the bookmark keeps its default
                // gateway settings.
                if (obj.has(USE_GATEWAY) && !obj.isNull(USE_GATEWAY)) {
                    bookmark.enableGatewaySettings = obj.getBoolean(USE_GATEWAY)
                    bookmark.gatewaySettings.hostnameWithPort = obj.getString(GATEWAY_HOSTNAME)
                    bookmark.gatewaySettings.username = obj.getString(GATEWAY_USERNAME)
                    bookmark.gatewaySettings.password = obj.getString(GATEWAY_PASSWORD)
                    bookmark.gatewaySettings.domain = obj.getString(GATEWAY_DOMAIN)
                }
            }
            return bookmark
        } catch (exc: FileNotFoundException) {
            return null
        }
    }

    /**
     * These strings are the key names stored on disk, so renaming one makes existing files fail to
     * load or lose that value.
     */
    companion object {
        const val HOSTNAME = "hostname"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val DOMAIN = "domain"
        const val ALT_DRIVE = "alt_drive"
        const val OS_TYPE = "os_type"
        const val SCREEN_WIDTH = "screen_width"
        const val SCREEN_HEIGHT = "screen_height"
        const val IS_TABLET = "is_tablet"
        const val ORIENTATION = "orientation"
        const val SETTINGS_PASS = "settings_pass"
        const val USE_GATEWAY = "use_gateway"
        const val GATEWAY_HOSTNAME = "gateway_hostname"
        const val GATEWAY_USERNAME = "gateway_username"
        const val GATEWAY_PASSWORD = "gateway_password"
        const val GATEWAY_DOMAIN = "gateway_domain"

        /**
         * The same name is resolved under both filesDir and externalCacheDir, which is how load
         * finds the old file to move.
         */
        const val FILE_NAME = "settings.json"
    }
}
