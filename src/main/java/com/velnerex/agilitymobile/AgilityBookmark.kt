/*
 * Extends ManualBookmark with VelneRex fields and keeps the advanced settings' remote program and
 * working directory in step with them. Each setter of isTabletMode, deviceIdentifier, altDrive and
 * osType rebuilds both strings, while orientation instead swaps the screen resolution. Hostnames
 * carry a non-default port inline as "host:port" and are split back on set. Extra preference keys
 * are layered over the parent's, and loading or saving the whole bookmark goes through
 * SettingsManager.
 */
package com.velnerex.agilitymobile

import android.content.Context
import android.content.SharedPreferences
import com.velnerex.freerdpshrinked.bookmark.ManualBookmark

class AgilityBookmark : ManualBookmark() {
    var isTabletMode: Boolean = false
        set(value) {
            field = value
            updateProgramSettings()
        }
    var deviceIdentifier: String = ""
        set(value) {
            field = value
            updateProgramSettings()
        }
    var altDrive: String = ""
        set(value) {
            field = value
            updateProgramSettings()
        }
    var osType: Int = OS_TYPE_64
        set(value) {
            field = value
            updateProgramSettings()
        }
    /**
     * Swaps only when the current shape disagrees with the new orientation: 640 wide by 360 high
     * set to portrait becomes 360 by 640 under a "custom" resolution, and a matching size is left
     * alone. This setter does not rebuild the remote program.
     */
    var orientation: Int = ORIENTATION_PORTRAIT
        set(value) {
            field = value
            // Swap Height and Width
            if(value == ORIENTATION_PORTRAIT){
                if(this.screenSettings.width > this.screenSettings.height) {
                    this.screenSettings.setResolution("custom", this.screenSettings.height, this.screenSettings.width)
                }
            } else {
                if(this.screenSettings.height > this.screenSettings.width){
                    this.screenSettings.setResolution("custom", this.screenSettings.height, this.screenSettings.width)
                }
            }
        }

    var settingsPass: String = ""

    /**
     * Runs from each program-related setter, so the strings use the values set at that moment. An
     * osType of OS_TYPE_32 picks the plain Program Files folder, and any other value picks the x86
     * one.
     */
    private fun updateProgramSettings(){
        val programFilesFolder = if(osType == OS_TYPE_32) "Program Files" else "Program Files (x86)"
        val tabletExecString = if(isTabletMode) "-LT" else "-LD -OANDROID"
        // E.g. drive "C", 64-bit, id "abc", not tablet gives C:\Program Files
        // (x86)\VelneRex\Bin\PocketESServer.exe -Mabc -LD -OANDROID.
        advancedSettings.remoteProgram = "${altDrive}:\\$programFilesFolder\\VelneRex\\Bin\\PocketESServer.exe -M$deviceIdentifier $tabletExecString"
        advancedSettings.workDir = "${altDrive}:\\$programFilesFolder\\VelneRex\\Bin"
    }

    /**
     * The port is appended only when it differs from 3389, so setHostname can split it back out;
     * port 3390 gives "host:3390".
     */
    override fun getHostname(): String {
        return if(port != DEFAULT_PORT) "${super.getHostname()}:${port}" else super.getHostname()
    }
    override fun setHostname(hostnameWithPort: String?) {
        val (domain, port) = splitDomainAndPort(hostnameWithPort, DEFAULT_PORT)
        super.setHostname(domain)
        super.setPort(port)
    }

    override fun writeToSharedPreferences(sharedPrefs: SharedPreferences) {
        super.writeToSharedPreferences(sharedPrefs)

        val editor = sharedPrefs.edit()
        editor.putString(PREFS_DEVICE_ID, deviceIdentifier)
        editor.putString(PREFS_ALT_DRIVE, altDrive)
        editor.putInt(PREFS_OS_TYPE, osType)
        // Stored as 1 or 0, and reading treats any positive value as true.
        editor.putInt(PREFS_TABLET_MODE, if (isTabletMode) 1 else 0)
        editor.putString(PREFS_SETTINGS_PASS, settingsPass)
        editor.apply()
    }

    /**
     * Each assignment goes through its setter, so updateProgramSettings reruns and replaces the
     * remote program read by the parent with one built from the stored fields.
     */
    override fun readFromSharedPreferences(sharedPrefs: SharedPreferences) {
        super.readFromSharedPreferences(sharedPrefs)

        deviceIdentifier = sharedPrefs.getString(PREFS_DEVICE_ID, "") ?: ""
        altDrive = sharedPrefs.getString(PREFS_ALT_DRIVE, "") ?: ""
        osType = sharedPrefs.getInt(PREFS_OS_TYPE, OS_TYPE_64)
        isTabletMode = (sharedPrefs.getInt(PREFS_TABLET_MODE, 0) > 0)
        settingsPass = sharedPrefs.getString(PREFS_SETTINGS_PASS, "") ?: ""
    }

    /**
     * Goes through getHostname, so the label shows the port whenever it is not the default.
     */
    override fun getLabel() = hostname

    fun save(context: Context) {
        val settingsManager = SettingsManager(context)
        settingsManager.save(this)
    }

    companion object {
        private const val PREFS_DEVICE_ID = "bookmark.deviceIdentifier"
        private const val PREFS_ALT_DRIVE = "bookmark.altDrive"
        private const val PREFS_OS_TYPE = "bookmark.osType"
        private const val PREFS_TABLET_MODE = "bookmark.tabletMode"
        private const val PREFS_SETTINGS_PASS = "bookmark.settings_pass"

        private const val DEFAULT_PORT = 3389
        private const val DEFAULT_GATEWAY_PORT = 443

        private val HOST_PORT_REGEX = Regex("(.*):(\\d+)")



        /**
         * Returns whatever SettingsManager loads, which may be null.
         */
        fun getInstance(context: Context): AgilityBookmark? {
            val  settings = SettingsManager(context)
            return settings.load()
        }

        /**
         * The greedy match splits at the last colon followed by digits, so "a:b:80" gives ("a:b",
         * 80). Input with no port gives (hostname, defaultPort), and null stays null. Digits too
         * large for an Int fall back to defaultPort.
         */
        fun splitDomainAndPort(hostname: String?, defaultPort: Int): Pair<String?, Int> {
            return (HOST_PORT_REGEX.matchEntire(hostname ?: "")?.destructured)?.let { (host, port) ->
                Pair(host, port.toIntOrNull() ?: defaultPort)
            } ?: Pair(hostname, defaultPort)
        }

        /**
         * Uses the same host:port scheme as the bookmark's own hostname, but 443 is the default
         * port that is left off the string.
         */
        var ManualBookmark.GatewaySettings.hostnameWithPort: String?
            set(hostnameWithPort) {
                val (domain, port) = splitDomainAndPort(hostnameWithPort, DEFAULT_GATEWAY_PORT)
                setHostname(domain)
                setPort(port)
            }

            get() {
                return if(port != DEFAULT_GATEWAY_PORT) "${hostname}:${port}" else hostname
            }

        const val OS_TYPE_32 = 1;
        const val OS_TYPE_64 = 2;

        const val HD_WIDTH = 360
        const val HD_HEIGHT = 640

        const val WVGA_WIDTH = 240
        const val WVGA_HEIGHT = 400

        const val VGA_WIDTH = 320
        const val VGA_HEIGHT = 420

        const val ORIENTATION_PORTRAIT = 1
        const val ORIENTATION_LANDSCAPE = 2
    }
}
