/*
 * Runs the app end to end against SiteApiStub, printing results instead of asserting them. It logs
 * driver 7 in through a cookie and queues trip 42. It then launches the app's launcher activity,
 * reports a finished page for the URL loaded, turns on ride reception through the bridge and
 * starts the queued service. Finally it runs the main looper in real time for about three seconds
 * and prints every notification posted.
 */
package com.belvodor.app

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.os.Looper
import android.webkit.*
import com.belvodor.app.service.DriverForegroundService
import com.belvodor.stub.SiteApiStub
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/** The README's start example, not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() = SiteApiStub(URL(AppConfig.BASE_URL).port).use { site ->
        val app = RuntimeEnvironment.getApplication()
        // Runs the androidx startup initializers as the installed app would.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.belvodor.app.androidx-startup")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, site.login(7))
        site.addTrip(7, 42, "Nuevo viaje", "Centro a aeropuerto")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val web = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get().findViewById<WebView>(R.id.webView)
        println("Loaded: ${shadowOf(web).lastLoadedUrl}")
        // Finishing a page saves the session cookie, which the service later trades for a token.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("BelvoDorNative") as NativeBridge).setReceivingRides(true)
        // Builds the service from whichever start the activity or the bridge queued first.
        Robolectric.buildService(DriverForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Thirty rounds of 100 ms advance the main looper for ticks while real sleeps let io's
        // HTTP calls reach the stub.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("Notification [${n.channelId}] ${n.extras.getString(EXTRA_TITLE)}: ${n.extras.getCharSequence(EXTRA_TEXT)}")
        }
    }
}
