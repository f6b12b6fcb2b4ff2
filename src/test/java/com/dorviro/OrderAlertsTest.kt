/*
 * Tests the order notifications MainActivity raises from Firestore snapshots. Each test writes
 * documents to the orders collection and launches the activity. After every write it idles the
 * main looper, so snapshot callbacks and the notifications they post have run before the active
 * notifications are read back. Notifications are compared in id order by title and body. The
 * JavaScript bridge is called directly, as the page would call it, to set the delivery boy or
 * customer uid that starts the other listeners.
 */
package com.dorviro

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Jobs 5 to 8: the notifications that orders raise. Orders are written to the in-memory Firestore
 * as the shop's web app writes them; each test uses its own order ids and uids.
 */
@RunWith(RobolectricTestRunner::class)
class OrderAlertsTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: after terminate() the next getInstance() is a new client, so
     * each use must look it up again.
     */
    private val orders get() = FirebaseFirestore.getInstance().collection("orders")

    /** Activities of earlier tests are never destroyed, so they keep their listeners: cut them off. */
    @Before
    fun freshFirestore() = FirebaseFirestore.getInstance().terminate()

    /**
     * Set by launch(); a test that recreates the activity needs it after launch returns.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The grant is made before the activity is built, so its first permission check already sees
     * it. canNotify false leaves the permission ungranted to test that path.
     */
    private fun launch(canNotify: Boolean = true): MainActivity {
        if (canNotify) shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = application.packageManager.getLaunchIntentForPackage("com.dorviro")!!
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * set replaces the whole document, so each call must repeat every field meant to stay. The
     * idle delivers the resulting snapshots and notifications before the next step.
     */
    private fun put(id: String, vararg fields: Pair<String, Any?>) {
        orders.document(id).set(mapOf(*fields))
        idle()
    }

    private fun MainActivity.webView() =
        findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * The object registered as Android is the one page JavaScript calls, so calling it here stands
     * for the page.
     */
    private fun MainActivity.bridge() =
        shadowOf(webView()).getJavascriptInterface("Android") as MainActivity.WebAppBridge

    /** The notifications shown, in the order of their ids. */
    private fun posted(): List<Notification> =
        application.getSystemService(NotificationManager::class.java).activeNotifications
            .sortedBy { it.id }.map { it.notification }

    /** Each posted notification as its title and big text. */
    private fun shown() = posted().map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}|${it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}"
    }

    /**
     * A missing title would read as the text null, since toString on a null CharSequence gives
     * that.
     */
    private fun titles() = posted().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private fun logged(message: String) =
        ShadowLog.getLogsForTag("PrintShopFCM").any { it.msg == message }

    @Test
    fun adminIsToldOfEachOrderAddedAfterLaunch() {
        // Written before launch, so it is only in the first snapshot, which must raise nothing.
        put("admin-old", "orderId" to "ORD-0", "name" to "Ravi", "total" to 99)
        launch()
        assertEquals(emptyList<String>(), shown())

        put("admin-1", "orderId" to "ORD-1", "name" to "Asha", "total" to 150)
        // The same id again arrives as MODIFIED and raises nothing. The alert keeps the first
        // total: 150 is read as a Double and shown as ₹150.0.
        put("admin-1", "orderId" to "ORD-1", "name" to "Asha", "total" to 175) // a change, not a new order
        assertEquals(
            listOf("🔔 New Order Received|Customer: Asha\nTotal: ₹150.0\nOrder ID: ORD-1"),
            shown()
        )

        // An activity made again, as on rotation, leaves no listener behind to alert twice.
        controller.recreate()
        idle()
        // One new order after recreation must bring the count to two. A listener left behind by
        // the old activity would make it three.
        put("admin-3", "name" to "Asha")
        assertEquals(2, posted().size)
    }

    @Test
    fun adminAlertFallsBackAndEachOrderKeepsItsOwn() {
        launch()
        // A non-numeric total reads as null and its line is left out, a missing name shows as
        // Customer, and a missing orderId falls back to the document id.
        put("admin-2", "total" to "a lot")
        assertEquals(listOf("🔔 New Order Received|Customer: Customer\nOrder ID: admin-2"), shown())

        // Many orders at once, posted within the same millisecond, each keep their notification.
        repeat(50) { orders.document("admin-many-$it").set(mapOf("name" to "Bulk")) }
        // All fifty writes queue before a single idle. Fifty plus the earlier order gives 51,
        // which holds only if no two share a notification id.
        idle()
        assertEquals(51, posted().size)
    }

    @Test
    fun deliveryBoyIsToldOfOrdersNewlyAssignedToHim() {
        // Assigned before launch, so it is in the delivery listener's first snapshot and must not
        // alert.
        put("delivery-old", "orderId" to "D-0", "deliveryBoyId" to "boy-1")
        val activity = launch()
        // A new order, so it raises the admin alert, the first of the two titles expected below.
        put("delivery-1", "orderId" to "D-1", "name" to "Asha")

        activity.bridge().setDeliveryBoyId("boy-1")
        // Runs whatever the bridge call posted, including the delivery listener's first snapshot,
        // before the assignment is written.
        idle()
        // Adding deliveryBoyId makes the document newly match the delivery query, an ADDED change
        // that alerts; for the admin listener it is only a modification.
        put("delivery-1", "orderId" to "D-1", "name" to "Asha", "deliveryBoyId" to "boy-1")

        assertEquals(listOf("🔔 New Order Received", "🚚 New Delivery Assigned"), titles())
        // The delivery alert's body is checked in EXTRA_TEXT, not in the big text the other alerts
        // use.
        assertEquals("Order D-1 assigned to you", posted().last().extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun bridgeIgnoresBlankUidsOtherPagesAndASecondUid() {
        val activity = launch()
        val bridge = activity.bridge()

        // A uid of only whitespace is refused as empty.
        bridge.setDeliveryBoyId(" ")
        assertTrue(logged("Empty Delivery Boy UID"))

        // Off the app's origin both setters only log. The check follows the URL the WebView last
        // loaded.
        activity.webView().loadUrl("https://other.example/")
        bridge.setDeliveryBoyId("boy-2")
        bridge.setCustomerId("cust-2")
        assertTrue(logged("Delivery Boy UID ignored for page outside app origin"))
        assertTrue(logged("Customer UID ignored for page outside app origin"))

        activity.webView().loadUrl("https://print-shop.example/deliveries")
        // Back on the app's origin the first uid starts the listener.
        bridge.setDeliveryBoyId("boy-3")
        // A second uid is refused while a listener is already running, so only boy-3 is listened
        // for.
        bridge.setDeliveryBoyId("boy-2")
        assertTrue(logged("Delivery listener already started"))
        idle()

        // A new order raises only the admin alert; the first assignment, to boy-2, must raise
        // nothing.
        put("bridge-1", "deliveryStatus" to "Pending")
        put("bridge-1", "deliveryBoyId" to "boy-2")
        // Only this assignment, to the uid that holds the listener, raises the delivery alert.
        put("bridge-1", "deliveryBoyId" to "boy-3")
        assertEquals(listOf("🔔 New Order Received", "🚚 New Delivery Assigned"), titles())
    }

    @Test
    fun customerIsToldOnceOfOutForDeliveryThenDelivered() {
        // Already Pending when the customer listener starts, so its first snapshot alerts nothing.
        // A total of 80.5 shows as ₹80.5.
        put("customer-1", "orderId" to "C-1", "customerUID" to "cust-1", "deliveryStatus" to "Pending", "total" to 80.5)
        val activity = launch()
        activity.bridge().setCustomerId("cust-1")
        idle()

        // Rewrites every field, since set replaces the document; only deliveryStatus and note
        // vary.
        fun status(id: String, status: String, note: String = "") =
            put(id, "orderId" to "C-1", "customerUID" to "cust-1", "deliveryStatus" to status, "total" to 80.5, "note" to note)

        status("customer-1", "Out for Delivery")
        // A modification that keeps the status raises nothing: only a change to a new status
        // alerts.
        status("customer-1", "Out for Delivery", note = "at the gate") // the same status again
        status("customer-1", "Delivered")
        assertEquals(
            listOf(
                "🚚 Order Out for Delivery|Your order is out for delivery.\nCustomer: Customer\nTotal: ₹80.5\nOrder ID: C-1",
                "✅ Order Delivered|Your order has been delivered.\nCustomer: Customer\nTotal: ₹80.5\nOrder ID: C-1"
            ),
            shown()
        )

        // A new order, even one already out for delivery, and a removed one tell the customer nothing.
        status("customer-2", "Out for Delivery")
        // The removal reaches the listener as REMOVED and must raise nothing. customer-2 arrived
        // as ADDED, so it raised only the admin alert, the last title.
        orders.document("customer-1").delete()
        idle()
        assertEquals(listOf("🚚 Order Out for Delivery", "✅ Order Delivered", "🔔 New Order Received"), titles())
    }

    @Test
    fun notificationsNeedThePermissionAndOpenTheApp() {
        val activity = launch(canNotify = false)
        // Without POST_NOTIFICATIONS the alert is logged and dropped, not kept for later.
        put("permission-1", "name" to "Asha")
        assertEquals(emptyList<String>(), shown())
        assertTrue(logged("Notification permission not granted"))

        val request = shadowOf(activity).lastRequestedPermission
        // Calls the result callback directly with a grant. It only logs, because the shadow's
        // permission state stays unchanged until grantPermissions below.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(logged("Notification permission granted"))

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        put("permission-2", "name" to "Asha")
        // The single alert's tap must open MainActivity through an activity PendingIntent.
        val tap = shadowOf(posted().single().contentIntent)
        assertTrue(tap.isActivity)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
    }
}
