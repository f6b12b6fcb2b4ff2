/*
 * Drives MainActivity through Robolectric the way a launcher starts it. Each test resolves the
 * package's launch intent, sets the activity up, drains the main looper, and then takes the
 * WebView as the content frame's first child. From the WebView's shadow the tests get the clients
 * the activity installed and call them directly with hand-made requests, chooser parameters and
 * callbacks. Answers the activity would get from other apps, such as picked files or permission
 * dialogs, go back through the activity shadow's receiveResult. Each answer must follow the
 * startActivityForResult it replies to. Log lines under the PrintShopFCM tag are the only trace
 * some paths leave.
 */
package com.dorviro

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Jobs 1 to 4: launch, links, file upload and location, through the activity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * The !! fails the test at once if the manifest names no launcher activity. setup() runs
     * create, start, resume and visible. The idle after it runs work posted to the main looper,
     * such as the token task's listener and Firestore's first snapshot, before anything is
     * asserted.
     */
    private fun launch(): ActivityController<MainActivity> {
        val intent = application.packageManager.getLaunchIntentForPackage("com.dorviro")!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Runs every task queued on the paused main looper. Firestore snapshots and token results are
     * posted there, so checks on them are only valid after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Expects the content view to be the WebView itself; the cast fails the test if it is anything
     * else.
     */
    private fun MainActivity.webView() =
        findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * A main-frame GET with a user gesture and no headers, the shape a tapped link has, so
     * shouldOverrideUrlLoading can be called without a real page.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Needs an exact match with some line under the tag; a prefix does not count, which is why the
     * orders line below is checked with startsWith.
     */
    private fun logged(message: String) =
        ShadowLog.getLogsForTag("PrintShopFCM").any { it.msg == message }

    @Test
    fun launchShowsTheShopAndSetsUpNotifications() {
        val controller = launch()
        val activity = controller.get()
        val webView = activity.webView()
        val settings = webView.settings

        assertEquals(34, application.applicationInfo.targetSdkVersion)
        assertEquals("https://print-shop.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertTrue(settings.allowFileAccess)
        assertTrue(settings.allowContentAccess)
        assertTrue(settings.javaScriptCanOpenWindowsAutomatically)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MainActivity.WebAppBridge)

        val channel = application.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("print_shop_orders")
        assertEquals("Print Shop Notifications", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // Only POST_NOTIFICATIONS is requested at launch; at target SDK 34, checked above, it is a
        // runtime permission.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // Both lines come from callbacks posted to the main looper, so they are only present
        // because launch() idles after setup.
        assertTrue(logged("FCM token received"))
        assertTrue(ShadowLog.getLogsForTag("PrintShopFCM").any { it.msg.startsWith("Initial orders loaded") })

        // Tearing the activity down must also call destroy() on the WebView, which the shadow
        // records.
        controller.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun linksLoadInTheWebViewOrGoToAnotherApp() {
        val activity = launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // Drops anything started during launch, so nextStartedActivity below returns only what the
        // tel: link starts.
        shadowOf(application).clearNextStartedActivities()

        // True means the client handled the URL itself; an app-origin https URL is handled by
        // loading it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://print-shop.example/orders")))
        assertEquals("https://print-shop.example/orders", shadowOf(webView).lastLoadedUrl)

        // A tel: link is also reported as handled, but instead of loading it starts ACTION_VIEW
        // with the link unchanged as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+911234567890")))
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("tel:+911234567890"), started.data)

        // No app takes upi: here, so startActivity throws; the link is logged and not loaded.
        shadowOf(application).checkActivities(true)
        // With checkActivities on, startActivity throws when nothing resolves the intent. The
        // client must catch that, still return true, and leave the WebView on its last URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("upi://pay?pa=shop@bank")))
        assertTrue(logged("Unable to open link"))
        assertNull(shadowOf(application).nextStartedActivity)
        assertEquals("https://print-shop.example/orders", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Parameters as a multiple-file input would send them; createIntent sets EXTRA_ALLOW_MULTIPLE,
     * so the answer may come back as ClipData.
     */
    private class Chooser : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    /** What the page's file input received, one entry per answer (null for none). */
    private class Answers : ValueCallback<Array<Uri>> {
        /**
         * One entry per onReceiveValue call: a callback answered twice shows two entries, and one
         * never answered stays empty.
         */
        val received = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) {
            received += value?.toList()
        }
    }

    @Test
    fun fileInputGetsWhatWasChosen() {
        val activity = launch().get()
        val webView = activity.webView()
        val chromeClient = shadowOf(webView).webChromeClient
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")

        // Opens a chooser and takes the intent the activity started for result. It hands that back
        // with the given code and data, and the activity must route it to this call's
        // ValueCallback.
        fun choose(resultCode: Int, data: Intent?): Answers {
            val answers = Answers()
            assertTrue(chromeClient.onShowFileChooser(webView, answers, Chooser()))
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(started, resultCode, data)
            return answers
        }

        // A single pick arrives as the intent's data: one answer holding one URI.
        assertEquals(listOf(listOf(one)), choose(Activity.RESULT_OK, Intent().setData(one)).received)
        // Several picks arrive as ClipData: newRawUri holds the first URI and addItem the second.
        // The answer must list both, in that order.
        val several = Intent().apply {
            clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) }
        }
        assertEquals(listOf(listOf(one, two)), choose(Activity.RESULT_OK, several).received)
        // A cancelled chooser still answers, with null, rather than leaving the page's input
        // waiting.
        assertEquals(listOf(null), choose(Activity.RESULT_CANCELED, null).received)

        // A second chooser answers the pending one with null first.
        val pending = Answers()
        // This chooser is never answered; the next one must first send null to pending, then its
        // own URI to its own callback.
        chromeClient.onShowFileChooser(webView, pending, Chooser())
        assertEquals(listOf(listOf(one)), choose(Activity.RESULT_OK, Intent().setData(one)).received)
        assertEquals(listOf(null), pending.received)

        // No app can take the chooser's intent: it was not shown, so it is not kept to be answered.
        shadowOf(application).checkActivities(true)
        val unshown = Answers()
        // False tells WebView the chooser was not shown, so this callback must never be answered
        // later.
        assertFalse(chromeClient.onShowFileChooser(webView, unshown, Chooser()))
        shadowOf(application).checkActivities(false)
        // Choosers can start again; this one's result must reach only its own Answers, which
        // proves unshown was dropped.
        choose(Activity.RESULT_OK, Intent().setData(one))
        assertTrue(unshown.received.isEmpty())
    }

    /** Each answer the page got to a location request: origin to allowed. */
    private class LocationAnswers : GeolocationPermissions.Callback {
        /**
         * Pairs of origin and allow. retain must be false every time, so WebView never keeps a
         * grant between prompts.
         */
        val received = mutableListOf<Pair<String?, Boolean>>()
        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) {
            assertFalse(retain)
            received += origin to allow
        }
    }

    @Test
    fun locationGoesOnlyToTheAppOriginAndWaitsForTheUser() {
        val activity = launch().get()
        val chromeClient = shadowOf(activity.webView()).webChromeClient
        val app = "https://print-shop.example"
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

        // Fresh LocationAnswers per prompt, so each check sees only the answer to that one prompt.
        fun ask(origin: String) = LocationAnswers().also {
            chromeClient.onGeolocationPermissionsShowPrompt(origin, it)
        }

        // The user answers the permission dialog: the result goes back through the activity.
        fun answer(vararg results: Int) {
            // Rebuilds the permission dialog's reply: the requested names echoed back with one
            // result per name, in the same order. It is sent as the result of the request intent
            // Robolectric recorded.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        }

        // nextStartedActivityForResult hands out requests in order, so the launch's notification
        // request is answered first to reach the location one.
        answer(PackageManager.PERMISSION_DENIED) // the notification permission asked at launch

        // Without the permission the user is asked, and the page gets the user's choice.
        val granted = ask(app)
        // Fine and coarse are asked for together, and the page gets nothing until the dialog
        // returns.
        assertEquals(listOf(fine, coarse), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(granted.received.isEmpty())
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(app to true), granted.received)

        // A denial answers the page with false rather than leaving its callback pending.
        val refused = ask(app)
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(app to false), refused.received)

        // With it held, the app's origin gets location at once; any other origin never does.
        shadowOf(application).grantPermissions(fine)
        // Only fine location was granted, and that alone lets the app's origin be allowed at once,
        // with no dialog.
        assertEquals(listOf(app to true), ask(app).received)
        // Any other origin is refused at once, even while the permission is held.
        assertEquals(listOf("https://evil.example" to false), ask("https://evil.example").received)
    }
}
