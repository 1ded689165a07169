/*
 * Runs the login, session restore, token refresh and logout flows through real activities under
 * Robolectric, against a BackendStub started before each test and stopped after it. Each test
 * builds screens, clicks their views, and then checks four things: the session fields on
 * ApplicationClass, the rows stored in Realm, toasts and dialogs, and the stub's request log.
 * `setUp` must run before any test body, because `backend` and the granted device are only ready
 * after it. The tests share state only through the application singleton and its stored data.
 */
package com.ralviria.ctrain_android

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.controllers.login.ActivityLogin
import com.ralviria.ctrain_android.controllers.login.ActivitySplashScreen
import com.ralviria.ctrain_android.controllers.mainDashboard.ActivityMainDashboard
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.User
import com.ralviria.ctrain_android.services.DashboardAPIRequestService
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import io.realm.RealmObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    /**
     * Assigned anew in `setUp` for every test, so no request log or token carries over between
     * tests.
     */
    private lateinit var backend: BackendStub
    /**
     * A getter rather than a stored value, so after `app.onCreate()` every later read still goes
     * through the current `ApplicationClass.instance`; the `!!` throws if no instance exists.
     */
    private val app get() = ApplicationClass.instance!!

    @Before
    fun setUp() {
        // The stub is started before the device is granted, and both happen before any activity is
        // built in the test bodies.
        backend = TestHost.startBackend()
        TestHost.grantDevice()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun loginFromSplashOpensDashboardAndStaysLoggedIn() {
        val splash = Robolectric.buildActivity(ActivitySplashScreen::class.java).setup().get()
        // With no stored session, the splash screen routes to the login screen and finishes
        // itself.
        assertEquals(ActivityLogin::class.java.name, TestHost.nextScreen(splash))
        assertTrue(splash.isFinishing)

        // `logIn` returns a nullable intent for the screen opened after login, so the next line
        // unwraps it with `!!`.
        val next = TestHost.logIn()
        assertEquals(ActivityMainDashboard::class.java.name, next!!.component!!.className)
        // The app must hold exactly the token the stub issued last, not an older one.
        assertEquals(backend.lastAccessToken, app.accessToken)
        assertEquals(BackendStub.USER_ID, app.userId)
        assertEquals(BackendStub.EMAIL, app.email)
        assertEquals("robolectric-device", app.deviceId)

        // An app restart reopens the stored data; the splash then goes straight to the dashboard.
        app.onCreate()
        // A fresh `SyncDBTransaction` built after `onCreate` reads the user back from Realm, which
        // shows the login was persisted and not only kept in memory.
        val user = SyncDBTransaction<RealmObject>(app).getFirstObject(User::class.java) as User
        assertEquals(BackendStub.EMAIL, user.email)
        val again = Robolectric.buildActivity(ActivitySplashScreen::class.java).setup().get()
        // The same splash screen now goes to the dashboard, because the stored session survived
        // the restart.
        assertEquals(ActivityMainDashboard::class.java.name, TestHost.nextScreen(again))

        // The login screen prefills the saved email.
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        assertEquals(BackendStub.EMAIL, login.findViewById<EditText>(R.id.etEmail).text.toString())
    }

    @Test
    fun invalidInputShowsFieldErrorsWithoutRequest() {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        val email = login.findViewById<EditText>(R.id.etEmail)
        val password = login.findViewById<EditText>(R.id.etPassword)

        // Both the empty text and "abc" must set the same email error, and each click is checked
        // separately.
        for (text in listOf("", "abc")) {
            email.setText(text)
            login.findViewById<View>(R.id.btnLogin).performClick()
            assertEquals(login.getString(R.string.error_enter_valid_email), email.error.toString())
        }

        // Once the email is valid, validation reaches the password check, and an empty password
        // sets its error.
        email.setText(BackendStub.EMAIL)
        password.setText("")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.error_invalid_password), password.error.toString())

        // The pause gives any stray background request time to reach the stub before the checks
        // that no request was made and the loader stayed hidden.
        Thread.sleep(200)
        assertTrue(backend.requestLog.isEmpty())
        assertEquals(View.GONE, login.findViewById<View>(R.id.llLoaderContainer).visibility)
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(BackendStub.EMAIL)
        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // The loader shows as soon as the button is clicked, before the stub answers.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.llLoaderContainer).visibility)

        // `idleUntil` returns whether the condition became true, so a toast that never appears
        // fails here.
        assertTrue(TestHost.idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(BackendStub.ERR_WRONG_LOGIN, ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.llLoaderContainer).visibility)
        // A rejected login leaves no access token in the app.
        assertNull(app.accessToken)
    }

    @Test
    fun expiredTokenIsRefreshedOnce() {
        TestHost.logIn()
        val oldToken = app.accessToken
        backend.expireTokens()

        // The dashboard's first download is answered 400, which starts the refresh.
        Robolectric.buildActivity(ActivityMainDashboard::class.java).setup()
        // A changed token means the refresh finished, and the new token must be the one the stub
        // issued last.
        assertTrue(TestHost.idleUntil { app.accessToken != oldToken })
        assertEquals(backend.lastAccessToken, app.accessToken)
        // This waits for a later download request so that the count below sees every request made
        // after the refresh; the returned flag is ignored.
        TestHost.idleUntil { backend.requestLog.any { it.endsWith("getSectionColumns") } }
        // Exactly one refresh request may appear in the log for this dashboard start.
        assertEquals(1, backend.requestLog.count { it.endsWith("refreshAccessToken") })
    }

    @Test
    fun logoutFromDrawerClearsSessionAndDataThenAnotherUserLogsIn() {
        val dashboard = TestHost.downloadProjects("MV Aurora")
        val db = SyncDBTransaction<RealmObject>(app)
        // The downloaded seed project holds 7 staterooms before logout.
        assertEquals(7, db.getAll(Stateroom::class.java)!!.size)

        dashboard.findViewById<View>(R.id.tvLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the confirmed logout run before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        val stopped = shadowApp.nextStoppedService
        // Logout stops the sync service.
        assertEquals(DashboardAPIRequestService::class.java.name, stopped.component!!.className)
        assertEquals(ActivityLogin::class.java.name, TestHost.nextScreen(dashboard))
        assertFalse(app.isLoggedIn())
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // The refresh token is removed from the default shared preferences under the key
        // "refreshToken".
        assertNull(preferences.getString("refreshToken", null))
        assertNull(app.shipId)
        assertNull(app.userId)
        // The email survives logout, which is what lets the login screen prefill it, as the first
        // test shows.
        assertNotNull(app.email)
        // All four Realm models must be empty after logout.
        for (model in listOf(User::class.java, Project::class.java, Section::class.java, Stateroom::class.java)) {
            assertTrue(db.getAll(model)!!.isEmpty())
        }

        // The second inspector of backend-seed.json sees their own name; no cabin is kept.
        TestHost.logIn("second@example.com", "Second#2024")
        val next = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        // The second user's project list has loaded once the project's picker row exists; no
        // project is picked here.
        assertTrue(TestHost.idleUntil { TestHost.pickerRow(next, "MV Aurora") != null })
        assertEquals("Ben Okafor", next.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("second@example.com", next.findViewById<TextView>(R.id.tvEmail).text.toString())
        assertTrue(db.getAll(Stateroom::class.java)!!.isEmpty())
    }
}
