package com.ralviria.ctrain_android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.gson.JsonObject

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
import org.robolectric.shadows.ShadowLooper

import io.realm.RealmObject

import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * The host's part for the tests and AppStart: the backend stand-in on loopback with the domain
 * setting pointing at it, what a device grants, and waiting on the main looper for answers.
 */
object TestHost {

    /** The app reads its domain once, so every stand-in of a run takes the first one's port. */
    private var port = 0

    /**
     * The first call passes port 0 and gets a free port; every later call asks for that same port,
     * so the domain set below stays the same for the whole run.
     */
    fun startBackend(): BackendStub {
        val backend = BackendStub()
        val domain = backend.start(port)
        // Takes the port from the returned domain, so a later call can bind it again once this one
        // has stopped.
        port = URI(domain).port
        System.setProperty("ctrain.domain", domain)
        return backend
    }

    /** 520 more values of cabin 7001 (MV Aurora) on the backend, so its values take two pages. */
    fun addSecondValuePage(backend: BackendStub) = backend.addInspections((1..520).map { i ->
        JsonObject().apply {
            addProperty("id", "${40000 + i}"); addProperty("listid", "1001")
            addProperty("col_id", "${9000 + i}"); addProperty("status_txt", "X")
        }
    })

    fun grantDevice() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Gives every run the same device id.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's queued work before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            // Gives work on other threads, such as the backend's answers, time to post back to the
            // main looper.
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
        // The wait's result is ignored: if no screen starts within ten seconds, the line below
        // gives null. The peek leaves the intent in place.
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        // Takes the intent off the queue, so a later nextScreen call sees only screens started
        // after it.
        return shadowOf(login).nextStartedActivity
    }

    /** The screen the activity started last, as the class name of its intent. */
    fun nextScreen(activity: Activity): String? {
        // Takes the intent off the queue, so a second call gives the next started screen or null.
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    /**
     * Logs in, lets the dashboard run its download chain and picks each named project in turn in
     * its picker (the last one stays chosen), waiting each time for the chain's last step.
     */
    fun downloadProjects(vararg projectNames: String): ActivityMainDashboard {
        logIn()
        val dashboard = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        val db = SyncDBTransaction<RealmObject>(dashboard)
        for ((index, name) in projectNames.withIndex()) {
            // The picker is expected to be open after setup for the first name; later names reopen
            // it from the project field.
            if (index > 0) dashboard.findViewById<View>(R.id.tvProject).performClick()
            check(idleUntil { pickerRow(dashboard, name) != null }) { "no picker" }
            // The count taken before the pick lets the wait below see only the sections this
            // project adds.
            val before = db.getAll(Section::class.java)!!.size
            pickerRow(dashboard, name)!!.performClick()
            check(idleUntil { db.getAll(Section::class.java)!!.size > before }) { "no download" }
            // Advances the main looper's clock by 500 ms so that delayed posts from the rest of
            // the chain run.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        return dashboard
    }

    /** The row showing the name in the project picker the activity has open ("create dialog"). */
    fun pickerRow(activity: FragmentActivity, name: String): View? {
        // This is null until the dialog is shown and has a view, so callers poll it through
        // idleUntil.
        val list = activity.supportFragmentManager.findFragmentByTag("create dialog")?.view
            ?.findViewById<RecyclerView>(R.id.rvItems) ?: return null
        return layOut(list).firstOrNull { it.findViewById<TextView>(R.id.tvItemName).text.toString() == name }
    }

    /** Taps the dashboard's tool tile with the name and returns the intent it starts. */
    fun openTool(dashboard: ActivityMainDashboard, name: String): Intent {
        layOut(dashboard.findViewById(R.id.rvTools))
                .first { it.findViewById<TextView>(R.id.tvToolName).text.toString() == name }.performClick()
        return shadowOf(dashboard).nextStartedActivity
    }

    /** Lays a list out tall enough for every row and returns its row views. */
    fun layOut(list: RecyclerView): List<View> {
        // RecyclerView creates views only for rows that fit, so a 20000 px height lets every row
        // of these lists exist. Rows beyond that height get no view and are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The row view at the adapter position, once the list is laid out. */
    fun row(list: RecyclerView, position: Int): View {
        layOut(list)
        // This throws if the position got no view in the layout above.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Downloads MV Aurora and opens the cabin list as the dashboard's "View List" tile does. */
    fun openCabinList(): ActivityCabinList {
        val dashboard = downloadProjects("MV Aurora")
        // Starting the list with the tile's own intent gives it the extras the dashboard sets.
        val list = Robolectric.buildActivity(ActivityCabinList::class.java,
                openTool(dashboard, dashboard.getString(R.string.dashboard_view_list))).setup().get()
        // Runs the work the cabin list posted while it was being set up.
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
