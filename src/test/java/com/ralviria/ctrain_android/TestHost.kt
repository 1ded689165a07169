package com.ralviria.ctrain_android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText

import com.ralviria.ctrain_android.controllers.login.ActivityLogin
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.net.URI

/**
 * The host's part for the tests and AppStart: the backend stand-in on loopback with the domain
 * setting pointing at it, what a device grants, and waiting on the main looper for answers.
 */
object TestHost {

    /** The app reads its domain once, so every stand-in of a run takes the first one's port. */
    private var port = 0

    fun startBackend(): BackendStub {
        val backend = BackendStub()
        val domain = backend.start(port)
        port = URI(domain).port
        System.setProperty("ctrain.domain", domain)
        return backend
    }

    fun grantDevice() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Logs in through the login screen and returns the intent of the screen it opens. */
    fun logIn(email: String = BackendStub.EMAIL, password: String = BackendStub.PASSWORD): Intent? {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    /** The screen the activity started last, as the class name of its intent. */
    fun nextScreen(activity: Activity): String? {
        return shadowOf(activity).nextStartedActivity?.component?.className
    }
}
