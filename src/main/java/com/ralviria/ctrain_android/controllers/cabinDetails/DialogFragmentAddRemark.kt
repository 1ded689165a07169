/*
 * Shows a slide-in dialog for editing a remark on a stateroom, or on one inspection column of a
 * stateroom, along with a horizontal strip of photo attachments. initData reads the mode and ids
 * from the arguments bundle. It then loads the stateroom, the existing comment or inspection, and
 * the matching attachments from the sync DB into attachmentList, a list shared with the adapter.
 * Camera and gallery results put new unsynced attachments at the front of that list, and tapping
 * an attachment either zooms it or, for a delete request, removes it after confirmation. Save
 * writes the comment or inspection, then every listed attachment, and then refreshes the host
 * activity and hides the dialog.
 */
package com.ralviria.ctrain_android.controllers.cabinDetails

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseDialogFragment
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentZoomImage
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.customviews.CustomRecyclerViewIndicator
import com.ralviria.ctrain_android.customviews.CustomTextViewBold
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.DateHelper
import com.ralviria.ctrain_android.helpers.ImageHelper
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject

import java.io.IOException

/**
 * Serves as both the button click listener and the attachment adapter's item listener, so every
 * user action is routed through onClick or onRecyclerItemClick.
 */
class DialogFragmentAddRemark : BaseDialogFragment(), RecyclerViewClickListener<Any> {

    /**
     * True selects stateroom-comment mode; false selects inspection mode, which also reads the
     * inspection, column and section ids from the arguments.
     */
    private var isStateroom: Boolean = true
    /**
     * In viewing mode the save and add buttons get no listeners and attachment taps are ignored,
     * so nothing can be written.
     */
    private var isViewing: Boolean = false
    private var currentActivity: Int? = null
    private lateinit var selectedStateRoom: Stateroom
    private var selectedComment: StateroomComment? = null
    private var inspectionId: String? = null
    private var sectionId: String? = null
    private var columnId: String? = null
    private var columnName: String? = null
    private var selectedInspection: StateroomInspection? = null

    /**
     * Id of the stateroom being edited. It is used to look up the stateroom itself, its comment
     * (by the "listid" field) and, in inspection mode, its attachments.
     */
    private var listId: String? = null

    private lateinit var adapterAttachment: AdapterAttachment

    private lateinit var toBeDeletedFile: Attachment

    private lateinit var dbTransaction: SyncDBTransaction<RealmObject>
    /**
     * The same list instance is handed to AdapterAttachment, so changing it and calling
     * notifyDataSetChanged redraws the strip.
     */
    private lateinit var attachmentList: MutableList<Attachment>
    private var applicationClass: ApplicationClass? = null
    /**
     * Added to the current time when building new attachment ids, so two attachments created
     * within one millisecond still get different ids.
     */
    private var attachmentCounter: Int = 0

    // kept across recreation so the camera result can still be read
    private var outputFileUri: Uri? = null

    companion object {
        /**
         * The bundle becomes the fragment arguments and is read back in initData; it must carry at
         * least "list-id", and in inspection mode also "inspection-id" and "column-section-id".
         */
        fun createInstance(data: Bundle?): DialogFragmentAddRemark {
            val dialog = DialogFragmentAddRemark()
            dialog.arguments = data
            return dialog
        }
    }

