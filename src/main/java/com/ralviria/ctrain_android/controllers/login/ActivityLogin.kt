/*
 * Runs the sign-in screen. initData takes the shared application object, a Realm-backed sync
 * transaction and the shared Volley queue. initViews reads applicationClass, so it depends on
 * initData having run first; it then either opens the dashboard for a stored session or fills in
 * any known email and wires the login button. A valid click shows the loader and queues a login
 * request tagged TAG_LOGIN, with this activity as the callback. The answer comes back through
 * onSuccess or onFailed under CODE_LOGIN: success stores the session data and opens the dashboard,
 * and failure shows a toast and hides the loader.
 */
package com.ralviria.ctrain_android.controllers.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.widget.Toast

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.api.UserAPI
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.controllers.mainDashboard.ActivityMainDashboard
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Login
import com.ralviria.ctrain_android.models.OAuthentication

import io.realm.RealmObject

import kotlinx.android.synthetic.main.activity_login.*

class ActivityLogin: BaseActivity() {

    // Shared queue; login requests carry TAG_LOGIN so onDestroy can cancel them by tag.
    private lateinit var requestQueue: RequestQueue
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>
    private lateinit var applicationClass: ApplicationClass

    override fun initData(data: Intent) {

        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)

        requestQueue = applicationClass.getRequestQueue()
    }

    override fun initViews() {

        // A stored session skips the form; goToDashboard also finishes this activity.
        if (applicationClass.isLoggedIn())
            goToDashboard()

        // Pre-fills the email field only when the application object already holds an email.
        if (applicationClass.email != null)
            etEmail.setText(applicationClass.email)

        setListeners()
    }

    override fun handleNotification(message: String) {}

    override fun handleRefreshToken() {}

    override fun handleCommonAPI(requestCode: Int) {}

    private fun isValid(): Boolean {

        if (etEmail.text.toString().isEmpty() ||
            !Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString()).matches()){

            etEmail.error = getString(R.string.error_enter_valid_email)
            return false
        }

        // The password is only required to be non-empty; no length or character rule applies.
        if (etPassword.text.toString().isEmpty()){

            etPassword.error = getString(R.string.error_invalid_password)
            return false
        }

        return true
    }

    private fun setListeners(){

        btnLogin.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id) {

            R.id.btnLogin -> {

                // Invalid input returns here, before the loader appears or any request is built.
                if (!isValid())
                    return

                requestLogin()
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_login

    private fun goToDashboard(){
        startActivity(Intent(applicationContext, ActivityMainDashboard::class.java))
        finish()
    }

    // Label and visibility change together; callers hiding the loader pass an empty label.
    private fun showLoader(isVisible: Boolean, message: String){

        tvLoaderLabel.text = message
        llLoaderContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // Sends the raw field text plus the fixed client secret. UserAPI.login receives this activity
    // as its callback target, so the answer returns through onSuccess or onFailed with CODE_LOGIN.
    private fun requestLogin(){

        val authentication = OAuthentication()
        authentication.email = etEmail.text.toString()
        authentication.password = etPassword.text.toString()
        authentication.clientSecret = APIConstants.API_SIGN_IN_SECRET_KEY

        val loadingText = getString(R.string.login_logging_in)
        showLoader(true, loadingText)

        val stringRequest = UserAPI.login(APIRequestCode.CODE_LOGIN, authentication, this)
        stringRequest.tag = APIRequestCode.TAG_LOGIN
        requestQueue.add(stringRequest)
    }

    // Casts the response to Login and saves the token before the user record. The non-null
    // assertions throw if the response lacks an access token, a user or a user id.
    private fun handleSuccessfulLogin(response: Any?){

        val login = response as Login
        saveToken(login)

        val user = login.user
        syncDBTransaction.add(user!!)
        saveUserId(user.id!!)
        saveUserEmail(etEmail.text.toString())
        saveDeviceId()
    }

    private fun saveToken(login: Login) = applicationClass.saveToken(login.accessToken!!)

    private fun saveUserId(userId: String) = applicationClass.saveUserId(userId)

    private fun saveUserEmail(userEmail: String) = applicationClass.saveUserEmail(userEmail)

    // Uses the hardware serial when available, otherwise the Android ID
    @SuppressLint("HardwareIds")
    private fun saveDeviceId(){

        val id = if (Build.SERIAL != Build.UNKNOWN) Build.SERIAL else Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        applicationClass.saveDeviceId(id)
    }

    private fun handleError(message: String){

        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    // Only CODE_LOGIN is acted on; the session data is stored before the dashboard opens.
    override fun onSuccess(requestCode: Int, response: Any) {

        if (requestCode == APIRequestCode.CODE_LOGIN){

            handleSuccessfulLogin(response)
            goToDashboard()
        }
    }

    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)

        // The toast and the hidden loader leave both fields filled, so the user can retry at once.
        if (requestCode == APIRequestCode.CODE_LOGIN){

            handleError(message)
            showLoader(false, "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling by tag stops a pending login from delivering its result to a destroyed
        // activity.
        requestQueue.cancelAll(APIRequestCode.TAG_LOGIN)
    }
}
