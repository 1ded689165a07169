/*
 * Sets up the app process: on start it records itself as a static instance and installs the
 * default Realm configuration, then serves shared Volley request queues and an image loader that
 * are created on first use. Session values such as tokens, the selected ship, user and device ids
 * are kept in the default SharedPreferences, with each save committed synchronously and each
 * getter reading the stored value again. The companion exposes the static instance, the server
 * URLs and a token-refresh call that reads both stored tokens and enqueues the request.
 */
package com.ralviria.ctrain_android.business

import android.app.Application
import android.preference.PreferenceManager

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.ralviria.ctrain_android.api.UserAPI
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.customviews.CustomLRUBitmapCache
import com.ralviria.ctrain_android.dao.DatabaseMigration
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.OAuthentication
import com.ralviria.ctrain_android.receivers.ConnectivityReceiver

import io.realm.Realm
import io.realm.RealmConfiguration

class ApplicationClass : Application() {

    /**
     * Created by the matching getter on first call and reused for the rest of the process; the
     * getters do no locking.
     */
    private var _requestQueue: RequestQueue? = null
    private var _requestQueueStack: RequestQueue? = null
    private var _imageLoader: ImageLoader? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other setup, because the companion's refreshToken and several
        // getters go through instance and would fail while it is still null.
        instance = this
        Realm.init(applicationContext)
        setRealmConfiguration()
    }

    /**
     * Realm runs DatabaseMigration when the schema version of the file on disk is behind
     * SCHEMA_VERSION, so that constant must be raised whenever a model changes.
     */
    private fun setRealmConfiguration() {
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .name(REALM_NAME)
                .schemaVersion(DatabaseConstants.SCHEMA_VERSION)
                .migration(DatabaseMigration())
                .build())
    }

    fun getRequestQueue(): RequestQueue {
        if (_requestQueue == null) {
            _requestQueue = Volley.newRequestQueue(applicationContext)
        }
        // The !! cannot fail here because the branch above has just filled the field.
        return _requestQueue!!
    }

    fun getRequestQueueStack(): RequestQueue {
        if (_requestQueueStack == null) {
            // Kept separate from the default queue; it is built with an explicitly supplied
            // HurlStack.
            _requestQueueStack = Volley.newRequestQueue(applicationContext, HurlStack())
        }
        return _requestQueueStack!!
    }

    /**
     * Besides the access token, this writes REFRESH_TOKEN again with whatever the refreshToken
     * getter reads now, so the stored refresh token keeps its prior value; if none is stored,
     * putString with null removes the key.
     */
    fun saveToken(accessToken: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putString(ACCESS_TOKEN, accessToken)
        editor.putString(REFRESH_TOKEN, refreshToken)
        editor.commit()
    }

    /**
     * isWithNewFirebaseToken reports whether this key exists, and isUpdateFirebaseToken does the
     * same for the old-token key saved below.
     */
    fun saveNewFirebaseToken(firebaseToken: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putString(NEW_FIREBASE_TOKEN, firebaseToken)
        editor.commit()
    }

    fun saveOldFirebaseToken(firebaseToken: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putString(OLD_FIREBASE_TOKEN, firebaseToken)
        editor.commit()
    }

    fun saveProjectId(projectId: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        // Writes the same SHIP_ID key that saveShipId writes and that both projectId and shipId
        // read, so project id and ship id are one stored value.
        editor.putString(SHIP_ID, projectId)
        editor.commit()
    }

    fun saveDeviceId(deviceId: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putString(DEVICE_ID, deviceId)
        editor.commit()
    }

    fun saveUserId(userId: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putString(USER_ID, userId)
        editor.commit()
    }

    fun saveShipId(shipName: String, projectId: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        // Name and id go into a single commit, so they are written together.
        editor.putString(SHIP_NAME, shipName)
        editor.putString(SHIP_ID, projectId)
        editor.commit()
    }

    fun saveUserEmail(userEmail: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putString(USER_EMAIL, userEmail)
        editor.commit()
    }

    /**
     * Only the key's presence is checked later, so saving any string here, even "false", makes
     * isFirebaseTokenSavedToServer return true.
     */
    fun setFirebaseTokenSaved(isSaved: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
        val editor = preferences.edit()
        editor.putString(IS_TOKEN_SAVED, isSaved)
        editor.commit()
    }

    /**
     * Returns null when no token has been saved or after deleteTokens has run.
     */
    val accessToken: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(ACCESS_TOKEN, null)
        }

    val refreshToken: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            return preferences.getString(REFRESH_TOKEN, null)
        }

    val newFirebaseToken: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(NEW_FIREBASE_TOKEN, null)
        }

    val oldFirebaseToken: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(OLD_FIREBASE_TOKEN, null)
        }

    /**
     * Nothing shown here removes IS_TOKEN_SAVED, so once set this stays true across deleteTokens.
     */
    val isFirebaseTokenSavedToServer: Boolean
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            return preferences.contains(IS_TOKEN_SAVED)
        }

    /**
     * Removes access token, refresh token, ship id, ship name and user id, each in its own commit
     * and only when present; both Firebase tokens, the saved flag, device id and email are kept.
     */
    fun deleteTokens() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        if (preferences.contains(ACCESS_TOKEN)) {
            var editor = preferences.edit()
            editor.remove(ACCESS_TOKEN)
            editor.commit()
        }
        if (preferences.contains(REFRESH_TOKEN)) {
            var editor = preferences.edit()
            editor.remove(REFRESH_TOKEN)
            editor.commit()
        }
        if (preferences.contains(SHIP_ID)) {
            var editor = preferences.edit()
            editor.remove(SHIP_ID)
            editor.commit()
        }
        if (preferences.contains(SHIP_NAME)) {
            var editor = preferences.edit()
            editor.remove(SHIP_NAME)
            editor.commit()
        }
        if (preferences.contains(USER_ID)) {
            var editor = preferences.edit()
            editor.remove(USER_ID)
            editor.commit()
        }
    }

    val isUpdateFirebaseToken: Boolean
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            return preferences.contains(OLD_FIREBASE_TOKEN)
        }

    val isWithNewFirebaseToken: Boolean
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            return preferences.contains(NEW_FIREBASE_TOKEN)
        }

    val projectId: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(SHIP_ID, null)
        }

    val deviceId: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(DEVICE_ID, null)
        }

    val userId: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(USER_ID, null)
        }

    val email: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(USER_EMAIL, null)
        }

    val shipId: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(SHIP_ID, null)
        }

    val shipName: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(instance)
            return preferences.getString(SHIP_NAME, null)
        }

    /**
     * Only the key's presence counts, so after deleteTokens this returns false.
     */
    fun isLoggedIn(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return preferences.contains(ACCESS_TOKEN)
    }


    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        // Stores the listener in a single static field, so each call replaces the previous
        // listener.
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    fun getImageLoader(): ImageLoader {
        // Uses the default queue from getRequestQueue, not the HurlStack queue, and keeps decoded
        // bitmaps in a CustomLRUBitmapCache.
        if (_imageLoader == null) _imageLoader = ImageLoader(getRequestQueue(), CustomLRUBitmapCache())
        return _imageLoader as ImageLoader
    }

    companion object {

        /**
         * Null until onCreate runs; only this class can assign it.
         */
        var instance: ApplicationClass? = null
            private set

        /**
         * These strings are the stored preference keys and the Realm file name, so renaming one
         * leaves values saved under the old name unread.
         */
        private var REALM_NAME = "myrealm.realm"
        private const val MT_REALM_NAME = "myMTRealm.realm"
        private var ACCESS_TOKEN = "accessToken"
        private var REFRESH_TOKEN = "refreshToken"
        private var NEW_FIREBASE_TOKEN = "newFirebaseToken"
        private var OLD_FIREBASE_TOKEN = "oldFirebaseToken"
        private var IS_TOKEN_SAVED = "isTokenSaved"
        private var SHIP_ID = "selectedShipId"
        private var SHIP_NAME = "selectedShipName"
        private var USER_ID = "userId"
        private var DEVICE_ID = "device_id"
        private var USER_EMAIL = "user_email"

        var REQUEST_CODE_REFRESH_TOKEN = 404
            private set

        /**
         * The system property ctrain.domain points the app at another server, such as a stand-in
         * on this machine.
         */
        val domain: String
            get() = System.getProperty("ctrain.domain", "https://backend.example/mobileApi")

        val imageDomain: String
            get() = "$domain/Upload/download"

        /**
         * Fixed, so the ctrain.domain property does not affect weather requests.
         */
        val weatherDomain: String
            get() = "http://api.openweathermap.org/data/2.5"

        /**
         * Function to refresh the access token
         *
         */
        fun refreshToken(volleyResponseHandler: VolleyResponseHandler) {
            // The local name hides the companion property; the !! on the next line throws if
            // onCreate has not yet run.
            val instance = ApplicationClass.instance
            val authentication = OAuthentication()
            authentication.clientSecret = refreshSecretKey
            authentication.refreshToken = instance!!.refreshToken
            authentication.accessToken = instance.accessToken
            // The same handler is given twice, once for success and once wrapped in an
            // ErrorResponseHandler tagged with CODE_REFRESH_TOKEN, so both outcomes reach the
            // caller under that code.
            val request: Request<*> = UserAPI.refreshToken(APIRequestCode.CODE_REFRESH_TOKEN, authentication, volleyResponseHandler, ErrorResponseHandler(APIRequestCode.CODE_REFRESH_TOKEN, volleyResponseHandler)
            )
            // Goes through the default queue, which is created here if no earlier call has made
            // it.
            instance.getRequestQueue().add(request)
        }

        /**
         * Evaluated on every read and sent above as the client secret of the refresh request.
         */
        val refreshSecretKey: String
            get() = "REFRESH_SECRET_KEY_PLACEHOLDER"

        val signInSecretKey: String
            get() = "SIGN_IN_SECRET_KEY_PLACEHOLDER"

    }
}