    override fun onRecyclerItemClick(position: Int, obj: Any) {
        if (isViewing) {
            return
        }

        // Both a zoom request and a delete request reach this call; handleSelectedUploadedFile
        // tells them apart by position.
        handleSelectedUploadedFile(position, obj)
    }

    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id) {
            R.id.btnAddPhoto -> takeImageIntent()
            R.id.btnAddGallery -> openGalleryIntent()
            // The comment or inspection is written first, then the attachments, and only then is
            // the host refreshed, so the refreshed views can read the saved rows.
            R.id.btnSave -> {
                if (isStateroom) {
                    saveCommentPerStateroom()
                } else {
                    saveCommentPerInspection()
                }
                handleUploadAttachmentOffline()
                closeDialog()
            }
        }
    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun handleRefreshToken() {

    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    override fun initMain() {
        setLayoutId(R.layout.dialog_fragment_add_remarks)
    }

    /**
     * Requires a stateroom row with id listId; selectedStateRoom is lateinit and is read later by
     * the toolbar, saving and new attachments.
     */
    override fun initData(bundle: Bundle?) {
        applicationClass = ApplicationClass.instance
        dbTransaction = SyncDBTransaction(activity!!)

        attachmentList = mutableListOf()
        bundle?.run {
            isStateroom = getBoolean("is-stateroom")
            isViewing = getBoolean("is-viewing")
            listId = getString("list-id")
            currentActivity = getInt("activity-type")

            dbTransaction.getDynamicRealmObject(Stateroom::class.java, DatabaseConstants.KEY_ID, listId!!)?.let {
                selectedStateRoom = it as Stateroom
            }

            // Stateroom mode loads attachments whose parentId is the stateroom id; inspection mode
            // loads those whose parentId is the column id and whose stateroomId matches listId.
            if (isStateroom) {
                dbTransaction.getDynamicRealmObject(StateroomComment::class.java, "listid", listId!!)?.let {
                    selectedComment = it as StateroomComment
                }
                dbTransaction.getAttachmentList(Attachment::class.java, "parentId", selectedStateRoom.id!!)?.also {
                    attachmentList.addAll(it as Collection<Attachment>)
                }
            } else {
                inspectionId = getString("inspection-id")
                dbTransaction.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, inspectionId!!)?.let {
                    selectedInspection = it as StateroomInspection
                }
                columnId = getString("column-section-id")
                sectionId = getString("section-id")
                columnName = getString("column-name")

                dbTransaction.getAttachmentList(Attachment::class.java, "parentId", columnId!!, "stateroomId", listId!!)
                        ?.also {
                            attachmentList.addAll(it as Collection<Attachment>)
                        }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("outputFileUri")
            outputFileUri?.let { Log.i("outputFileUri", it.path + "test instance") }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Adjust-resize shrinks the dialog window when the keyboard opens, so the input fields and
        // save button stay reachable.
        dialog.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("outputFileUri", outputFileUri)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // The animation setters run before the listeners and list are set up, and setViews runs
        // last because it fills fields that depend on data loaded in initData.
        setViewToAnimate(view.findViewById(R.id.rlParent))
        setAnimationEnter(R.anim.anim_slide_in_right)
        setAnimationExit(R.anim.anim_slide_out_right)

        initListeners()
        initRecyclerView()

        setViews()
    }

    private fun setViews() {
        view!!.findViewById<View>(R.id.layoutComment).findViewById<CustomTextViewBold>(R.id.tvFieldLabel).setText(R.string.cabin_comments)

        if (isStateroom) {
            view!!.findViewById<View>(R.id.layoutComment).findViewById<EditText>(R.id.etInputField).setText(selectedComment?.comments ?: "")
            view!!.findViewById<View>(R.id.layoutNumberOfIssue).visibility = View.GONE
        } else {
            view!!.findViewById<View>(R.id.layoutComment).findViewById<EditText>(R.id.etInputField).setText(selectedInspection?.comments ?: "")

            view!!.findViewById<View>(R.id.layoutNumberOfIssue).visibility = View.VISIBLE

            // The number-of-issues row is filled and shown first, and is then hidden again when
            // the inspection status text is "X".
            setNumberOfIssues()

            if (selectedInspection?.statusTxt == "X") {
                view!!.findViewById<View>(R.id.layoutNumberOfIssue).visibility = View.GONE
            }
        }

    }

    private fun setNumberOfIssues() {
        // The field defaults to "1" and is overwritten only by a non-empty qty other than "0"; for
        // example, a stored qty of "0" is shown as "1".
        view!!.findViewById<View>(R.id.layoutNumberOfIssue).findViewById<EditText>(R.id.etInputField).setText("1")
        selectedInspection?.run {
            if (!qty.isNullOrEmpty() && qty != "0") {
                view!!.findViewById<View>(R.id.layoutNumberOfIssue).findViewById<EditText>(R.id.etInputField).setText(qty)
            }
        }
        view!!.findViewById<View>(R.id.layoutNumberOfIssue).findViewById<CustomTextViewBold>(R.id.tvFieldLabel).setText(getString(R.string.cabin_number_of_issues))
        view!!.findViewById<View>(R.id.layoutNumberOfIssue).findViewById<EditText>(R.id.etInputField).inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun initListeners() {
        // initToolbarListener is still called in viewing mode, so the back navigation keeps
        // working.
        if (!isViewing) {
            with(view!!) {
                findViewById<Button>(R.id.btnSave).setOnClickListener(this@DialogFragmentAddRemark)
                findViewById<Button>(R.id.btnAddPhoto).setOnClickListener(this@DialogFragmentAddRemark)
                findViewById<Button>(R.id.btnAddGallery).setOnClickListener(this@DialogFragmentAddRemark)
            }
        }

        initToolbarListener()
    }

    private fun initToolbarListener() {
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_dark)

        // In inspection mode the title joins the stateroom and column names; for example,
        // stateroom "101" with a null colName and columnName "Bath" gives "101-Bath".
        view!!.findViewById<Toolbar>(R.id.toolbar).title =
                if (isStateroom)
                    selectedStateRoom.stateroom
                else
                    String.format("%s-%s", selectedStateRoom.stateroom, selectedInspection?.colName
                            ?: columnName)

        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { hideParent() }
    }

    private fun initRecyclerView() {
        val horizontalLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        adapterAttachment = AdapterAttachment(activity!!.applicationContext, attachmentList, this)
        view!!.findViewById<RecyclerView>(R.id.rvAttachments).layoutManager = horizontalLayoutManager
        view!!.findViewById<RecyclerView>(R.id.rvAttachments).adapter = adapterAttachment

        view!!.findViewById<RecyclerView>(R.id.rvAttachments).addItemDecoration(CustomRecyclerViewIndicator())

        view!!.findViewById<RecyclerView>(R.id.rvAttachments).setHasFixedSize(true)

        // The snap helper makes the horizontal strip settle on one attachment at a time, like a
        // pager.
        with(PagerSnapHelper()) { attachToRecyclerView(view!!.findViewById<RecyclerView>(R.id.rvAttachments)) }
    }

    private fun openGalleryIntent() {
        startActivityForResult(
                Intent.createChooser(
                        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        "Select Picture"), CommonConstants.GALLERY_TARGET_REQUEST_CODE)
    }

    private fun takeImageIntent() {
        // The URI is kept in a field because the camera app writes to it and does not return it;
        // onActivityResult reads it back after the capture.
        outputFileUri = ImageHelper.getImageMainDirectory(activity!!)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)

        startActivityForResult(intent, CommonConstants.CAMERA_TARGET_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so no attachment is added.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == CommonConstants.CAMERA_TARGET_REQUEST_CODE) {
                // A new attachment is added only when ImageHelper.isCamera accepts the returned
                // intent; its path is the file the camera was told to write.
                if (ImageHelper.isCamera(data)) {
                    Log.i("outputFileUri", outputFileUri!!.encodedPath)

                    addNewAttachment(outputFileUri!!.path!!)
                    adapterAttachment.notifyDataSetChanged()
                }
            } else if (requestCode == CommonConstants.GALLERY_TARGET_REQUEST_CODE) {
                handleGallerySelection(data)
            }
        }
    }

    private fun addNewAttachment(fileName: String) {
        // For example, at 1000 ms the first call builds "1000" and a second call in the same
        // millisecond builds "1001" because the counter has grown.
        val timeStamp = (System.currentTimeMillis() + attachmentCounter).toString()
        attachmentCounter++

        val attachment = Attachment()
        attachment.isSync = false
        // The leading "-" marks an attachment as created locally; showDeleteConfirmation checks
        // for it when choosing how to delete.
        attachment.id = String.format("-%s", timeStamp)
        attachment.filenamePath = fileName
        attachment.parentId = selectedStateRoom.id

        // Inserting at index 0 shows the newest attachment first in the strip.
        attachmentList.add(0, attachment)
    }

    private fun handleGallerySelection(data: Intent?) {
        data?.run {
            val selectedImageUri = getData()
            try {
                // Decoding the bitmap acts as a check: if it throws IOException, the catch is
                // taken and no attachment is added.
                MediaStore.Images.Media.getBitmap(activity!!.contentResolver, selectedImageUri)

                addNewAttachment(ImageHelper.getRealPathFromURI(selectedImageUri, activity!!))
                adapterAttachment.notifyDataSetChanged()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Saves every attachment to the DB, first storing newly added images under their id
     */
    private fun handleUploadAttachmentOffline() {
        attachmentList.forEach { file ->
            if (file.filenamePath!!.contains("/")) {
                ImageHelper.handleDownloadImage(activity!!, file.id!!, file.filenamePath!!, true)

                file.filenamePath = String.format("%s.%s", file.id, "png")
                if (isStateroom) {
                    file.parentId = selectedStateRoom.id
                } else {
                    file.parentId = columnId
                    file.stateroomId = selectedStateRoom.id
                }
            }

            // Every attachment in the list is written, including ones loaded from the DB
            // unchanged.
            dbTransaction.add(file)
        }
    }

    /**
     * Saves the stateroom comment to the DB
     */
    private fun saveCommentPerStateroom() {
        var comment = selectedComment
        // When the stateroom has no comment yet, a new one is created with its status flags set to
        // "0".
        if (comment == null) {
            comment = createNewCommentInstance()
        }
        comment.comments = view!!.findViewById<View>(R.id.layoutComment).findViewById<EditText>(R.id.etInputField).text.toString()
        comment.listid = selectedStateRoom.id
        comment.isSync = false
        // An existing comment keeps its id; a new one gets "-" plus the current millis from
        // DateHelper.
        comment.id = selectedComment?.id
                ?: String.format("-%s", DateHelper.getMillisDate())

        dbTransaction.add(comment)
    }

    private fun createNewCommentInstance(): StateroomComment {
        return StateroomComment().apply {
            inspected = "0"
            handover = "0"
            punchlist = "0"
            backtracking = "0"
        }
    }

    /**
     * Saves the inspection comment and number of issues to the DB
     */
    private fun saveCommentPerInspection() {
        // A missing inspection is built from the ids passed in the arguments, so inspection mode
        // needs those extras even when no row exists yet.
        val inspection = selectedInspection ?: createNewInspectionInstance()

        inspection.comments = view!!.findViewById<View>(R.id.layoutComment).findViewById<EditText>(R.id.etInputField).text.toString()
        // The issue count is stored as whatever text the field holds; the field only offers
        // numeric input.
        inspection.qty = view!!.findViewById<View>(R.id.layoutNumberOfIssue).findViewById<EditText>(R.id.etInputField).text.toString()
        inspection.isSync = false

        dbTransaction.add(inspection)
    }

    private fun createNewInspectionInstance() = StateroomInspection().apply {
        id = inspectionId
        sectionId = this@DialogFragmentAddRemark.sectionId
        colId = columnId
        colName = columnName
        shipcode = applicationClass!!.shipId
        projectId = applicationClass!!.shipId
        statusTxt = "0"
        listid = listId
    }

    private fun handleSelectedUploadedFile(position: Int, obj: Any) {
        // A position of -1 is treated as a delete request carrying the attachment; any other
        // position opens the zoom view.
        if (position == -1) {
            toBeDeletedFile = obj as Attachment
            showDeleteConfirmation(toBeDeletedFile)
        } else {
            val value = (obj as Attachment).filenamePath!!
            // A bare file name is resolved under filesDir plus the attachment_path string; for
            // example, "-1000.png" becomes "<filesDir>/<attachment_path>/-1000.png", while a full
            // path is used as it is.
            val actualPath: String = if (!value.contains("/")) {
                String.format("%s/%s/%s", applicationClass!!.filesDir.toString(), getString(R.string.attachment_path), obj.filenamePath!!)
            } else {
                obj.filenamePath!!
            }

            showZoom(actualPath)
        }
    }

    private fun showDeleteConfirmation(attachment: Attachment) {
        val builder = AlertDialog.Builder(activity!!)

        builder.setTitle("Delete Attachment")
        builder.setMessage("Are you sure you want to delete attachment?")
        builder.setPositiveButton("Yes") { dialog, which ->
            toBeDeletedFile = attachment
            // Ids containing "-" take the local path: the attachment is removed from the list, its
            // file is deleted and its row is removed by id. Any other id goes to
            // handleDeleteAttachmentOffline.
            if (toBeDeletedFile.id!!.contains("-")) {
                attachmentList.remove(toBeDeletedFile)
                adapterAttachment.notifyDataSetChanged()

                ImageHelper.deleteFile(activity!!, toBeDeletedFile.filenamePath!!)

                dbTransaction.deleteRealmObject(Attachment::class.java, toBeDeletedFile.id!!, DatabaseConstants.KEY_ID)
            } else {
                handleDeleteAttachmentOffline()
            }
        }

        builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun showZoom(imagePath: String) {
        val bundle = Bundle()
        // DialogFragmentZoomImage reads the absolute image path from the "png" key.
        bundle.putString("png", imagePath)

        DialogFragmentZoomImage.createInstance(bundle).show(fragmentManager, "create dialog")
    }

    private fun handleDeleteAttachmentOffline() {
        // The local file is deleted first, then deleteUploadFileOffline handles the DB row by id,
        // and finally the attachment leaves the list and the strip is redrawn.
        ImageHelper.deleteFile(activity!!, toBeDeletedFile.filenamePath!!)

        val id = toBeDeletedFile.id!!
        dbTransaction.deleteUploadFileOffline(Attachment::class.java, id)

        attachmentList.remove(toBeDeletedFile)
        adapterAttachment.notifyDataSetChanged()
    }

    /**
     * The host is cast to the activity class matching currentActivity; any other value skips the
     * refresh, and the dialog is still hidden.
     */
    private fun closeDialog() {
        // 2005: opened from cabin details, 2004: opened from reports
        when (currentActivity) {
            CommonConstants.ACTIVITY_CABIN_DETAILS -> {
                (activity as ActivityCabinDetails).refreshViews()
            }

            CommonConstants.ACTIVITY_REPORT -> {
                (activity as ActivityReports).refreshViews()
            }
        }

        hideParent()
    }
}
