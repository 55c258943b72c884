/*
 * Hosts the web frontend in a WebView and links it to native driver features. onCreate sets up the
 * WebView, asks for location and notification permissions, starts DriverForegroundService, and
 * loads either the intent's target URL or the last saved page. After each page finishes, the
 * WebViewClient saves the URL, session cookies and a driver-mode flag to shared preferences, which
 * onResume reads back. It then injects a script that reports driver state through the NativeBridge
 * object exposed as BelvoDorNative. Page navigation, geolocation and media permission requests are
 * limited to hosts that shouldStayInWebView accepts, and other links open in outside apps.
 */
package com.belvodor.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belvodor.app.databinding.ActivityMainBinding
import com.belvodor.app.service.DriverForegroundService

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until the picker
     * returns. It is cleared after delivery so the same callback is never answered twice.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Is kept only in memory, so a recreated activity instance prompts again.
     */
    private var driverPermissionsAsked = false

    /**
     * Runs only after the dialog started by requestEssentialPermissions. It then asks for
     * background location as a separate step, shows a long toast if any requested permission was
     * denied, and starts the service whatever the outcome.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            maybeAskBackgroundLocation()
        }
        val denied = result.filterValues { !it }
        if (denied.keys.isNotEmpty()) {
            Toast.makeText(
                this,
                "Faltan permisos para ubicación/notificaciones. Actívalos para que funcione completo.",
                Toast.LENGTH_LONG
            ).show()
        }
        DriverForegroundService.start(this)
    }

    /**
     * On denial it shows a hint; a grant needs no further action.
     */
    private val backgroundLocationLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(
                this,
                "Activa ubicación en segundo plano para que el chofer siga visible al minimizar.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Passes the picked URIs to the WebView's callback; a cancelled pick gives an empty array. The
     * callback is then cleared so the next chooser starts fresh.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileChooserCallback?.onReceiveValue(uris.toTypedArray())
        fileChooserCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup must come before handleIntent, so the first load already has the clients attached
        // that save state and inject the bridge.
        setupWebView()
        requestEssentialPermissions()
        DriverForegroundService.start(this)
        handleIntent(intent, firstLoad = true)

        // Back moves through the WebView's history first and finishes the activity only when there
        // is nothing left to go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With firstLoad false, a new intent that has no target URL leaves the current page as it
        // is.
        setIntent(intent)
        handleIntent(intent, firstLoad = false)
    }

    override fun onResume() {
        super.onResume()
        // The driver flag here is the one onPageFinished saved for the last page loaded; the
        // service is started on every resume whatever the flag says.
        val prefs = getSharedPreferences(AppConfig.PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(AppConfig.KEY_DRIVER_MODE, false)) {
            requestDriverOnlyPermissionsIfNeeded()
        }
        DriverForegroundService.start(this)
    }


    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    /**
     * A non-blank target extra takes priority. Without one, only the first load falls back to the
     * saved last URL or BASE_URL. For example, onNewIntent with no extra gives null and nothing
     * loads; a target that normalizeUrl rejects also loads nothing.
     */
    private fun handleIntent(intent: Intent?, firstLoad: Boolean) {
        val target = intent?.getStringExtra(AppConfig.EXTRA_TARGET_URL)
        val prefs = getSharedPreferences(AppConfig.PREFS, MODE_PRIVATE)
        val savedUrl = prefs.getString(AppConfig.KEY_LAST_URL, AppConfig.BASE_URL)

        val urlToLoad = when {
            !target.isNullOrBlank() -> normalizeUrl(target)
            firstLoad -> savedUrl ?: AppConfig.BASE_URL
            else -> null
        }

        if (!urlToLoad.isNullOrBlank()) {
            binding.webView.loadUrl(urlToLoad)
        }
    }

    /**
     * An absolute URL is kept only if its host passes shouldStayInWebView; otherwise the result is
     * null. A relative value is joined to BASE_URL with exactly one slash, so "trip?id=5" and
     * "/trip?id=5" both become BASE_URL + "/trip?id=5".
     */
    private fun normalizeUrl(value: String): String? {
        if (value.startsWith("http://") || value.startsWith("https://")) return value.takeIf { shouldStayInWebView(it) }
        val path = if (value.startsWith("/")) value else "/$value"
        return AppConfig.BASE_URL + path
    }

    private fun requestEssentialPermissions() {
        val needed = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }

        // Only permissions not yet granted are requested. If all are granted, the launcher
        // callback never runs, so background location is not asked for from this path.
        val missing = needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun maybeAskBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val already = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!already) {
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /**
     * Returns at once if overlay drawing is already allowed. Otherwise it opens the overlay
     * settings screen, or the app details screen if no activity handles that one.
     */
    private fun ensureOverlayPermission() {
        if (Settings.canDrawOverlays(this)) return
        Toast.makeText(this, "Activa Superposición sobre otras apps para la burbuja flotante.", Toast.LENGTH_LONG).show()
        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: ActivityNotFoundException) {
            openAppSettings()
        }
    }

    /**
     * Returns early if the app already ignores battery optimizations. Any failure while opening
     * the request screen is silently ignored.
     */
    private fun requestIgnoreBatteryOptimizations() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (_: Exception) {
            // no-op
        }
    }

    private fun setupWebView() {
        val webView = binding.webView
        // Cookies, third-party ones included, are accepted for this WebView before any page loads,
        // so onPageFinished has session cookies to read.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // The marker is appended to the WebView's default user agent rather than replacing it.
            userAgentString = userAgentString + " BelvoDorAndroid/1.0"
            setSupportMultipleWindows(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setGeolocationEnabled(true)
        }

        // The injected script calls this object by the name BelvoDorNative. Each call there sits
        // in a try/catch, so a mismatched name would fail silently.
        webView.addJavascriptInterface(NativeBridge(this), "BelvoDorNative")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {
                // Geolocation is granted only to origins that shouldStayInWebView accepts. The
                // grant is not retained (third argument false), so the prompt comes back on later
                // requests.
                callback.invoke(origin, shouldStayInWebView(origin.orEmpty()), false)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Runs on the UI thread. It grants every requested resource to accepted origins
                // and denies all others.
                runOnUiThread {
                    if (shouldStayInWebView(request.origin.toString())) request.grant(request.resources) else request.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier callback still waiting is answered with null first, so no chooser is
                // left open. Returning true tells the WebView that the app is showing the picker.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                filePickerLauncher.launch("*/*")
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false lets the WebView load the URL itself; returning true means the
                // app has handled or dropped the navigation.
                val url = request?.url?.toString() ?: return false
                if (url.isBlank()) return false
                if (url.startsWith("intent://")) {
                    try {
                        // The intent is launched as browsable with its explicit component and
                        // selector cleared. Parse or launch failures are ignored, and the
                        // navigation is still consumed.
                        val parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        parsed.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).selector = null
                        startActivity(parsed)
                    } catch (_: Exception) {
                        // no-op
                    }
                    return true
                }
                // Accepted hosts load in the WebView. Everything else goes to openExternal,
                // including schemes like tel: whose parsed host is empty.
                if (shouldStayInWebView(url)) return false
                openExternal(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!url.isNullOrBlank()) {
                    // Uses the cookies for the finished URL. If there are none, the BASE_URL
                    // cookies are stored instead, for example after a page on another accepted
                    // subdomain that set no cookies.
                    val cookies = CookieManager.getInstance().getCookie(url).orEmpty()
                        .ifBlank { CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty() }
                    val isDriverPage = isDriverUrl(url)
                    // All three values are overwritten on every finished page, so they always
                    // describe the latest one. apply() writes them without blocking.
                    getSharedPreferences(AppConfig.PREFS, MODE_PRIVATE)
                        .edit()
                        .putString(AppConfig.KEY_LAST_URL, url)
                        .putString(AppConfig.KEY_SESSION_COOKIES, cookies)
                        .putBoolean(AppConfig.KEY_DRIVER_MODE, isDriverPage)
                        .apply()

                    if (isDriverPage) {
                        requestDriverOnlyPermissionsIfNeeded()
                        DriverForegroundService.start(this@MainActivity)
                    }
                }
                // Runs on every finished page, even when the URL is blank. The script's install
                // flag stops listeners from being added twice within one document.
                injectHelperBridge(view)
            }
        }
    }

    /**
     * Fires the background-location, overlay and battery prompts at most once per activity
     * instance. It can be triggered from onResume or from a driver page load, whichever comes
     * first.
     */
    private fun requestDriverOnlyPermissionsIfNeeded() {
        if (driverPermissionsAsked) return
        driverPermissionsAsked = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            maybeAskBackgroundLocation()
        }
        ensureOverlayPermission()
        requestIgnoreBatteryOptimizations()
    }

    /**
     * Does a case-insensitive substring match anywhere in the URL, query string included. For
     * example, "…/Driver_Trips.php?x=1" matches.
     */
    private fun isDriverUrl(url: String): Boolean {
        val lowerUrl = url.lowercase()
        return listOf(
            "/driver.php",
            "/driver_",
            "/driver-live.php",
            "/driver_live.php",
            "/driver_requests.php",
            "/driver_trips.php",
            "/driver_trip_map.php",
            "/trip_live_full.php",
            "/trip_wait.php"
        ).any { lowerUrl.contains(it) }
    }

    private fun injectHelperBridge(view: WebView?) {
        // The script reads the vehicle id from the vehicle_id element, then from localStorage, and
        // uses 0 when it finds nothing or gets NaN. The receive flag is true only when
        // window.__CF_DRIVER_RECEIVE equals 1. It sends driver mode, the receive flag and the id
        // as a string to syncDriverState. The helper setters call the bridge and then resync. The
        // event listeners and the 4-second interval are installed once per document, while the
        // helper functions are reassigned on every injection.
        val js = """
            (function(){
              function parseVehicleId(){
                try {
                  var sel = document.getElementById('vehicle_id');
                  if (sel && sel.value) return parseInt(sel.value, 10) || 0;
                  var saved = localStorage.getItem('cf_active_vehicle_id');
                  if (saved) return parseInt(saved, 10) || 0;
                } catch(e) {}
                return 0;
              }

              function isDriverMode(){
                try {
                  var href = String(location.href || '').toLowerCase();
                  return href.indexOf('/driver.php') >= 0
                    || href.indexOf('/driver_') >= 0
                    || href.indexOf('/driver-live.php') >= 0
                    || href.indexOf('/driver_live.php') >= 0
                    || href.indexOf('/trip_live_full.php') >= 0
                    || href.indexOf('/trip_wait.php') >= 0;
                } catch(e) {
                  return false;
                }
              }

              function syncNativeState(){
                try {
                  var receive = Number(window.__CF_DRIVER_RECEIVE || 0) === 1;
                  var vehicleId = parseVehicleId();
                  BelvoDorNative.syncDriverState(!!isDriverMode(), !!receive, String(vehicleId || 0));
                } catch(e) {}
              }

              window.BelvoDorNativeHelper = window.BelvoDorNativeHelper || {};
              window.BelvoDorNativeHelper.openOverlaySettings = function(){ try { BelvoDorNative.openOverlayPermission(); } catch(e){} };
              window.BelvoDorNativeHelper.openBgLocationSettings = function(){ try { BelvoDorNative.openBackgroundLocationSettings(); } catch(e){} };
              window.BelvoDorNativeHelper.setDriverMode = function(enabled){ try { BelvoDorNative.setDriverMode(!!enabled); } catch(e){} syncNativeState(); };
              window.BelvoDorNativeHelper.setReceivingRides = function(enabled){ try { BelvoDorNative.setReceivingRides(!!enabled); } catch(e){} syncNativeState(); };
              window.BelvoDorNativeHelper.setVehicleId = function(id){ try { BelvoDorNative.setActiveVehicleId(String(id || 0)); } catch(e){} syncNativeState(); };
              window.BelvoDorNativeHelper.syncNow = syncNativeState;
              window.BelvoDorNativeHelper.ping = function(){ try { return BelvoDorNative.ping(); } catch(e){ return 'error'; } };

              if (!window.__BelvoDorNativeSyncInstalled) {
                window.__BelvoDorNativeSyncInstalled = true;
                window.addEventListener('cf:driver_receiving', function(){ setTimeout(syncNativeState, 0); });
                document.addEventListener('change', function(ev){
                  try {
                    var target = ev && ev.target;
                    if (target && target.id === 'vehicle_id') {
                      setTimeout(syncNativeState, 0);
                    }
                  } catch(e) {}
                }, true);
                document.addEventListener('visibilitychange', function(){ setTimeout(syncNativeState, 0); }, true);
                window.addEventListener('focus', function(){ setTimeout(syncNativeState, 0); }, true);
                setInterval(syncNativeState, 4000);
              }

              syncNativeState();
            })();
        """.trimIndent()

        // The null callback means the script's return value is ignored.
        view?.evaluateJavascript(js, null)
    }

    /**
     * Accepts exact matches on the two listed hosts, or any subdomain of the second, ignoring
     * case. A URL with no parsable host gives an empty string and returns false.
     */
    private fun shouldStayInWebView(url: String): Boolean {
        val host = Uri.parse(url).host.orEmpty()
        return host.equals("apk.ridehub.example", ignoreCase = true) ||
            host.equals("ridehub.example", ignoreCase = true) ||
            host.endsWith(".ridehub.example", ignoreCase = true)
    }

    /**
     * If no app can open the link or the launch fails, a short toast is shown instead of throwing.
     */
    private fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir el enlace externo", Toast.LENGTH_SHORT).show()
        }
    }
}
