package com.ralviria.ctrain_android.bases

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.controllers.login.ActivityLogin
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.Login
import com.ralviria.ctrain_android.services.DashboardAPIRequestService

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Defines the basic set of requirements of a DialogFragment.
 */

abstract class BaseDialogFragment : DialogFragment(), View.OnClickListener, VolleyResponseHandler {

    private var ivBack: ImageView? = null

    private var tvTitle: TextView? = null

    /** The layout ID of the view. */
    private var layoutId = 0

    /** The view to be animated. */
    private var parentView: View? = null

    /** The animation used when entering. */
    private var animationEnter = R.anim.anim_slide_in_right
    /** The animation used when exiting. */
    private var animationExit = R.anim.anim_slide_out_right

    /** The object that retrieves the application's necessary data. */
    private lateinit var applicationClass: ApplicationClass
    /** The flag used to imply whether the token is being retrieved. */
    private var isRetrievingToken: Boolean = false
    /** The request code of the API request that was interrupted by an expired token. */
    var currentRequest: Int = 0
        private set

    /** The name of the downloaded image file. */
    private var imageFileName: String? = null

    /**
     * The style must be set here, before the dialog is created; the custom dialog keeps its title
     * area, otherwise the title is removed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isCustomDialog())
            setStyle(STYLE_NORMAL, R.style.CustomDialog)
        else
            setStyle(STYLE_NO_TITLE, 0)

        // Runs before onCreateView, so subclasses should call setLayoutId from initMain; otherwise
        // layoutId is still 0 when the layout is inflated.
        initMain()
    }

    /**
     * Declare and Initialize Data
     */
    abstract fun initMain()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are read before the views are set up, so initViews can rely on the data that
        // initData stored.
        initData(arguments)
        initViews(view, savedInstanceState)

