/*
 * Keeps a foreground service running while driver mode or ride reception is switched on in the
 * shared preferences, and does the driver's background work against the site API. A tick on the
 * main looper reschedules itself every POLL_INTERVAL_MS. On each run it rechecks those two flags
 * and stops the service once both are off; it also registers for location once permission allows.
 * While rides are being received, the tick hands an inbox poll to a single background thread,
 * which raises trip notifications and acknowledges each item. Location fixes, and a heartbeat that
 * resends the last fix when no new one arrives, are posted as forms on that same thread, each with
 * a bearer token obtained from the stored session cookies and dropped on a 401. Broadcasts saying
 * the app went to the background or the foreground show or remove a floating overlay bubble.
 */
package com.belvodor.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.belvodor.app.AppConfig
import com.belvodor.app.MainActivity
import com.belvodor.app.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class DriverForegroundService : Service(), LocationListener {

    /**
     * Runs tick, heartbeat and the location callbacks, so lastLocation, locating and bubble are
     * only touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs every HTTP call in order, so inbox polls and pings never overlap, and
     * token() with tokenRetryAt is only used from this thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * SystemClock.elapsedRealtime instant before which token() makes no new token request; 0 means
     * no cooldown is pending.
     */
    private var tokenRetryAt = 0L
    /**
     * Set once location registration has been attempted, so later ticks skip it; it stays false
     * while coarse location is denied, so the first tick after the grant registers.
     */
    private var locating = false
    /**
     * Most recent fix, resent by heartbeat; null until the first fix arrives.
     */
    private var lastLocation: Location? = null
    /**
     * Overlay view attached to the window manager, or null; showBubble checks it so a repeated
     * background broadcast does not add a second bubble.
     */
    private var bubble: View? = null

    private val appStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter admits only the background and foreground actions, so any action other
            // than background means the app came to the front.
            if (intent.action == AppConfig.ACTION_APP_BACKGROUND) showBubble() else removeBubble()
        }
    }

    /**
     * Reads the flags anew on each run, so clearing them from the app stops the service within one
     * interval.
     */
    private val tick = object : Runnable {
        override fun run() {
            val receiveRides = prefs().getBoolean(AppConfig.KEY_RECEIVE_RIDES, false)
            // Driver mode alone keeps the service and location pings alive without inbox polling;
            // only both flags off stop it.
            if (!receiveRides && !prefs().getBoolean(AppConfig.KEY_DRIVER_MODE, false)) {
                stopSelf()
                return
            }
            startLocationUpdates()
            // The poll runs on io and any exception is swallowed there, so a network or JSON
            // failure simply waits for the next tick.
            if (receiveRides) io.execute { runCatching { pollInbox() } }
            // The next run is timed from this run's start, not from the poll's end, so slow polls
            // queue up behind each other on io.
            handler.postDelayed(this, AppConfig.POLL_INTERVAL_MS)
        }
    }

    /**
     * Started only by onLocationChanged, which pushes it back on every fix; it fires after
     * LOCATION_HEARTBEAT_MS without a new fix and then repeats at that interval.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            lastLocation?.let { ping(it) }
            handler.postDelayed(this, AppConfig.LOCATION_HEARTBEAT_MS)
        }
    }

    /**
     * Started service only; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates both channels before any notify call. The receiver is not exported, so only
     * broadcasts from this app reach it.
     */
    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(listOf(
            NotificationChannel(AppConfig.SERVICE_CHANNEL_ID, "Modo chofer", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(AppConfig.TRIP_CHANNEL_ID, "Solicitudes de viaje", NotificationManager.IMPORTANCE_HIGH)
        ))
        val filter = IntentFilter(AppConfig.ACTION_APP_BACKGROUND).apply { addAction(AppConfig.ACTION_APP_FOREGROUND) }
        registerReceiver(appStateReceiver, filter, RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notification.Builder(this, AppConfig.SERVICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("BelvoDor")
            .setContentText("Modo chofer activo")
            .setOngoing(true)
            .setContentIntent(openApp(0, Intent().putExtra(AppConfig.EXTRA_TARGET_URL, AppConfig.DRIVER_LIVE_PATH)))
            .build()
        // Must follow promptly after startForegroundService in start. Id 1 cannot clash with trip
        // notifications, which are posted under the TRIP_CHANNEL_ID tag.
        startForeground(1, notification)
        // Each start command would otherwise add another self-rescheduling tick chain and multiply
        // the polls; removing the pending run keeps a single chain.
        handler.removeCallbacks(tick)
        // Runs the first check at once rather than after one interval.
        tick.run()
        // Asks the system to recreate the service after it is killed; the intent, which may then
        // be null, is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        // Handler callbacks and location updates are stopped before io is shut down, so nothing
        // submits work to a stopped executor; tasks already queued still finish.
        handler.removeCallbacksAndMessages(null)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        unregisterReceiver(appStateReceiver)
        removeBubble()
        io.shutdown()
        super.onDestroy()
    }

    private fun prefs() = getSharedPreferences(AppConfig.PREFS, MODE_PRIVATE)

    /**
     * The request code keeps PendingIntents apart. With FLAG_UPDATE_CURRENT, two trip intents that
     * differ only in extras would share one PendingIntent, and the later extras would replace the
     * earlier ones. So trips 41 and 42 use codes 41 and 42, while the service notification uses 0.
     */
    private fun openApp(requestCode: Int, intent: Intent): PendingIntent = PendingIntent.getActivity(
        this, requestCode, intent.setClass(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Returns quietly when there is no token, when the answer is not 200 or when there is no items
     * array. An exception on one item ends the loop and leaves the remaining items for the next
     * poll.
     */
    private fun pollInbox() {
        val items = JSONObject(api("GET", AppConfig.API_INBOX_PATH) ?: return).optJSONArray("items") ?: return
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val tripId = item.optLong("trip_id")
            // Deduplicates only against the last notified trip: trips 42, 42 give one
            // notification, but 42, 43, 42 across polls notify 42 twice. An item without trip_id
            // reads as 0, which equals the default, so it is not notified until some trip id has
            // been stored.
            if (tripId != prefs().getLong(AppConfig.KEY_LAST_TRIP_ID, 0L)) {
                notifyTrip(item, tripId)
                prefs().edit().putLong(AppConfig.KEY_LAST_TRIP_ID, tripId).apply()
            }
            // Every item is acknowledged whether notified or not, so the server drops duplicates;
            // a failed acknowledgement leaves the item to come back on the next poll.
            api("POST", AppConfig.API_ACK_PATH, "id=${item.optLong("id")}")
        }
    }

    private fun notifyTrip(item: JSONObject, tripId: Long) {
        // optString gives an empty string for a missing url, so the fallback covers both missing
        // and blank values.
        val intent = Intent(AppConfig.ACTION_OPEN_TRIP).putExtra(AppConfig.EXTRA_TRIP_ID, tripId)
            .putExtra(AppConfig.EXTRA_TARGET_URL, item.optString("url").ifBlank { AppConfig.DRIVER_REQUESTS_PATH })
        // tripId.toInt() keeps the low 32 bits and serves as both request code and notification
        // id, so a later request for the same trip replaces its notification.
        val notification = Notification.Builder(this, AppConfig.TRIP_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(item.optString("title").ifBlank { "Nueva solicitud de viaje" })
            .setContentText(item.optString("body"))
            .setAutoCancel(true)
            .setContentIntent(openApp(tripId.toInt(), intent))
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(AppConfig.TRIP_CHANNEL_ID, tripId.toInt(), notification)
    }

    /**
     * Returns the body only for a 200 answer, and null for any other code or when no token is
     * available; exceptions from http reach the caller, which wraps them in runCatching.
     */
    private fun api(method: String, path: String, body: String? = null): String? {
        val token = token() ?: return null
        val (code, text) = http(method, path, body, "Authorization", "Bearer $token")
        // Dropping a refused token makes the next call fetch a fresh one from the session cookies.
        if (code == 401) prefs().edit().remove(AppConfig.KEY_API_TOKEN).apply()
        return if (code == 200) text else null
    }

    private fun token(): String? {
        // A cached token is reused until a 401 removes it.
        prefs().getString(AppConfig.KEY_API_TOKEN, null)?.let { return it }
        val cookies = prefs().getString(AppConfig.KEY_SESSION_COOKIES, null)
        // No request is made without session cookies or during the cooldown.
        if (cookies.isNullOrBlank() || SystemClock.elapsedRealtime() < tokenRetryAt) return null
        val token = runCatching {
            // The empty but non-null body makes this a form POST with no fields; the cookies are
            // the only credential.
            val (code, text) = http("POST", AppConfig.API_TOKEN_PATH, "", "Cookie", cookies)
            if (code == 200) JSONObject(text).optString("token") else null
        }.getOrNull()
        // A refusal, an exception or a blank token starts the cooldown: a failure at elapsed time
        // T blocks further requests until T plus TOKEN_RETRY_COOLDOWN_MS.
        if (token.isNullOrBlank()) {
            tokenRetryAt = SystemClock.elapsedRealtime() + AppConfig.TOKEN_RETRY_COOLDOWN_MS
            return null
        }
        prefs().edit().putString(AppConfig.KEY_API_TOKEN, token).apply()
        return token
    }

    /**
     * Opens a fresh connection per call, with 10-second connect and read timeouts, and returns the
     * status code with the body text.
     */
    private fun http(method: String, path: String, body: String?, header: String, value: String): Pair<Int, String> {
        val connection = URL(AppConfig.BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty(header, value)
        // Only a non-null body switches the request to output and sends it form-encoded in UTF-8.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // For 400 and above getInputStream throws, so the error stream is read instead; a missing
        // stream gives an empty string.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }

    private fun startLocationUpdates() {
        val granted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (locating || !granted) return
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Each provider is requested separately inside runCatching, so a provider that is absent
        // or refused does not stop the other one.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    provider, AppConfig.LOCATION_MIN_TIME_MS, AppConfig.LOCATION_MIN_DISTANCE_M, this, Looper.getMainLooper()
                )
            }
        }
        // Set after both attempts, whatever their outcome.
        locating = true
    }

    override fun onLocationChanged(location: Location) {
        // Each fix is sent at once and the heartbeat is pushed back a full interval, so resends
        // happen only while no new fix comes in.
        lastLocation = location
        ping(location)
        handler.removeCallbacks(heartbeat)
        handler.postDelayed(heartbeat, AppConfig.LOCATION_HEARTBEAT_MS)
    }

    private fun ping(location: Location) {
        // The form is built on the main thread from the current preferences, for example
        // lat=-34.6&lng=-58.38&accuracy=12.0&vehicle_id=9&receive_rides=0. A missing vehicle id is
        // sent as 0, and the post waits on io behind any running poll.
        val receiveRides = if (prefs().getBoolean(AppConfig.KEY_RECEIVE_RIDES, false)) 1 else 0
        val body = "lat=${location.latitude}&lng=${location.longitude}&accuracy=${location.accuracy}" +
            "&vehicle_id=${prefs().getInt(AppConfig.KEY_ACTIVE_VEHICLE_ID, 0)}&receive_rides=$receiveRides"
        io.execute { runCatching { api("POST", AppConfig.API_LOCATION_PING_PATH, body) } }
    }

    private fun showBubble() {
        // Shows nothing if a bubble is already up, driver mode is off or overlay permission is
        // missing; nothing retries, so the next background broadcast is the next chance.
        if (bubble != null || !prefs().getBoolean(AppConfig.KEY_DRIVER_MODE, false) || !Settings.canDrawOverlays(this)) return
        // 56 dp in pixels: at density 2.0 this is 112 px, and the y offset puts the bubble 336 px
        // below the top right corner.
        val size = (56 * resources.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE leaves key input with the windows beneath the bubble.
        val params = WindowManager.LayoutParams(
            size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END; y = size * 3 }
        val view = ImageView(this)
        view.setImageResource(R.drawable.bubble)
        view.setOnClickListener {
            // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of
            // stacking a new one.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        bubble = view
    }

    private fun removeBubble() {
        // Does nothing when no bubble is shown; onDestroy calls it so the overlay does not outlive
        // the service.
        bubble?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        bubble = null
    }

    companion object {
        /**
         * Uses startForegroundService, which obliges onStartCommand to call startForeground.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, DriverForegroundService::class.java))
        }
    }
}
