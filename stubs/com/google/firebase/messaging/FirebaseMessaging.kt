// A plain stand-in for Firebase Cloud Messaging, a push service that is not rebuilt here. It only
// hands out a token made for this install, as a task that completes on the main thread.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken = UUID.randomUUID().toString()

    /**
     * Never fails here; the real token task can fail, for example without a network.
     */
    val token: Task<String>
        get() = Task(installToken, null)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance() = shared
    }
}
