package com.ralviria.ctrain_android.bases

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View

import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler

import io.realm.RealmObject

import java.lang.reflect.Field

/**
 * A base Fragment class that handles API responses and clears the child fragment manager on detach.
 */
abstract class BaseFragmentActivity : Fragment(), VolleyResponseHandler {

    private var dbTransaction: SyncDBTransaction<*>? = null
    private var imageFileName: String? = null
    private var imageFileId: String? = null

    private var errorResponseHandler: ErrorResponseHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the fragment to be attached; activity is expected to be non-null here.
        dbTransaction = SyncDBTransaction<RealmObject>(activity!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view, savedInstanceState)
    }

    /**
     * Initialize data views
     *
     * @param view the parent view of the fragment
     * @param savedInstanceState bundle instance of the current state the fragment is in after creation
     */
    protected abstract fun initViews(view: View, savedInstanceState: Bundle?)

    /**
     * Clears the child fragment manager reference when the fragment is detached.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            // The field is null when the support library does not declare it, and then nothing is
            // cleared.
            if (sChildFragmentManagerField != null) {
                // Clearing the child manager on detach means a new one is made when the fragment
                // is attached again, rather than reusing one bound to the old host.
                sChildFragmentManagerField.set(this, null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting mChildFragmentManager field", e)
        }

    }

    override fun onSuccess(requestCode: Int, `object`: Any) {

    }

    /**
     * Every failure goes to the subclass, whatever the message is.
     */
    override fun onFailed(requestCode: Int, message: String) {
        handleCommonAPI(requestCode)
    }

    /**
     * Handles the failure of an API request.
     *
     * @param requestCode the object that holds information about the currently performed API request
     */
    abstract fun handleCommonAPI(requestCode: Int)

    companion object {
        private val TAG = "Fragment"

        private val sChildFragmentManagerField: Field?

        init {
            var f: Field? = null
            try {
                // Reflection depends on the private field name. A missing field is logged only
                // once, when the class loads.
                f = Fragment::class.java.getDeclaredField("mChildFragmentManager")
                f!!.setAccessible(true)
            } catch (e: NoSuchFieldException) {
                Log.e(TAG, "Error getting mChildFragmentManager field", e)
            }

            sChildFragmentManagerField = f
        }

        /**
         * Initialize fragment to be used as a passed Fragment
         *
         * @param args the bundle to pass to fragment
         * @return a new [Fragment] holding the given arguments
         */
        fun createInstance(args: Bundle?): Fragment {
            // This returns a plain Fragment and not a subclass, so only the arguments are carried.
            val fragmentPage = Fragment()
            fragmentPage.setArguments(args)
            return fragmentPage
        }
    }

}
