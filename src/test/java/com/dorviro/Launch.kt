package com.dorviro

import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the host's part of a phone's launcher in Robolectric. It takes the launch intent
 * from the manifest, starts the activity it names and prints what the app shows and set up. Not a
 * test: the default test run leaves it out, and the README's start command names it.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        // Sends the app's Log output to the console, so it prints next to the lines below.
        ShadowLog.stream = System.out
        val application = RuntimeEnvironment.getApplication()
        val intent = application.packageManager.getLaunchIntentForPackage("com.dorviro")
            ?: error("The manifest names no launcher activity")

        // setup() runs the activity through create, start, resume and visible, as a tap on the
        // launcher icon would.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the work posted to the main thread, such as the first snapshots and the token
        // callback, before the state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val webView = content.getChildAt(0) as WebView
        val channel = application.getSystemService(NotificationManager::class.java)
            .notificationChannels.single()
        // Null when nothing was requested; it then prints as "nothing".
        val asked = shadowOf(activity).lastRequestedPermission?.requestedPermissions

        println("Launched: ${activity.componentName.className}")
        println("Shows: ${webView.javaClass.simpleName} loading ${shadowOf(webView).lastLoadedUrl}")
        println("Channel: ${channel.id} \"${channel.name}\", importance ${channel.importance}")
        println("Asked for: ${asked?.joinToString() ?: "nothing"}")
    }
}
