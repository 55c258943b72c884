/*
 * Collects in one place the server address, endpoint paths, preference keys, timing values, intent
 * keys and notification channel ids that other classes read by name. BASE_URL is read once, when
 * the object is first used, so setting the system property later changes nothing.
 */
package com.belvodor.app

object AppConfig {
    // The system property belvodor.base_url points the app at another server.
    val BASE_URL: String = System.getProperty("belvodor.base_url") ?: "https://apk.ridehub.example"
    /**
     * Each path begins with a slash so it can be appended straight to BASE_URL, whose default
     * value has no trailing slash.
     */
    const val DRIVER_REQUESTS_PATH = "/driver_requests.php"
    const val DRIVER_LIVE_PATH = "/driver_live.php"
    const val API_TOKEN_PATH = "/api/token.php"
    const val API_INBOX_PATH = "/api/driver_inbox.php"
    const val API_ACK_PATH = "/api/driver_ack.php"
    const val API_LOCATION_PING_PATH = "/api/driver_location_ping.php"

    /**
     * The keys below index the single private preferences file named by PREFS. MainActivity writes
     * last_url, session_cookies and driver_mode after every finished page.
     */
    const val PREFS = "belvodor_prefs"
    const val KEY_LAST_URL = "last_url"
    const val KEY_SESSION_COOKIES = "session_cookies"
    const val KEY_LAST_TRIP_ID = "last_trip_id"
    const val KEY_DRIVER_MODE = "driver_mode"
    const val KEY_RECEIVE_RIDES = "receive_rides"
    const val KEY_API_TOKEN = "api_token"
    const val KEY_ACTIVE_VEHICLE_ID = "active_vehicle_id"

    /**
     * Values ending in _MS are milliseconds; the minimum distance is in metres.
     */
    const val POLL_INTERVAL_MS = 2500L
    const val TOKEN_RETRY_COOLDOWN_MS = 4000L
    const val LOCATION_HEARTBEAT_MS = 15000L
    const val LOCATION_MIN_TIME_MS = 8000L
    const val LOCATION_MIN_DISTANCE_M = 5f
    const val LOCATION_MIN_UPDATE_INTERVAL_MS = 4000L
    const val LOCATION_MAX_UPDATE_DELAY_MS = 15000L

    const val EXTRA_TRIP_ID = "trip_id"
    const val EXTRA_TARGET_URL = "target_url"

    const val ACTION_OPEN_TRIP = "com.belvodor.app.OPEN_TRIP"
    const val ACTION_APP_BACKGROUND = "com.belvodor.app.APP_BACKGROUND"
    const val ACTION_APP_FOREGROUND = "com.belvodor.app.APP_FOREGROUND"

    const val SERVICE_CHANNEL_ID = "belvodor_service"
    const val TRIP_CHANNEL_ID = "belvodor_trips"
}
