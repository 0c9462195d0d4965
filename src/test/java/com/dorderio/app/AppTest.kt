package com.dorderio.app

import android.os.Looper
import com.dorderio.app.model.Cache
import com.dorderio.backend.Backend
import com.dorderio.core.base.sharedPrefs
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app against the backend stand-in on this machine, as the user the test signs in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend().start()
        sharedPrefs().edit().putString("api_url", backend.url).apply()
        // The app starts afresh: no brand kit list is being loaded (an earlier test's may never end)
        Dorderio.repository.pendingBrandKitCalls.clear()
        Dorderio.repository.brandKitCallResults.clear()
        fetchConfig()
    }

    @After
    fun stopBackend() = backend.stop()

    fun fetchConfig() = runBlocking {
        Dorderio.config = null
        Dorderio.configRepository.fetchRemoteConfig()
    }

    /**
     * Signs in the user with this record, as registration does: the token, the email, the record.
     */
    fun signIn(user: JSONObject, emailValidated: Boolean = true) {
        val token = backend.addUser(user)
        sharedPrefs().edit().putString("prefsKeyJwtToken", token).putString("user_email", user.getString("email"))
            .putBoolean("validated", emailValidated).apply()
        Cache.storeUserDetails(user)
    }

    fun user(id: String, plan: String) = JSONObject().put("id", id).put("email", "$id@mail.example").put("plan", plan)

    /**
     * Runs the block while the backend holds its answers to the call ("POST cards"), so that the
     * block sees the app waiting for them however fast the backend is; they go out after it.
     */
    fun whileHeld(call: String, block: () -> Unit) {
        val latch = CountDownLatch(1)
        backend.held[call] = latch
        try {
            block()
        } finally {
            backend.held.remove(call)
            latch.countDown()
        }
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests reach the backend;
     * its clock keeps pace with the wait, so that the app's delays (a screen polling every 50 ms
     * for another screen's answer) run out as they do on a device.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        fail("Timed out")
    }
}
