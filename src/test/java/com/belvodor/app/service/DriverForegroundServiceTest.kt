/*
 * Robolectric tests of DriverForegroundService against a SiteApiStub listening on the BASE_URL
 * port. The service makes real HTTP calls on its own thread, so each test advances the paused main
 * looper to fire ticks and then waits with await or until, which sleep in real time, for the
 * effect at the stub. The stub's inbox, tokenRequests and positions show what the service sent;
 * the shadow notification, location and window managers show what it did on the device.
 */
package com.belvodor.app.service

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.*
import android.os.Looper
import android.widget.ImageView
import androidx.startup.InitializationProvider
import com.belvodor.app.*
import com.belvodor.stub.SiteApiStub
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriverForegroundServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(AppConfig.PREFS, 0)
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val poll = Duration.ofMillis(AppConfig.POLL_INTERVAL_MS)
    /**
     * Bound to the app's configured port so that the service's requests reach it; closed after
     * each test so the next test can bind again.
     */
    private val stub = SiteApiStub(URL(AppConfig.BASE_URL).port)

    @After
    fun closeStub() = stub.close()

    /**
     * Going through start queues the startForegroundService intent; the service built from it then
     * runs onCreate and onStartCommand, which fires the first tick at once.
     */
    private fun startService() = DriverForegroundService.start(app).let {
        Robolectric.buildService(DriverForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Stores a session cookie for driver 7, which token() can exchange.
     */
    private fun signIn(receiveRides: Boolean, driverMode: Boolean = false) = prefs.edit()
        .putString(AppConfig.KEY_SESSION_COOKIES, stub.login(7))
        .putBoolean(AppConfig.KEY_RECEIVE_RIDES, receiveRides)
        .putBoolean(AppConfig.KEY_DRIVER_MODE, driverMode)
        .commit()

    private fun <T : Any> await(probe: () -> T?): T {
        // At most 250 rounds of about 20 ms, roughly five seconds, each running due main-looper
        // work before checking.
        repeat(250) { looper.idle(); probe()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun until(condition: () -> Boolean) = await { condition().takeIf { it } }

    private fun trips() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == AppConfig.TRIP_CHANNEL_ID }

    private fun toBackground() {
        // The receiver is not exported, so the broadcast must name this app's package.
        app.sendBroadcast(Intent(AppConfig.ACTION_APP_BACKGROUND).setPackage(app.packageName))
        looper.idle()
    }

    private fun bubbles() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ImageView>()

    @Test
    fun runsInForegroundUntilDriverModeAndReceiveRidesAreOff() {
        // Driver mode alone keeps the service but never polls, so no token is requested.
        signIn(receiveRides = false, driverMode = true)
        val service = startService().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(AppConfig.SERVICE_CHANNEL_ID, notification.channelId)
        assertEquals(AppConfig.DRIVER_LIVE_PATH, shadowOf(notification.contentIntent).savedIntent.getStringExtra(AppConfig.EXTRA_TARGET_URL))
        looper.idleFor(poll)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Gives io time to make any request before asserting that none was made.
        Thread.sleep(300)
        assertEquals(0, stub.tokenRequests.get())
        prefs.edit().putBoolean(AppConfig.KEY_DRIVER_MODE, false).commit()
        looper.idleFor(poll)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tripRequestIsNotifiedOnceAndAcknowledged() {
        signIn(receiveRides = true)
        stub.addTrip(7, 42, "Nuevo viaje", "Centro")
        startService()
        val open = shadowOf(await { trips().firstOrNull() }.contentIntent).savedIntent
        assertEquals(AppConfig.ACTION_OPEN_TRIP, open.action)
        assertEquals(42L, open.getLongExtra(AppConfig.EXTRA_TRIP_ID, 0))
        assertEquals("/driver_requests.php?trip_id=42", open.getStringExtra(AppConfig.EXTRA_TARGET_URL))
        until { stub.inbox(7).isEmpty() }

        // A second item for trip 42 gets a new item id; it is acknowledged but not notified,
        // because 42 is already the last trip.
        stub.addTrip(7, 42, "Nuevo viaje", "Centro")
        looper.idleFor(poll)
        until { stub.inbox(7).isEmpty() }
        assertEquals(1, trips().size)
    }

    @Test
    fun tokenNeedsASessionAndRefusalsWaitTheCooldown() {
        prefs.edit().putBoolean(AppConfig.KEY_RECEIVE_RIDES, true).commit()
        // Without session cookies no token request is made at all.
        startService()
        looper.idleFor(poll)
        Thread.sleep(300)
        assertEquals(0, stub.tokenRequests.get())
        prefs.edit().putString(AppConfig.KEY_SESSION_COOKIES, "PHPSESSID=gone").commit()
        looper.idleFor(poll)
        until { stub.tokenRequests.get() == 1 }
        // The refusal started the cooldown, which SystemClock measures; Robolectric advances
        // SystemClock only through the looper, so one more interval still falls within it.
        looper.idleFor(poll)
        Thread.sleep(300)
        assertEquals(1, stub.tokenRequests.get())
        looper.idleFor(poll.multipliedBy(2))
        until { stub.tokenRequests.get() == 2 }

        // A token the inbox refuses is dropped and a new one asked for.
        signIn(receiveRides = true)
        prefs.edit().putString(AppConfig.KEY_API_TOKEN, "stale").commit()
        stub.addTrip(7, 42, "Nuevo viaje", "")
        // The stale token gets a 401 and is dropped; the next tick trades the valid session for a
        // third token and the trip gets through.
        looper.idleFor(poll.multipliedBy(2))
        until { trips().size == 1 }
        assertEquals(3, stub.tokenRequests.get())
    }

    @Test
    fun locationIsPingedOnceGrantedWithTheVehicleAndResentWhileStill() {
        signIn(receiveRides = false, driverMode = true)
        prefs.edit().putInt(AppConfig.KEY_ACTIVE_VEHICLE_ID, 9).commit()
        startService()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // No listener is registered before permission is granted; the tick after the grant
        // registers one.
        assertTrue(locations.requestLocationUpdateListeners.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        looper.idleFor(poll)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = -34.6; longitude = -58.38; accuracy = 12f }
        locations.simulateLocation(location)
        val position = await { stub.positions[7] }
        assertEquals(mapOf("lat" to "-34.6", "lng" to "-58.38", "accuracy" to "12.0", "vehicle_id" to "9", "receive_rides" to "0"), position)
        stub.positions.clear()
        // After the stored position is cleared, the heartbeat alone resends the same fix.
        looper.idleFor(Duration.ofMillis(AppConfig.LOCATION_HEARTBEAT_MS))
        assertEquals(position, await { stub.positions[7] })
    }

    @Test
    fun bubbleShowsWhileTheAppIsInTheBackgroundInDriverMode() {
        // Starts the process lifecycle observer that sends the app background and foreground
        // broadcasts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.belvodor.app.androidx-startup")
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean(AppConfig.KEY_DRIVER_MODE, true).commit()
        val service = startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.pause().stop()
        looper.idleFor(Duration.ofSeconds(1))
        // Earlier tests' apps still observe this host's ProcessLifecycleOwner: broadcasts repeat.
        val appStates = listOf(AppConfig.ACTION_APP_FOREGROUND, AppConfig.ACTION_APP_BACKGROUND)
        assertEquals(appStates, shadowOf(app).broadcastIntents.map { it.action }.filter { it in appStates }.distinct())
        bubbles().single().performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Bringing the activity back removes the bubble; going to the background again restores
        // it, and destroying the service removes it.
        activity.start().resume()
        looper.idle()
        assertTrue(bubbles().isEmpty())

        toBackground()
        assertEquals(1, bubbles().size)
        service.destroy()
        assertTrue(bubbles().isEmpty())
    }

    @Test
    fun noBubbleWithoutOverlayPermissionOrDriverMode() {
        signIn(receiveRides = true, driverMode = true)
        startService()
        // The first broadcast finds no overlay permission; the second has the permission but
        // driver mode is off, so neither shows a bubble.
        toBackground()
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean(AppConfig.KEY_DRIVER_MODE, false).commit()
        toBackground()
        assertTrue(bubbles().isEmpty())
    }
}
