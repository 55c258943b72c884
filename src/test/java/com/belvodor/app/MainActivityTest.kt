/*
 * Robolectric tests that drive MainActivity through the shadow of its WebView. They cover the
 * launch URL and user agent, target-URL intents, back navigation, permission requests, bookkeeping
 * when a page finishes, link routing, the file chooser, page permission prompts and the JavaScript
 * bridge. The @Before step launches the activity and empties the queues of started activities and
 * services, so each test counts only what it triggers itself. startedActions and startedServices
 * consume those queues, so two calls in a row count separately.
 */
package com.belvodor.app

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.provider.Settings
import android.webkit.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(AppConfig.PREFS, 0)
    private val site = AppConfig.BASE_URL
    private val controller by lazy { launch() }
    private val activity get() = controller.get()
    private val web by lazy { activity.findViewById<WebView>(R.id.webView)!! }
    /**
     * The bridge object the activity registered with the WebView under the name BelvoDorNative.
     */
    private val bridge by lazy { shadowOf(web).getJavascriptInterface("BelvoDorNative") as NativeBridge }

    @Before
    fun launchTheApp() {
        // Touching the lazy property launches the activity.
        controller
        startedActions()
        startedServices()
    }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * Pulls started activities until the queue is empty and keeps their distinct actions.
     */
    private fun startedActions() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toSet()
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.count()

    /**
     * WebResourceRequest is an interface, so a dynamic proxy returns the parsed Uri from every
     * call and stands in for getUrl; a true result means the activity handled the link itself
     * instead of loading it.
     */
    private fun link(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(
        web, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
    )

    @Test
    fun launchLoadsTheSiteWithBridgeAndUserAgent() {
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" BelvoDorAndroid/1.0"))
        assertEquals("ok", bridge.ping())
        // A URL saved by an earlier session is what the next launch opens.
        prefs.edit().putString(AppConfig.KEY_LAST_URL, "$site/driver.php").commit()
        assertEquals("$site/driver.php", shadowOf(launch().get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun targetUrlLoadsAtLaunchAndOnNewIntent() {
        // A relative target is resolved against the site: trip_wait.php loads as
        // site/trip_wait.php.
        val controller = launch(Intent(app, MainActivity::class.java).putExtra(AppConfig.EXTRA_TARGET_URL, "trip_wait.php"))
        val web = shadowOf(controller.get().findViewById<WebView>(R.id.webView))
        assertEquals("$site/trip_wait.php", web.lastLoadedUrl)
        controller.newIntent(Intent().putExtra(AppConfig.EXTRA_TARGET_URL, "https://ridehub.example/x"))
        controller.newIntent(Intent().putExtra(AppConfig.EXTRA_TARGET_URL, "https://maps.example.com/"))
        controller.newIntent(Intent())
        // The maps.example.com target and the intent without a target loaded nothing, so the
        // ridehub.example page stays the last one loaded.
        assertEquals("https://ridehub.example/x", web.lastLoadedUrl)
    }

    @Test
    fun backGoesBackElseFinishes() {
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchAsksLocationThenBackgroundLocationAndStartsTheService() {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED, so only fine location is denied. That still shows the
        // missing-permission toast, starts the service once and then asks for background location
        // on its own.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, PERMISSION_DENIED, 0))
        assertTrue(getTextOfLatestToast().startsWith("Faltan permisos"))
        assertEquals(1, startedServices())
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun pageFinishedSavesStateAndOnDriverPagesAsksDriverPermissions() {
        CookieManager.getInstance().setCookie(site, "PHPSESSID=abc")
        shadowOf(web).webViewClient.onPageFinished(web, "$site/driver_live.php")
        val saved = mapOf(AppConfig.KEY_LAST_URL to "$site/driver_live.php", AppConfig.KEY_SESSION_COOKIES to "PHPSESSID=abc")
        // Comparing all preferences also proves that nothing besides the URL, the cookies and the
        // driver flag was written.
        assertEquals(saved + (AppConfig.KEY_DRIVER_MODE to true), prefs.all)
        assertTrue(getTextOfLatestToast().contains("burbuja flotante"))
        assertEquals(setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), startedActions())
        assertEquals(1, startedServices())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.BelvoDorNativeHelper"))
        // Pausing and resuming must not repeat the settings screens or start the service again.
        controller.pause().resume()
        assertEquals(emptySet<String>(), startedActions())
        assertEquals(1, startedServices())

        // A page outside the driver area clears driver mode and starts nothing.
        shadowOf(web).webViewClient.onPageFinished(web, "$site/index.php")
        assertFalse(prefs.getBoolean(AppConfig.KEY_DRIVER_MODE, true))
        assertEquals(0, startedActions().size + startedServices())
    }

    @Test
    fun siteLinksStayAndOthersOpenOutside() {
        // Links on a subdomain of the site stay in the WebView, while other hosts are handed to an
        // outside activity with the URL as data.
        assertFalse(link("https://maps.ridehub.example/"))
        assertTrue(link("https://maps.example.com/"))
        assertEquals(Uri.parse("https://maps.example.com/"), shadowOf(app).nextStartedActivity.data)
        assertTrue(link("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.belvodor.app/.MainActivity;end"))
        val scanner = shadowOf(app).nextStartedActivity
        assertEquals("com.example.scanner", scanner.`package`)
        assertNull(scanner.component)
        // After this, Robolectric fails any start with no matching activity, which brings up the
        // error toast.
        shadowOf(app).checkActivities(true)
        assertTrue(link("https://nothing.example/"))
        assertEquals("No se pudo abrir el enlace externo", getTextOfLatestToast())
    }

    @Test
    fun fileChooserReturnsThePickedFiles() {
        var chosen: Array<Uri>? = null
        // Returning true claims the callback, and the picker must allow more than one file.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, null))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val file = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)
    }

    @Test
    fun pagePermissionPromptsAreGrantedToTheSiteOnly() {
        val allowed = mutableListOf<Boolean>()
        for (origin in listOf("https://ridehub.example", "https://maps.example.com")) {
            shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> allowed += allow }
            shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { allowed += resources.contentEquals(getResources()) }
                override fun deny() { allowed += false }
            })
        }
        // Each origin gets a geolocation prompt followed by a camera request: the site's two are
        // granted, and both from maps.example.com are refused.
        assertEquals(listOf(true, true, false, false), allowed)
    }

    @Test
    fun bridgePersistsDriverStateAndOpensSettings() {
        // Turning both flags on with vehicle "12" stores them and starts the service once.
        bridge.syncDriverState(true, true, "12")
        assertTrue(prefs.getBoolean(AppConfig.KEY_DRIVER_MODE, false) && prefs.getBoolean(AppConfig.KEY_RECEIVE_RIDES, false))
        assertEquals(1, startedServices())
        bridge.openOverlayPermission()
        bridge.openBackgroundLocationSettings()
        assertEquals(setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS), startedActions())

        bridge.syncDriverState(false, false, null)
        // Switching everything off starts no service; the null vehicle id leaves the stored 12
        // untouched.
        bridge.setDriverMode(false)
        assertEquals(0, startedServices())
        assertEquals(12, prefs.getInt(AppConfig.KEY_ACTIVE_VEHICLE_ID, -1))
        // A vehicle id that is not numeric is stored as 0 and again starts the service.
        bridge.setActiveVehicleId("abc")
        assertEquals(0, prefs.getInt(AppConfig.KEY_ACTIVE_VEHICLE_ID, -1))
        assertEquals(1, startedServices())
    }
}