        if (hasToolbar()) {
            setUpToolbar(view)
        }
    }

    /**
     * Initialize Data
     *
     * @param args the arguments bundle containing the data be used
     */
    abstract fun initData(args: Bundle?)

    /**
     * Initialize Views
     *
     * @param view the parent view of the fragment
     * @param savedInstanceState the saved bundle from the activity
     */
    abstract fun initViews(view: View, savedInstanceState: Bundle?)

    protected abstract fun isCustomDialog(): Boolean

    /**
     * Checks whether the fragment has a Toolbar.
     *
     * @return the indicator if there is a Toolbar attached to the fragment
     */
    protected abstract fun hasToolbar(): Boolean

    fun setUpToolbar(view: View) {

    }

    /**
     * Runs again each time the dialog returns to the foreground, so the enter animation and
     * viewDidLoad repeat then too.
     */
    override fun onStart() {
        super.onStart()

        showParent()
    }

    /**
     * Sets the Toolbar title.
     *
     * @param title the string title to be set
     */
    fun setToolbarTitle(title: String) {
        // Throws unless tvTitle was assigned before this call.
        tvTitle!!.text = title
    }

    /**
     * Starts the show animation of the parent view.
     */
    private fun showParent() {
        // The 200 ms delay lets the dialog window appear before the enter animation starts. If the
        // fragment is detached within that delay, view is null and the call throws.
        Handler().postDelayed({
            (parentView ?: view)!!.startAnimation(
                    AnimationUtils.loadAnimation(
                            activity, animationEnter))
            view!!.visibility = View.VISIBLE
            // Called only after the view is made visible, so anything in viewDidLoad runs on a
            // shown view.
            viewDidLoad()
        }, 200L)
    }

    /**
     * Starts the hide animation of the parent view.
     */
    fun hideParent() {
        // The exit animation starts after 200 ms and dismiss runs 200 ms later, about 400 ms after
        // the call.
        Handler().postDelayed({
            (parentView ?: view)!!.startAnimation(
                    AnimationUtils.loadAnimation(
                            activity, animationExit))
            Handler().postDelayed({dismiss()}, 200L)
        }, 200L)
    }

    /**
     * Sets the layout ID of the view.
     *
     * @param layoutId the layout to be inflated
     */
    fun setLayoutId(layoutId: Int) {
        this.layoutId = layoutId
    }

    /**
     * Sets the parent view to be animated.
     *
     * @param view the view to be animated
     */
    fun setViewToAnimate(view: View) {
        this.parentView = view
    }

    /**
     * Sets the animation used when entering.
     */
    fun setAnimationEnter(animationEnter: Int) {
        this.animationEnter = animationEnter
    }

    /**
     * Sets the animation used when exiting.
     */
    fun setAnimationExit(animationExit: Int) {
        this.animationExit = animationExit
    }

    fun viewDidLoad() {

    }

    override fun onClick(view: View) {
    }

    override fun onSuccess(requestCode: Int, `object`: Any) {
        when (requestCode) {
            APIRequestCode.CODE_REFRESH_TOKEN -> handleSuccessfulRefreshToken(`object`)
        }
    }

    override fun onFailed(requestCode: Int, message: String) {
        // An expired token starts one refresh. Other requests that fail while it runs are not
        // recorded, and only the first request code is kept in currentRequest.
        if (message.equals(APIConstants.ERR_EXPIRED_TOKEN, true)) {
            if (!isRetrievingToken) {
                currentRequest = requestCode
                // The flag is set before the refresh call, so a failure reported during that call
                // cannot start a second refresh.
                isRetrievingToken = true

                ApplicationClass.refreshToken(this)
            }
        } else if (message.equals(APIConstants.ERR_SESSION_EXPIRED, true)) {
            showLogoutDialog()
        } else if (message.equals(APIConstants.ERR_FORBIDDEN, true)) {
            showErrorDialog()
        } else {
            // Any message not matched above goes to the subclass along with its request code.
            handleCommonAPI(requestCode)
        }
    }

    protected abstract fun handleCommonAPI(requestCode: Int)

    /**
     * Handles the successful completion of the refresh token request.
     *
     * @param result the object to be used in the response
     */
    private fun handleSuccessfulRefreshToken(result: Any) {
        // Assumes the refresh response is a Login with a non-null access token; anything else
        // throws here.
        ApplicationClass.instance!!.saveToken((result as Login).accessToken!!)
        // A later expired token can start a refresh of its own.
        isRetrievingToken = false
        handleRefreshToken()
    }

    protected abstract fun handleRefreshToken()

    /**
     * Shows an error dialog when the request is forbidden.
     */
    private fun showErrorDialog() {
        AlertDialog.Builder(activity!!)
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
        // The dialog cannot be cancelled, so the logout button is the only way out of it.
        AlertDialog.Builder(activity!!)
                .setTitle(APIConstants.ERR_SESSION_EXPIRED)
                .setMessage(APIConstants.ERR_CONNECTION_PROBLEM)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.logout)
                ) { _, _ ->
                    stopBackgroundService()
                    // The background service is stopped first and the tokens are deleted before
                    // the login screen opens.
                    deleteDB()
                    logout()
                }
                .show()
    }

    /**
     * Stops the background service required for dashboard refreshing.
     */
    private fun stopBackgroundService() {
        val serviceIntent = Intent(activity, DashboardAPIRequestService::class.java)
        activity!!.stopService(serviceIntent)
    }

    /**
     * Logouts the application.
     */
    private fun logout() {
        ApplicationClass.instance!!.deleteTokens()
        val loginIntent = Intent(activity, ActivityLogin::class.java)
        startActivity(loginIntent)
        dismiss()
    }

    /**
     * Deletes every object of the local database.
     */
    private fun deleteDB() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r -> r.deleteAll() }
        realm.close()
    }

    /**
     * Saves the image file in the application's local storage.
     *
     * @param result the object containing the bitmap of the downloaded image
     */
    private fun handleDownloadImage(result: Any) {
        val bitmap = result as Bitmap
        // For example, with filesDir "/data/files" and attachment path "img", the directory is
        // "/data/files/img/".
        val path = String.format("%s/%s/",
                ApplicationClass.instance!!.filesDir.toString(),
                getString(R.string.attachment_path))

        // imageFileName must be set before this runs, or it throws.
        val imageFile = File(path, imageFileName!!)
        var outputStream: FileOutputStream? = null

        try {
            val file = File(path)
            if (!file.isDirectory) {
                // Creates any missing parent directories before the output stream is opened.
                file.mkdirs()
            }
            outputStream = FileOutputStream(imageFile)
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Errors from flush or close are logged but not rethrown, just like errors from
            // writing.
            try {
                if (outputStream != null) {
                    outputStream.flush()
                    outputStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

}
