package com.ralviria.ctrain_android.bases

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.controllers.login.ActivityLogin
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.Login
import com.ralviria.ctrain_android.services.DashboardAPIRequestService

import io.realm.Realm

/**
 * Defines the basic set of requirements of an Activity.
 */
abstract class BaseActivity : AppCompatActivity(), View.OnClickListener, VolleyResponseHandler {

    /** The flag used to imply whether the token is being retrieved. */
    private var isRetrievingToken: Boolean = false
    /** The request code of the API request that was interrupted by an expired token. */
    var currentRequest: Int = 0
        /**
         * Only onFailed sets this, when an expired token starts a refresh.
         */
        private set

    /**
     * The layout is set first, then the intent's data is read, then the views are set up, so
     * initViews can rely on what initData stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())

        initData(intent)
        initViews()
    }

    /**
     * @return the layout to be inflated
     */
    abstract fun getLayoutId(): Int

    /**
     * Initialize Data
     *
     * @param data the intent that started the activity
     */
    abstract fun initData(data: Intent)

    /**
     * Initialize Views
     */
    abstract fun initViews()

    abstract fun handleNotification(message: String)

    /**
     * Called after the refreshed access token has been saved.
     */
    protected abstract fun handleRefreshToken()

    /**
     * Called with the request code of any failure whose message is not handled here.
     */
    protected abstract fun handleCommonAPI(requestCode: Int)

    override fun onClick(view: View) {
    }

    /**
     * A subclass that overrides this must pass CODE_REFRESH_TOKEN on to it, or the new token is
     * never saved.
     */
    override fun onSuccess(requestCode: Int, obj: Any) {
        when (requestCode) {
            APIRequestCode.CODE_REFRESH_TOKEN -> handleSuccessfulRefreshToken(obj)
        }
    }

    override fun onFailed(requestCode: Int, message: String) {
        // An expired token starts one refresh. Other requests that fail while it runs are not
        // recorded, and only the first request code is kept in currentRequest.
        if (message.equals(APIConstants.ERR_EXPIRED_TOKEN, true)) {
            if (!isRetrievingToken) {
                currentRequest = requestCode
                isRetrievingToken = true

                ApplicationClass.refreshToken(this)
            }
        } else if (message.equals(APIConstants.ERR_SESSION_EXPIRED, true)) {
            // A session expiry can only end in logout, because that dialog cannot be cancelled.
            showLogoutDialog()
        } else if (message.equals(APIConstants.ERR_FORBIDDEN, true)) {
            showErrorDialog()
        } else {
            // Any message not matched above goes to the subclass along with its request code.
            handleCommonAPI(requestCode)
        }
    }

    /**
     * Handles the successful completion of the refresh token request.
     *
     * @param result the object to be used in the response
     */
    private fun handleSuccessfulRefreshToken(result: Any) {
        // This assumes the refresh answer is a Login with an access token. A null token throws
        // here.
        ApplicationClass.instance!!.saveToken((result as Login).accessToken!!)
        handleRefreshToken()
    }

    /**
     * Shows an error dialog when the request is forbidden.
     */
    private fun showErrorDialog() {
        // This dialog can be cancelled, and its button only dismisses it.
        AlertDialog.Builder(this)
                .setTitle(APIConstants.ERR_ERROR)
                .setMessage(APIConstants.ERR_FORBIDDEN)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok)
                ) { dialog, _ -> dialog.dismiss()
                }
                .show()
    }

    /**
     * Shows a logout dialog when session expires.
     */
    private fun showLogoutDialog() {
        // This dialog cannot be cancelled, so pressing logout is the only way out of it.
        AlertDialog.Builder(this)
                .setTitle(APIConstants.ERR_SESSION_EXPIRED)
                .setMessage(APIConstants.ERR_CONNECTION_PROBLEM)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.logout)
                ) { _, _ ->
                    stopBackgroundService()
                    deleteDB()
                    logout()
                }
                .show()
    }

    /**
     * Stops the background service required for dashboard refreshing.
     */
    fun stopBackgroundService() {
        stopService(Intent(this, DashboardAPIRequestService::class.java))
    }

    /**
     * Deletes every object of the local database.
     */
    fun deleteDB() {
        val realm = Realm.getDefaultInstance()
        // deleteAll empties every class in the default Realm in one transaction.
        realm.executeTransaction { r -> r.deleteAll() }
        // Each getDefaultInstance must be matched by a close, or the instance stays open.
        realm.close()
    }

    /**
     * Logouts the application: clears the tokens and opens the login screen.
     */
    fun logout() {
        ApplicationClass.instance!!.deleteTokens()
        startActivity(Intent(this, ActivityLogin::class.java))
        // Finishing keeps Back from returning to a screen whose data was just deleted.
        finish()
    }
}
