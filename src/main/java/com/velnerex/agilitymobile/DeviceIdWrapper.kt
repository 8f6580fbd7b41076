/*
 * Provides an identifier per installation: the first read generates a random UUID and stores it,
 * and later reads return the stored value.
 */
package com.velnerex.agilitymobile

import android.content.SharedPreferences
import java.util.UUID

class DeviceIdWrapper(private val sharedPreferences: SharedPreferences) {
    companion object {
        const val DEVICE_ID = "deviceId"
    }

    val deviceId: String
        get() {
            if (sharedPreferences.contains(DEVICE_ID)) {
                return sharedPreferences.getString(DEVICE_ID, "") ?: ""
            } else {
                val deviceId = UUID.randomUUID().toString()

                // commit writes synchronously, so a read straight afterwards gets this same id.
                sharedPreferences.edit().putString(DEVICE_ID, deviceId).commit()

                return deviceId
            }
        }

}
