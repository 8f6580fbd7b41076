/*
 * Checks the rules of AgilityBookmark, its round trip through SharedPreferences, and the JSON
 * storage of SettingsManager, including moving an old file. filled() sets every field to a value
 * other than its default, and fields() flattens them into one list, so two bookmarks can be
 * compared with a single assertEquals.
 */
package com.velnerex.agilitymobile

import com.velnerex.agilitymobile.AgilityBookmark.Companion.hostnameWithPort
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarkTest {

    /**
     * Uses the gateway host together with its port, so a lost gateway port also shows up as a
     * difference.
     */
    private fun AgilityBookmark.fields() = listOf(hostname, port, username, password, domain,
        screenSettings.width, screenSettings.height, screenSettings.colors, advancedSettings.remoteProgram,
        advancedSettings.workDir, deviceIdentifier, altDrive, osType, isTabletMode, orientation, settingsPass,
        enableGatewaySettings, gatewaySettings.hostnameWithPort, gatewaySettings.username,
        gatewaySettings.password, gatewaySettings.domain)

    private fun filled() = AgilityBookmark().apply {
        // Host and port are given together; the test expects port 3390 to be split out while
        // hostname keeps the full text.
        hostname = "host:3390"
        username = "user"
        password = "pass"
        domain = "dom"
        screenSettings.setResolution("custom", 640, 360)
        screenSettings.colors = 16
        deviceIdentifier = "abc"
        altDrive = "D"
        osType = AgilityBookmark.OS_TYPE_32
        isTabletMode = true
        orientation = AgilityBookmark.ORIENTATION_LANDSCAPE
        settingsPass = "secret"
        enableGatewaySettings = true
        gatewaySettings.hostnameWithPort = "gw:8443"
        gatewaySettings.username = "gu"
        gatewaySettings.password = "gp"
        gatewaySettings.domain = "gd"
    }

    @Test
    fun agilityBookmarkRules() {
        val bookmark = filled()
        assertEquals(3390, bookmark.port)
        assertEquals("host:3390", bookmark.hostname)
        assertEquals("gw" to 8443, bookmark.gatewaySettings.hostname to bookmark.gatewaySettings.port)
        // The remote program and working directory are derived from the drive, OS type, device id
        // and tablet mode, not set directly.
        assertEquals("D:\\Program Files\\VelneRex\\Bin\\PocketESServer.exe -Mabc -LT", bookmark.advancedSettings.remoteProgram)
        assertEquals("D:\\Program Files\\VelneRex\\Bin", bookmark.advancedSettings.workDir)

        bookmark.hostname = "host"
        bookmark.gatewaySettings.hostnameWithPort = "gw"
        assertEquals(listOf("host", 3389, "gw", 443), listOf(bookmark.hostname, bookmark.port,
            bookmark.gatewaySettings.hostnameWithPort, bookmark.gatewaySettings.port))
        // The split happens at the last colon and needs a number after it: "a:b:80" gives port 80,
        // while "host:" keeps the whole text and the default port.
        assertEquals("a:b" to 80, AgilityBookmark.splitDomainAndPort("a:b:80", 3389))
        assertEquals("host:" to 3389, AgilityBookmark.splitDomainAndPort("host:", 3389))

        bookmark.isTabletMode = false
        bookmark.osType = AgilityBookmark.OS_TYPE_64
        assertEquals("D:\\Program Files (x86)\\VelneRex\\Bin\\PocketESServer.exe -Mabc -LD -OANDROID",
            bookmark.advancedSettings.remoteProgram)

        // Landscape already holds 640x360: setting it again keeps it; portrait swaps once.
        bookmark.orientation = AgilityBookmark.ORIENTATION_LANDSCAPE
        assertEquals(640 to 360, bookmark.screenSettings.width to bookmark.screenSettings.height)
        // Setting portrait twice swaps width and height only once, so the setter acts on a change,
        // not on every call.
        bookmark.orientation = AgilityBookmark.ORIENTATION_PORTRAIT
        bookmark.orientation = AgilityBookmark.ORIENTATION_PORTRAIT
        assertEquals(360 to 640, bookmark.screenSettings.width to bookmark.screenSettings.height)
    }

    @Test
    fun sharedPreferencesRoundTrip() {
        val preferences = context.getSharedPreferences("bookmark", 0)
        // Portrait makes the written size differ from the default, so a lost orientation or size
        // would fail the comparison.
        val written = filled().apply { orientation = AgilityBookmark.ORIENTATION_PORTRAIT }
        written.writeToSharedPreferences(preferences)
        val read = AgilityBookmark().apply { readFromSharedPreferences(preferences) }
        assertEquals(written.fields(), read.fields())
    }

    @Test
    fun settingsManagerRoundTripAndDefaults() {
        val manager = SettingsManager(context)
        // With no saved file, load returns null rather than a default bookmark.
        assertNull(manager.load())
        // An earlier version's file in the shared external cache dir moves to private storage.
        val external = File(context.externalCacheDir, SettingsManager.FILE_NAME)
        external.writeText("""{"hostname":"h","username":"u",
            "password":"p","domain":"","alt_drive":"C","os_type":2,"screen_width":240,"screen_height":400,
            "is_tablet":false}""")
        val old = manager.load()!!
        // Values the old file lacks get defaults: orientation 1, an empty settings password, and
        // the gateway off with an empty host.
        assertEquals(listOf("h", 1, "", false, ""), listOf(old.hostname, old.orientation, old.settingsPass,
            old.enableGatewaySettings, old.gatewaySettings.hostname))
        assertFalse(external.exists())

        val saved = filled()
        manager.save(saved)
        // The JSON file keeps neither colour depth nor device id: MainActivity sets the id after loading.
        val loaded = manager.load()!!.apply { deviceIdentifier = "abc" }
        // minus drops the colour depth, 16 on the saved side and the default 32 on the loaded
        // side, since the file does not keep it.
        assertEquals(saved.fields().minus(16), loaded.fields().minus(32))
    }
}
