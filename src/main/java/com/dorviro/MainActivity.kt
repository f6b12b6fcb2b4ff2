/*
 * Hosts the web app in a full-screen WebView and turns Firestore order changes into local
 * notifications. onCreate sets up the WebView's link routing, file chooser and geolocation
 * prompts. It then creates the notification channel, asks for notification permission, fetches the
 * FCM token and starts an unfiltered listener on all orders. The page calls the "Android" bridge
 * with a delivery or customer UID, and on the UI thread, only while the page is on the app's
 * origin, this starts at most one filtered listener of each kind. Each listener skips its first
 * snapshot and sends later changes to one of the show*Notification methods. Pending file and
 * location callbacks wait in fields until onActivityResult or onRequestPermissionsResult answers
 * them, and onDestroy removes every registered listener.
 */
package com.dorviro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicInteger

/**
 * Extends the framework Activity directly, so it uses the platform's startActivityForResult,
 * requestPermissions, onActivityResult and onRequestPermissionsResult rather than AndroidX result
 * APIs.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * The request codes are distinct so the two result callbacks can tell which request is
         * being answered.
         */
        private const val FILE_CHOOSER_REQUEST = 100
        private const val LOCATION_PERMISSION_REQUEST = 101
        private const val NOTIFICATION_PERMISSION_REQUEST = 102

        /**
         * Every builder and createNotificationChannel use this id. On Android 8 and later, a
         * notification posted to a channel that was never created is not shown.
         */
        private const val CHANNEL_ID = "print_shop_orders"
        private const val CHANNEL_NAME = "Print Shop Notifications"
        private const val CHANNEL_DESCRIPTION =
            "Print Shop order and delivery notifications"

        private const val TAG = "PrintShopFCM"

        /**
         * Loaded at startup and used by isAppOrigin as the reference scheme, host and port.
         */
        private const val APP_URL = "https://print-shop.example/"

        /**
         * Lives in the companion, so every MainActivity instance in the process shares one
         * counter. toInt keeps only the low 32 bits of the clock, so the start may be negative.
         * incrementAndGet wraps from Int.MAX_VALUE to Int.MIN_VALUE.
         */
        private val notificationIds =
            AtomicInteger(System.currentTimeMillis().toInt())
    }

    /**
     * Set in onCreate before anything else touches it. The bridge reads its url, and onDestroy
     * stops and destroys it.
     */
    private lateinit var webView: WebView
    private lateinit var firestore: FirebaseFirestore

    /**
     * Holds the WebView's file chooser callback from onShowFileChooser until onActivityResult
     * answers it. It is cleared after each answer so it is invoked only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The page's location request that waits for the user's answer to the permission prompt.
     */
    private var pendingGeolocationOrigin: String? = null
    /**
     * Set together with the origin above and cleared together after it is invoked. A second prompt
     * before the user answers replaces the pair.
     */
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null

    /**
     * Each flag lets its UID listener start once per activity instance. Any later UID, even a
     * different one, is ignored until the activity is recreated.
     */
    private var deliveryListenerStarted = false
    private var customerListenerStarted = false

    /**
     * Maps an order's document id to the last deliveryStatus the customer listener saw. The first
     * snapshot fills it, and later changes are compared against it so that only transitions
     * notify.
     */
    private val customerDeliveryStatuses =
        mutableMapOf<String, String>()

    /**
     * The snapshot listeners this activity started, removed in onDestroy.
     */
    private val listenerRegistrations =
        mutableListOf<ListenerRegistration>()

    /**
     * Suppresses the lint warning about turning JavaScript on, which the page and the "Android"
     * bridge both need.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before listenForNewOrders runs at the end of onCreate.
        firestore = FirebaseFirestore.getInstance()

        // The WebView is built in code and becomes the whole content view, with no layout file.
        webView = WebView(this)
        setContentView(webView)

        webView.settings.javaScriptEnabled = true
        // DOM storage gives the page localStorage and sessionStorage.
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // Lets page script open windows without a user gesture.
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)

        // http and https links stay inside this WebView; any other scheme is handed to the system.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()

                if (
                    url.startsWith("http://") ||
                    url.startsWith("https://")
                ) {
                    // Loading the URL here and returning true keeps navigation inside the WebView
                    // instead of handing it to a browser.
                    view.loadUrl(url)
                    return true
                }

                // Non-web schemes (tel:, mailto:, upi:, ...) are handed to other apps
                return try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )

                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the scheme. That case is caught below, and true is returned either way, so
                    // the WebView never tries to load the scheme itself.
                    startActivity(intent)
                    true

                } catch (exception: Exception) {
                    Log.e(TAG, "Unable to open link", exception)
                    true
                }
            }
        }

        // The bridge's @JavascriptInterface methods are reachable as window.Android from whatever
        // page is loaded, so each method checks the current page's origin before acting.
        webView.addJavascriptInterface(
            WebAppBridge(),
            "Android"
        )

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A chooser callback still pending is answered with null first, which the WebView
                // reads as a cancel. The new callback then takes its place.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                return try {
                    // createIntent builds a picker intent from the page's accept types and
                    // multiple-selection mode. The result returns through onActivityResult with
                    // FILE_CHOOSER_REQUEST.
                    startActivityForResult(
                        fileChooserParams.createIntent(),
                        FILE_CHOOSER_REQUEST
                    )
                    true
                } catch (exception: Exception) {
                    // Returning false tells the WebView the chooser was not shown, so the stored
                    // callback is dropped unused.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Origins other than APP_URL's are refused without asking the user. The last
                // argument false means the WebView keeps no decision for later requests.
                if (!isAppOrigin(origin)) {
                    callback.invoke(origin, false, false)
                    return
                }

                if (
                    checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // With the permission already held, the page is allowed at once, again without
                    // retaining the decision.
                    callback.invoke(origin, true, false)
                } else {
                    pendingGeolocationOrigin = origin
                    pendingGeolocationCallback = callback

                    // Both fine and coarse location are requested. onRequestPermissionsResult
                    // later invokes the stored callback with the user's answer.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        LOCATION_PERMISSION_REQUEST
                    )
                }
            }
        }

        // The page is loaded only after the clients and bridge are attached, so the first page
        // sees them.
        webView.loadUrl(APP_URL)

        // The channel is created before any listener can post. The permission request completes
        // asynchronously, and until it is granted, each canNotify check skips posting.
        createNotificationChannel()
        requestNotificationPermission()
        getFCMToken()

        // This unfiltered listener starts for every user, whatever UID the page reports later.
        listenForNewOrders()
    }

    /**
     * A null URL gives false. Scheme and host compare case-insensitively, port compares exactly,
     * and path and query are ignored. For example, the same host with an explicit :443 gives port
     * 443 against APP_URL's -1 (no port written) and is rejected.
     */
    private fun isAppOrigin(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        val appUri = Uri.parse(APP_URL)

        return uri.scheme.equals(appUri.scheme, ignoreCase = true) &&
                uri.host.equals(appUri.host, ignoreCase = true) &&
                uri.port == appUri.port
    }

    inner class WebAppBridge {

        @JavascriptInterface
        fun setDeliveryBoyId(uid: String) {
            // A blank UID is rejected before any thread hop, so no listener state changes.
            if (uid.isBlank()) {
                Log.w(
                    TAG,
                    "Empty Delivery Boy UID"
                )
                return
            }

            Log.d(
                TAG,
                "Delivery Boy UID received: $uid"
            )

            // webView.url must be read on the UI thread. The origin check happens there, against
            // whatever page is showing when the block runs.
            runOnUiThread {
                if (!isAppOrigin(webView.url)) {
                    Log.w(
                        TAG,
                        "Delivery Boy UID ignored for page outside app origin"
                    )
                    return@runOnUiThread
                }

                listenForDeliveryOrders(uid)
            }
        }

        /**
         * Works the same way as setDeliveryBoyId, but starts the customer status listener.
         */
        @JavascriptInterface
        fun setCustomerId(uid: String) {
            if (uid.isBlank()) {
                Log.w(
                    TAG,
                    "Empty Customer UID"
                )
                return
            }

            Log.d(
                TAG,
                "Customer UID received: $uid"
            )

            runOnUiThread {
                if (!isAppOrigin(webView.url)) {
                    Log.w(
                        TAG,
                        "Customer UID ignored for page outside app origin"
                    )
                    return@runOnUiThread
                }

                listenForCustomerOrders(uid)
            }
        }
    }

    /**
     * isFirstSnapshot is a local captured by the lambda, so each listener registered this way has
     * its own flag. Only ADDED changes after the first snapshot notify; MODIFIED and REMOVED
     * changes are ignored.
     */
    private fun listenForNewOrders() {
        // The first snapshot holds existing orders; only later additions notify
        var isFirstSnapshot = true

        // The registration is stored so onDestroy can remove it.
        listenerRegistrations += firestore.collection("orders")
            .addSnapshotListener { snapshot, exception ->

                if (exception != null) {
                    Log.e(
                        TAG,
                        "Firestore listener error",
                        exception
                    )
                    return@addSnapshotListener
                }

                // A null snapshot without an exception is ignored.
                snapshot ?: return@addSnapshotListener

                // Example: with 50 existing orders, the first snapshot carries 50 ADDED changes
                // and is skipped whole. A single order created later arrives as one ADDED change
                // and gives one notification.
                if (isFirstSnapshot) {
                    isFirstSnapshot = false

                    Log.d(
                        TAG,
                        "Initial orders loaded: ${snapshot.size()}"
                    )

                    return@addSnapshotListener
                }

                snapshot.documentChanges.forEach { documentChange ->

                    if (documentChange.type ==
                        DocumentChange.Type.ADDED
                    ) {
                        val document =
                            documentChange.document

                        // A missing orderId field falls back to the document id, and a missing
                        // name falls back to "Customer".
                        val orderId =
                            document.getString("orderId")
                                ?: document.id

                        val customerName =
                            document.getString("name")
                                ?: "Customer"

                        val total =
                            document.getDouble("total")

                        // The Double is formatted by the string template, so a total of 250
                        // becomes "₹250.0". A missing total gives "", and the show methods then
                        // leave out the Total line.
                        val totalText =
                            if (total != null) {
                                "₹$total"
                            } else {
                                ""
                            }

                        Log.d(
                            TAG,
                            "NEW ORDER: $orderId"
                        )

                        showNewOrderNotification(
                            orderId = orderId,
                            customerName = customerName,
                            totalText = totalText
                        )
                    }
                }
            }
    }

    /**
     * The query keeps orders whose deliveryBoyId equals the UID. Firestore reports a document that
     * starts matching a query as ADDED, so an existing order later assigned to this UID also
     * notifies.
     */
    private fun listenForDeliveryOrders(
        deliveryBoyUid: String
    ) {
        if (deliveryListenerStarted) {
            Log.d(
                TAG,
                "Delivery listener already started"
            )
            return
        }

        // The flag is set before registering, so a second bridge call is ignored even if this
        // listener later fails.
        deliveryListenerStarted = true

        Log.d(
            TAG,
            "Starting Delivery Boy listener..."
        )

        // This flag has the same role as in listenForNewOrders and belongs only to this listener.
        var isFirstSnapshot = true

        listenerRegistrations += firestore.collection("orders")
            .whereEqualTo(
                "deliveryBoyId",
                deliveryBoyUid
            )
            .addSnapshotListener { snapshot, exception ->

                if (exception != null) {
                    Log.e(
                        TAG,
                        "Delivery listener error",
                        exception
                    )
                    return@addSnapshotListener
                }

                snapshot ?: return@addSnapshotListener

                if (isFirstSnapshot) {
                    isFirstSnapshot = false

                    Log.d(
                        TAG,
                        "Existing delivery orders loaded: ${snapshot.size()}"
                    )

                    return@addSnapshotListener
                }

                snapshot.documentChanges.forEach { documentChange ->

                    if (documentChange.type ==
                        DocumentChange.Type.ADDED
                    ) {
                        val document =
                            documentChange.document

                        val orderId =
                            document.getString("orderId")
                                ?: document.id

                        val customerName =
                            document.getString("name")
                                ?: "Customer"

                        val total =
                            document.getDouble("total")

                        val totalText =
                            if (total != null) {
                                "₹$total"
                            } else {
                                ""
                            }

                        Log.d(
                            TAG,
                            "NEW DELIVERY ASSIGNMENT: $orderId"
                        )

                        showDeliveryNotification(
                            orderId = orderId,
                            customerName = customerName,
                            totalText = totalText
                        )
                    }
                }
            }
    }

    /**
     * The query keeps orders whose customerUID equals the UID. Unlike the other listeners, this
     * one notifies on deliveryStatus transitions, not on additions.
     */
    private fun listenForCustomerOrders(
        customerUid: String
    ) {
        if (customerListenerStarted) {
            Log.d(
                TAG,
                "Customer listener already started"
            )
            return
        }

        customerListenerStarted = true

        Log.d(
            TAG,
            "Starting Customer listener..."
        )

        var isFirstSnapshot = true

        listenerRegistrations += firestore.collection("orders")
            .whereEqualTo(
                "customerUID",
                customerUid
            )
            .addSnapshotListener { snapshot, exception ->

                if (exception != null) {
                    Log.e(
                        TAG,
                        "Customer listener error",
                        exception
                    )
                    return@addSnapshotListener
                }

                // A null snapshot without an exception is ignored, and the map stays as it was.
                snapshot ?: return@addSnapshotListener

                if (isFirstSnapshot) {
                    isFirstSnapshot = false

                    // Remember current statuses so later changes can be detected
                    snapshot.documents.forEach { document ->
                        customerDeliveryStatuses[document.id] =
                            document.getString("deliveryStatus")
                                ?: "Not Assigned"
                    }

                    Log.d(
                        TAG,
                        "Existing customer orders loaded: ${snapshot.size()}"
                    )

                    return@addSnapshotListener
                }

                // ADDED changes, whether a new order or one that newly matches, only record their
                // status. REMOVED changes are skipped and leave their entry in the map. MODIFIED
                // changes are compared with the recorded status.
                snapshot.documentChanges.forEach { documentChange ->
                    val document =
                        documentChange.document

                    val documentId =
                        document.id

                    val orderId =
                        document.getString("orderId")
                            ?: documentId

                    val customerName =
                        document.getString("name")
                            ?: "Customer"

                    // A missing deliveryStatus counts as "Not Assigned", the same default the
                    // first snapshot records.
                    val newStatus =
                        document.getString("deliveryStatus")
                            ?: "Not Assigned"

                    // This is null for an order never seen. Null differs from both target
                    // statuses, so such an order notifies on its first modification if it already
                    // holds one of them.
                    val previousStatus =
                        customerDeliveryStatuses[documentId]

                    Log.d(
                        TAG,
                        "Customer Order: $orderId | Old: $previousStatus | New: $newStatus"
                    )

                    if (
                        documentChange.type ==
                        DocumentChange.Type.ADDED
                    ) {
                        customerDeliveryStatuses[documentId] =
                            newStatus

                        return@forEach
                    }

                    if (
                        documentChange.type !=
                        DocumentChange.Type.MODIFIED
                    ) {
                        return@forEach
                    }

                    val total =
                        document.getDouble("total")

                    val totalText =
                        if (total != null) {
                            "₹$total"
                        } else {
                            ""
                        }

                    // Example: the map holds "Packed" and a MODIFIED change brings "Out for
                    // Delivery", so one notification is posted. A later edit to another field
                    // leaves both values "Out for Delivery", and nothing is posted.
                    if (
                        newStatus == "Out for Delivery" &&
                        previousStatus != "Out for Delivery"
                    ) {
                        Log.d(
                            TAG,
                            "🚚 ORDER OUT FOR DELIVERY: $orderId"
                        )

                        showCustomerOutForDeliveryNotification(
                            orderId = orderId,
                            customerName = customerName,
                            totalText = totalText
                        )
                    }

                    // Both checks can pass only for different statuses, so one change posts at
                    // most one customer notification.
                    if (
                        newStatus == "Delivered" &&
                        previousStatus != "Delivered"
                    ) {
                        Log.d(
                            TAG,
                            "✅ ORDER DELIVERED: $orderId"
                        )

                        showCustomerDeliveredNotification(
                            orderId = orderId,
                            customerName = customerName,
                            totalText = totalText
                        )
                    }

                    // The status is stored after the comparisons, so the next change is measured
                    // against this one.
                    customerDeliveryStatuses[documentId] =
                        newStatus
                }
            }
    }

    /**
     * First checks that notifications may be posted. It then builds a tap intent back into this
     * activity, assembles the body, and posts under a fresh id.
     */
    private fun showNewOrderNotification(
        orderId: String,
        customerName: String,
        totalText: String
    ) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). Below that
        // no runtime grant is needed. Without the grant the method returns before building
        // anything.
        val canNotify =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

        if (!canNotify) {
            Log.w(
                TAG,
                "Notification permission not granted"
            )
            return
        }

        // Tapping opens MainActivity. With CLEAR_TOP, any activities above an existing instance in
        // its task are cleared.
        val openIntent =
            Intent(
                this,
                MainActivity::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        // Request code 0 and an equal intent make every notification share one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        // Example: name "Customer", total "₹250.0" and order "A1" give three lines: "Customer:
        // Customer", "Total: ₹250.0" and "Order ID: A1". With an empty total, the middle line is
        // left out.
        var bodyText =
            "Customer: $customerName"

        if (totalText.isNotEmpty()) {
            bodyText += "\nTotal: $totalText"
        }

        bodyText += "\nOrder ID: $orderId"

        // The content text is the collapsed one-line view, and BigTextStyle shows the full body
        // when expanded. PRIORITY_HIGH affects devices before Android 8, and the channel's
        // importance governs later ones.
        val notification =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setSmallIcon(
                    android.R.drawable.ic_dialog_info
                )
                .setContentTitle(
                    "🔔 New Order Received"
                )
                .setContentText(
                    "Customer: $customerName"
                )
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(bodyText)
                )
                .setPriority(
                    NotificationCompat.PRIORITY_HIGH
                )
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        // Each notification takes the next id of a count that starts from the clock, so even two
        // posted in the same millisecond keep their own slots.
        val notificationId =
            notificationIds.incrementAndGet()

        NotificationManagerCompat.from(this)
            .notify(
                notificationId,
                notification
            )

        Log.d(
            TAG,
            "Admin notification shown: $orderId"
        )
    }

    /**
     * Follows the same steps as showNewOrderNotification. Only the title, the collapsed text
     * naming the order, and the log line differ.
     */
    private fun showDeliveryNotification(
        orderId: String,
        customerName: String,
        totalText: String
    ) {
        val canNotify =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

        if (!canNotify) {
            Log.w(
                TAG,
                "Notification permission not granted"
            )
            return
        }

        val openIntent =
            Intent(
                this,
                MainActivity::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        var bodyText =
            "Customer: $customerName"

        if (totalText.isNotEmpty()) {
            bodyText += "\nTotal: $totalText"
        }

        bodyText += "\nOrder ID: $orderId"

        val notification =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setSmallIcon(
                    android.R.drawable.ic_dialog_info
                )
                .setContentTitle(
                    "🚚 New Delivery Assigned"
                )
                .setContentText(
                    "Order $orderId assigned to you"
                )
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(bodyText)
                )
                .setPriority(
                    NotificationCompat.PRIORITY_HIGH
                )
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        val notificationId =
            notificationIds.incrementAndGet()

        NotificationManagerCompat.from(this)
            .notify(
                notificationId,
                notification
            )

        Log.d(
            TAG,
            "Delivery notification shown: $orderId"
        )
    }

    /**
     * The body opens with a fixed sentence. The Customer line is added only for a non-blank name,
     * so an empty name string stored on the order leaves it out.
     */
    private fun showCustomerOutForDeliveryNotification(
        orderId: String,
        customerName: String,
        totalText: String
    ) {
        val canNotify =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

        if (!canNotify) {
            Log.w(
                TAG,
                "Customer notification permission not granted"
            )
            return
        }

        val openIntent =
            Intent(
                this,
                MainActivity::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        var bodyText =
            "Your order is out for delivery."

        if (customerName.isNotBlank()) {
            bodyText += "\nCustomer: $customerName"
        }

        if (totalText.isNotEmpty()) {
            bodyText += "\nTotal: $totalText"
        }

        bodyText += "\nOrder ID: $orderId"

        val notification =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setSmallIcon(
                    android.R.drawable.ic_dialog_info
                )
                .setContentTitle(
                    "🚚 Order Out for Delivery"
                )
                .setContentText(
                    "Your order is out for delivery"
                )
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(bodyText)
                )
                .setPriority(
                    NotificationCompat.PRIORITY_HIGH
                )
                .setCategory(
                    NotificationCompat.CATEGORY_STATUS
                )
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        val notificationId =
            notificationIds.incrementAndGet()

        NotificationManagerCompat.from(this)
            .notify(
                notificationId,
                notification
            )

        Log.d(
            TAG,
            "🚚 Customer Out for Delivery notification shown: $orderId"
        )
    }

    /**
     * Mirrors the out-for-delivery method with delivered wording. It is posted under its own id,
     * so both notifications for one order can be on screen together.
     */
    private fun showCustomerDeliveredNotification(
        orderId: String,
        customerName: String,
        totalText: String
    ) {
        val canNotify =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

        if (!canNotify) {
            Log.w(
                TAG,
                "Customer notification permission not granted"
            )
            return
        }

        val openIntent =
            Intent(
                this,
                MainActivity::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        var bodyText =
            "Your order has been delivered."

        if (customerName.isNotBlank()) {
            bodyText += "\nCustomer: $customerName"
        }

        if (totalText.isNotEmpty()) {
            bodyText += "\nTotal: $totalText"
        }

        bodyText += "\nOrder ID: $orderId"

        val notification =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setSmallIcon(
                    android.R.drawable.ic_dialog_info
                )
                .setContentTitle(
                    "✅ Order Delivered"
                )
                .setContentText(
                    "Your order has been delivered"
                )
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(bodyText)
                )
                .setPriority(
                    NotificationCompat.PRIORITY_HIGH
                )
                .setCategory(
                    NotificationCompat.CATEGORY_STATUS
                )
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        val notificationId =
            notificationIds.incrementAndGet()

        NotificationManagerCompat.from(this)
            .notify(
                notificationId,
                notification
            )

        Log.d(
            TAG,
            "✅ Customer Delivered notification shown: $orderId"
        )
    }

    /**
     * Channels exist only from API 26 (O). Recreating an existing id on each onCreate updates the
     * name and description but keeps the importance the user set.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        CHANNEL_DESCRIPTION
                }

            val notificationManager =
                getSystemService(
                    NotificationManager::class.java
                )

            notificationManager
                .createNotificationChannel(channel)
        }
    }

    /**
     * Asks only on API 33 and later, and only when the permission is missing. The answer is merely
     * logged in onRequestPermissionsResult.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission =
                checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.POST_NOTIFICATIONS
                    ),
                    NOTIFICATION_PERMISSION_REQUEST
                )
            }
        }
    }

    /**
     * The request runs asynchronously. Success and failure are logged, and the token itself is
     * neither logged nor stored.
     */
    private fun getFCMToken() {
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(
                        TAG,
                        "FCM token failed",
                        task.exception
                    )
                    return@addOnCompleteListener
                }

                Log.d(
                    TAG,
                    "FCM token received"
                )
            }
    }

    /**
     * The framework onActivityResult is deprecated, hence the suppression. Only the file chooser
     * request is handled here.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )

        if (requestCode == FILE_CHOOSER_REQUEST) {
            val clipData = data?.clipData

            val results =
                if (
                    resultCode == Activity.RESULT_OK &&
                    clipData != null
                ) {
                    // Several selected files come as ClipData, each item with its own URI.
                    Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                } else if (
                    resultCode == Activity.RESULT_OK &&
                    data?.data != null
                ) {
                    // The null check in the branch condition makes this non-null assertion hold.
                    arrayOf(data.data!!)
                } else {
                    // A cancel, or a result with no URI, gives null, which the WebView treats as
                    // no selection.
                    null
                }

            // The pending chooser callback is answered, then cleared so no later result reaches
            // it.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // The page's pending location request is answered with the user's choice, not remembered.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // grantResults[0] belongs to ACCESS_FINE_LOCATION, the first permission requested. A
            // user who grants only approximate location therefore gives false. An empty array, as
            // from an interrupted request, also gives false.
            val granted =
                grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (granted) {
                Log.d(
                    TAG,
                    "Location permission granted"
                )
            }

            // With no pending callback, this does nothing. Otherwise the page gets the answer for
            // the stored origin, and the pair is cleared.
            pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, granted, false)
            pendingGeolocationOrigin = null
            pendingGeolocationCallback = null
        }

        // The notification permission result is only logged, because every show method checks the
        // permission again before posting.
        if (
            requestCode == NOTIFICATION_PERMISSION_REQUEST &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(
                TAG,
                "Notification permission granted"
            )
        }
    }

    override fun onDestroy() {
        // The WebView is stopped and destroyed before the listeners are removed.
        webView.stopLoading()
        webView.destroy()
        // Removing the registrations stops snapshot callbacks, and therefore notifications, once
        // the activity is gone. A recreated activity starts with fresh flags and an empty status
        // map.
        listenerRegistrations.forEach { it.remove() }
        super.onDestroy()
    }
}
