/*
 * Routes the app at launch: it opens the dashboard when the application object reports a login and
 * the login screen otherwise, then finishes so the splash screen does not stay in the back stack.
 */
package com.ralviria.ctrain_android.controllers.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.controllers.mainDashboard.ActivityMainDashboard

class ActivitySplashScreen: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate so the theme applies to this activity's window.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        val applicationClass = ApplicationClass.instance!!

        if (applicationClass.isLoggedIn())
            goToPage(ActivityMainDashboard::class.java)
        else
            goToPage(ActivityLogin::class.java)
        finish()
    }

    private fun goToPage(clazz: Class<*>) = startActivity(Intent(applicationContext, clazz))
}
