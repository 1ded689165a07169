package com.ralviria.ctrain_android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText

import com.ralviria.ctrain_android.controllers.cabinDetails.ActivityCabinDetails
import com.ralviria.ctrain_android.controllers.cabinList.ActivityCabinList
import com.ralviria.ctrain_android.controllers.login.ActivityLogin
import com.ralviria.ctrain_android.controllers.mainDashboard.ActivityMainDashboard
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import io.realm.RealmObject

import java.net.URI
import java.time.Duration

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

    /** Lays the list out as a screen would and returns the row view at the position. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Logs in, opens the dashboard, picks the project at pickerPosition in its picker (0: MV Aurora)
     * and waits until the dashboard's download chain has stored the sections.
     */
    fun downloadProject(pickerPosition: Int = 0): ActivityMainDashboard {
        logIn()
        val dashboard = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        val fragments = dashboard.supportFragmentManager
        idleUntil { fragments.findFragmentByTag("create dialog")?.view != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        row(fragments.findFragmentByTag("create dialog")!!.view!!.findViewById(R.id.rvItems), pickerPosition).performClick()
        val db = SyncDBTransaction<RealmObject>(RuntimeEnvironment.getApplication())
        idleUntil { db.getAll(Section::class.java)!!.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return dashboard
    }

    /** Opens the cabin list as the dashboard's "View List" tile does. */
    fun openCabinList(pickerPosition: Int = 0): ActivityCabinList {
        val dashboard = downloadProject(pickerPosition)
        row(dashboard.findViewById(R.id.rvTools), 0).performClick()
        val list = Robolectric.buildActivity(ActivityCabinList::class.java,
                shadowOf(dashboard).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    /** Taps the cabin at the position of the list and opens the details screen it asks for. */
    fun openCabinDetails(list: ActivityCabinList, position: Int): ActivityCabinDetails {
        row(list.findViewById(R.id.rvCabin), position).performClick()
        val details = Robolectric.buildActivity(ActivityCabinDetails::class.java,
                shadowOf(list).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return details
    }
}
