package com.ralviria.ctrain_android

import android.app.Activity

import com.ralviria.ctrain_android.controllers.login.ActivitySplashScreen

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its host does: the backend stand-in on loopback, the device's grants, then
 * ApplicationClass from the manifest and the launcher screen. Prints the screen that shows.
 * Run by README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // The backend is stopped in finally, so a failed start does not leave it running.
        val backend = TestHost.startBackend()
        try {
            TestHost.grantDevice()
            val splash = Robolectric.buildActivity(ActivitySplashScreen::class.java).setup().get()
            // The splash only routes; the screen it asks for is launched as the system would.
            val next = shadowOf(splash).nextStartedActivity
            // The screen is built with the splash's intent, so its extras reach initData as they
            // would on a device.
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            TestHost.idleUntil { true }
            println("Screen showing: " + screen.javaClass.simpleName)
        } finally {
            backend.stop()
        }
    }
}
