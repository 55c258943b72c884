/*
 * Lets WebView JavaScript store driver settings in private SharedPreferences and open system
 * settings screens. Each state setter writes only its own keys through persistDriverState, then
 * may start DriverForegroundService. The settings calls post to the UI thread because
 * JavascriptInterface methods run on a WebView background thread.
 */
package com.belvodor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import com.belvodor.app.service.DriverForegroundService

/**
 * JavaScript bridge exposed to the WebView.
 */
class NativeBridge(private val activity: MainActivity) {

  private fun prefs() =
    activity.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE)

  // Only the values that are passed (non-null) are written.
  private fun persistDriverState(
    driverMode: Boolean? = null,
    receiveRides: Boolean? = null,
    vehicleIdRaw: String? = null
  ) {
    val editor = prefs().edit()
    if (driverMode != null) editor.putBoolean(AppConfig.KEY_DRIVER_MODE, driverMode)
    if (receiveRides != null) editor.putBoolean(AppConfig.KEY_RECEIVE_RIDES, receiveRides)
    // A non-numeric vehicle id such as "abc" is stored as 0, while a null id leaves the stored
    // value untouched.
    if (vehicleIdRaw != null) editor.putInt(AppConfig.KEY_ACTIVE_VEHICLE_ID, vehicleIdRaw.toIntOrNull() ?: 0)
    editor.apply()
  }

  @JavascriptInterface
  fun setDriverMode(enabled: Boolean) {
    persistDriverState(driverMode = enabled)
    // Turning driver mode off does not stop the service; it only skips starting it.
    if (enabled) ensureServiceRunning()
  }

  @JavascriptInterface
  fun setReceivingRides(enabled: Boolean) {
    persistDriverState(receiveRides = enabled)
    // Starts the service even when receiving is switched off.
    ensureServiceRunning()
  }

  @JavascriptInterface
  fun setActiveVehicleId(vehicleId: String?) {
    persistDriverState(vehicleIdRaw = vehicleId)
    ensureServiceRunning()
  }

  @JavascriptInterface
  fun syncDriverState(driverMode: Boolean, receiveRides: Boolean, vehicleId: String?) {
    persistDriverState(driverMode, receiveRides, vehicleId)
    // All three values are written either way, but the service starts only if at least one flag is
    // on.
    if (driverMode || receiveRides) ensureServiceRunning()
  }

  @JavascriptInterface
  fun openOverlayPermission() {
    activity.runOnUiThread {
      activity.startActivity(
        Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:${activity.packageName}")
        )
      )
    }
  }

  @JavascriptInterface
  fun openBackgroundLocationSettings() {
    activity.runOnUiThread { activity.openAppSettings() }
  }

  @JavascriptInterface
  fun ping(): String = "ok"

  private fun ensureServiceRunning() {
    DriverForegroundService.start(activity)
  }
}
