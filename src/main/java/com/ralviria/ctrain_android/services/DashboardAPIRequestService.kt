/*
 * Runs a one-time background sync as a chain of network requests, where each step starts only
 * after the previous one answers. onCreate starts the chain. onSuccess stores each response in the
 * local Realm database through SyncDBTransaction and starts the next step. onFailed skips the
 * failed step, or on an expired token refreshes the token and restarts from the project list. The
 * order is projects, statuses, sections and section columns; then uploads of unsynced inspections,
 * comments, deleted attachments and new attachment files one at a time; then downloads of
 * staterooms, paged inspection values, attachments and comments, after which the service stops
 * itself. The lists itemlist, commentList and attachmentList hold the rows sent in the current
 * upload, so the success handlers remove exactly those local rows.
 */
package com.ralviria.ctrain_android.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.api.BulkAPI
import com.ralviria.ctrain_android.api.CTrainAPI
import com.ralviria.ctrain_android.api.CommonAPI
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.BulkHelper
import com.ralviria.ctrain_android.helpers.ImageHelper
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.InspectionData
import com.ralviria.ctrain_android.models.Login
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.SectionColumn
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.models.User

import io.realm.RealmObject

/**
 * Acts as its own Volley listener: every request gets this service and the shared
 * errorResponseHandler, and the request code passed in picks the branch of onSuccess or onFailed
 * that runs next.
 */
class DashboardAPIRequestService : Service(), VolleyResponseHandler {
    /**
     * Shared by every request; each request method sets on it the code of the request it is about
     * to queue. Only one request of the chain is queued at a time, so the code it holds is that of
     * the request in flight.
     */
    private lateinit var errorResponseHandler: ErrorResponseHandler
    private lateinit var requestQueue: RequestQueue
    private lateinit var applicationClass: ApplicationClass
    private lateinit var dbTransaction: SyncDBTransaction<RealmObject>
    private var bulkJSON: String? = ""
    private val imageFileName: String? = ""
    /**
     * True while a token refresh is out. It is set in onFailed and cleared when the refresh
     * succeeds, so another expired-token failure in the meantime takes the skip branch instead of
     * starting a second refresh.
     */
    private var isRetrievingToken = false
    private var currentRequest = 0
    /**
     * Unsynced inspections gathered for the current bulk upload; handleSyncInspection deletes
     * exactly these local rows once the server answers.
     */
    private var itemlist: MutableList<StateroomInspection?>? = null
    /**
     * Used twice in a row: first for the rows from getDeletedObjects, then, after bulkAttachment
     * clears it, for the unsynced attachments uploaded one by one by index.
     */
    private var attachmentList: MutableList<Attachment?>? = null
    private var commentList: MutableList<StateroomComment?>? = null
    private var deletedAttachmentList: MutableList<Attachment?>? = null
    /**
     * Index into attachmentList of the file being uploaded; the upload step ends once it passes
     * the last index.
     */
    private var attachmentPosition = 0
    private var selectedProject: Project? = null
    private lateinit var user: User
    /**
     * Page number sent with the grouping values request; starts at 1 and is reset to 1 after every
     * stateroom list response.
     */
    private var offset = 1
    /**
     * The lists are created before the first request goes out because the response handlers clear
     * and fill them. setSelectedProject runs before the chain starts because later steps read
     * selectedProject.
     */
    override fun onCreate() {
        super.onCreate()
        // The !! throws if the application instance is not set up when the service starts.
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        dbTransaction = SyncDBTransaction(this)
        errorResponseHandler = ErrorResponseHandler(this)
        itemlist = ArrayList()
        attachmentList = ArrayList()
        deletedAttachmentList = ArrayList()
        commentList = ArrayList()
        setSelectedProject()
        requestGetShips()
        // If getFirstObject returns null, the non-null cast throws.
        user = dbTransaction.getFirstObject(User::class.java) as User
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every request of the chain that is still queued or running, found by the tag set
        // on each one, so no late callback continues the chain after the service is gone.
        requestQueue.cancelAll("SERVICE-REQUEST-TAG")
        Log.i(
            "SERVICE TAG",
            "ONDESTROY"
        )
    }

    private fun handleRefreshToken() {
        // After a refresh, the chain starts again from the project list (200), whichever request
        // expired, so every step still runs and the service stops at the end.
        requestGetShips()
    }

    /**
     * Each branch stores its response and then starts the next step, so the chain moves forward
     * only from here and from onFailed. For example, a CODE_GET_SHIP response replaces all Project
     * rows and then asks for statuses.
     */
    override fun onSuccess(requestCode: Int, response: Any) {
        if (requestCode == APIRequestCode.CODE_GET_SHIP) {
            Log.i(
                "DASHBOARD_SERVICES",
                "success project list"
            )
            // All projects are removed before storing, so the local list ends up as exactly the
            // server's list.
            dbTransaction.deleteAll(Project::class.java)
            handleListResponse(response)
            requestGetStatus()
        } else if (requestCode == APIRequestCode.CODE_GET_STATUS) {
            // Status rows are added without clearing old ones first, unlike projects.
            handleListResponse(response)
            requestGetSections()
        } else if (requestCode == APIRequestCode.CODE_GET_SECTIONS) {
            // Only the sections of the current ship are cleared before the new ones are stored;
            // the !! needs shipId to be set.
            dbTransaction.deleteOldInspectionObjects(Section::class.java, "projectId",  applicationClass.shipId!!)
            handleListResponse(response)
            requestGetSectionColumns("")
        } else if (requestCode == APIRequestCode.CODE_GET_SECTION_COLUMNS) {
            dbTransaction.deleteAll(SectionColumn::class.java)
            handleListResponse(response)
            bulkSyncStateroomInspection()
        } else if (requestCode == APIRequestCode.CODE_BULK_STATEROOM_INSPECTIONS) {
            // Runs only after a bulk upload was actually sent, since an empty local list skips
            // straight to comments.
            handleSyncInspection(response)
            showToast("Done syncing inspections...")
            bulkSyncComments()
        } else if (requestCode == APIRequestCode.CODE_BULK_ADD_COMMENT_MULTIPLE) {
            handleSyncComments(response)
            showToast("Done syncing comments...")
            bulkSyncDeleteAttachment()
        } else if (requestCode == APIRequestCode.CODE_BULK_SYNC_DELETE_ATTACHMENTS) {
            // The response body is not read; success alone means the sent deletions were accepted.
            handleDeleteAttachmentResponse()
            bulkAttachment()
        } else if (requestCode == APIRequestCode.CODE_UPLOAD_ATTACHMENT) {
            // The handler gets the position before it is raised, so it updates the attachment just
            // uploaded. The next call then sends the following file or, past the end, moves on to
            // the stateroom list.
            handleSyncAttachment(response, attachmentPosition)
            attachmentPosition++
            requestSyncAttachment(attachmentPosition)
        } else if (requestCode == APIRequestCode.CODE_GET_STATE_ROOM_LIST) {
            // Stateroom rows of the current ship are removed before the fresh list is stored.
            dbTransaction.deleteOldStateroomObjects(
                Stateroom::class.java,
                "projectId",
                applicationClass.shipId!!
            )
            handleListResponse(response)
            // Reset so that the paged grouping-value download starts at page 1.
            offset = 1
            requestGetStateRoomListGroupingValues(applicationClass.shipId!!, "")
        } else if (requestCode == APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES) {
            // The page is stored before its size is checked, so every page, full or not, reaches
            // the database.
            handleGetInspectionListResponse(response)
            val list = response as List<StateroomInspection>
            // a full page means more values may follow, so fetch the next offset
            if (list.size >= 500) {
                // For example, a full page of 500 on offset 1 leads to a request for offset 2.
                // This continues until a page has fewer than 500 rows.
                offset = offset + 1
                requestGetStateRoomListGroupingValues(applicationClass.shipId!!, "")
            } else {
                // A short page ends paging and the chain moves on to attachments.
                requestGetAttachmentsPerStateroom()
            }
        } else if (requestCode == APIRequestCode.CODE_GET_ATTACHMENTS) {
            handleListResponse(response)
            requestGetAttachmentsPerInspection()
        } else if (requestCode == APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION) {
            handleListResponse(response)
            requestGetComments()
        } else if (requestCode == APIRequestCode.CODE_GET_COMMENTS) {
            // Last step of the chain: comments are stored and the service stops itself, which
            // leads to onDestroy.
            handleGetCommentListResponse(response)
            stopSelf()
        } else if (requestCode == APIRequestCode.CODE_REFRESH_TOKEN) {
            // Saves the new token and restarts the chain from the project list.
            handleSuccessfulRefreshToken(response)
        }
    }

    /**
     * An expired-token failure while no refresh runs stores the failed code and starts a token
     * refresh instead of moving on. Any other failure skips the failed step and starts the next one, so one failing
     * request does not stall the rest of the chain.
     */
    override fun onFailed(requestCode: Int, message: String) {
        if (message.equals(
                APIConstants.ERR_EXPIRED_TOKEN,
                ignoreCase = true
            ) && !isRetrievingToken
        ) {
            currentRequest = requestCode
            isRetrievingToken = true
            // This service is passed as the handler, so the refresh answer is taken up by the
            // CODE_REFRESH_TOKEN branches here and in onSuccess.
            ApplicationClass.refreshToken(this)
        } else {
            if (requestCode == APIRequestCode.CODE_GET_SHIP) {
                Log.i(
                    "DASHBOARD_SERVICES",
                    "success project list"
                )
                // Local projects stay as they were, because they are deleted only on a successful
                // response.
                requestGetStatus()
            } else if (requestCode == APIRequestCode.CODE_GET_STATUS) {
                requestGetSections()
            } else if (requestCode == APIRequestCode.CODE_GET_SECTIONS) {
                requestGetSectionColumns("")
            } else if (requestCode == APIRequestCode.CODE_GET_SECTION_COLUMNS) {
                bulkSyncStateroomInspection()
            } else if (requestCode == APIRequestCode.CODE_BULK_STATEROOM_INSPECTIONS) {
                bulkSyncComments()
            } else if (requestCode == APIRequestCode.CODE_BULK_ADD_COMMENT_MULTIPLE) {
                bulkSyncDeleteAttachment()
            } else if (requestCode == APIRequestCode.CODE_BULK_SYNC_DELETE_ATTACHMENTS) {
                bulkAttachment()
            } else if (requestCode == APIRequestCode.CODE_UPLOAD_ATTACHMENT) {
                // A failed upload leaves that attachment row unchanged and unsynced locally, and
                // the chain moves on to the next index.
                attachmentPosition++
                requestSyncAttachment(attachmentPosition)
            } else if (requestCode == APIRequestCode.CODE_GET_STATE_ROOM_LIST) {
                // Uses the selected project's ship code, or an empty string when no project is
                // selected.
                requestGetStateRoomListGroupingValues(
                    selectedProject?.shipCode ?: "",
                    ""
                )
            } else if (requestCode == APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES) {
                // A failed page ends paging; pages already stored are kept.
                requestGetAttachmentsPerStateroom()
            } else if (requestCode == APIRequestCode.CODE_GET_ATTACHMENTS) {
                requestGetAttachmentsPerInspection()
            } else if (requestCode == APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION) {
                requestGetComments()
            } else if (requestCode == APIRequestCode.CODE_GET_COMMENTS) {
                // The chain ends here whether or not comments were stored.
                stopSelf()
            } else if (requestCode == APIRequestCode.CODE_REFRESH_TOKEN) {
                // When the refresh itself fails, the chain stops instead of retrying.
                stopSelf()
            }
        }
    }

    /**
     * First step of the chain, and also the restart point after a token refresh. The code is set
     * on the shared error handler before queuing, so failures come back under CODE_GET_SHIP.
     */
    private fun requestGetShips() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SHIP)
        val request = CommonAPI.getProjects(
            APIRequestCode.CODE_GET_SHIP, this,
            errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Stores any list response as Realm rows. The cast assumes the request parsed the body into
     * RealmObject models.
     */
    private fun handleListResponse(response: Any) {
        dbTransaction.add(response as List<RealmObject>)
    }

    /**
     * The locally unsynced inspections are read before the server page is written and then added
     * again after it. This way, changes not yet uploaded are written after the server copy.
     */
    private fun handleGetInspectionListResponse(response: Any) {
        val serverInspections: MutableList<StateroomInspection> = response as MutableList<StateroomInspection>
        val unsyncedInspections: MutableList<StateroomInspection> = ArrayList<StateroomInspection>()
        val transList: List<RealmObject?>? =
            dbTransaction.getUnsyncObjects(StateroomInspection::class.java)
        if (transList != null) {
            unsyncedInspections.addAll(transList as Collection<StateroomInspection>)
        }
        dbTransaction.add(serverInspections)
        dbTransaction.add(unsyncedInspections)
    }

    /**
     * Same order as for inspections: server comments first, then the local unsynced comments read
     * beforehand.
     */
    private fun handleGetCommentListResponse(response: Any) {
        val serverComments: MutableList<StateroomComment> = response as MutableList<StateroomComment>
        val unsyncedComments: MutableList<StateroomComment> = ArrayList<StateroomComment>()
        val transList: List<RealmObject?>? =
            dbTransaction.getUnsyncObjects(StateroomComment::class.java)
        if (transList != null) {
            unsyncedComments.addAll(transList as Collection<StateroomComment>)
        }
        dbTransaction.add(serverComments)
        dbTransaction.add(unsyncedComments)
    }

    /**
     * Looks up the Project whose shipCode equals applicationClass.shipId. The literal value
     * "shipCode" is treated like having no id. If no row matches, selectedProject stays null and
     * later steps send an empty ship code.
     */
    private fun setSelectedProject() {
        if (applicationClass.shipId != null && !applicationClass.shipId
                .equals("shipCode", ignoreCase = true)
        ) {
            val projectObject: RealmObject? = dbTransaction.getDynamicRealmObject(
                Project::class.java,
                "shipCode",
                applicationClass.shipId!!
            )
            if (projectObject != null) {
                selectedProject = projectObject as Project
            }
        }
    }

    private fun requestGetSections() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SECTIONS)
        val request = CTrainAPI.getSections(
            APIRequestCode.CODE_GET_SECTIONS, this,
            errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * The ship code is passed through to the API unchanged; the chain calls this with an empty
     * string.
     */
    private fun requestGetSectionColumns(shipCode: String) {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SECTION_COLUMNS)
        val request = CTrainAPI.getSectionColumns(
            APIRequestCode.CODE_GET_SECTION_COLUMNS, shipCode, this,
            errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    private fun requestGetStatus() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATUS)
        val request = CTrainAPI.getStatus(
            APIRequestCode.CODE_GET_STATUS, this,
            errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * The !! on accessToken throws if the refresh response carries no token.
     */
    private fun handleSuccessfulRefreshToken(response: Any) {
        ApplicationClass.instance!!.saveToken((response as Login).accessToken!!)
        // A later expired token can start a refresh of its own.
        isRetrievingToken = false
        handleRefreshToken()
    }

    /**
     * Collects unsynced inspections into itemlist and sends them in one bulk request, or skips
     * straight to comments when there are none. The request body is built by BulkHelper from the
     * context, so itemlist only records which rows to delete after success.
     */
    private fun bulkSyncStateroomInspection() {
        // Cleared first so that a rerun after a token restart does not keep rows from an earlier
        // pass.
        itemlist!!.clear()
        val transList: List<RealmObject?>? =
            dbTransaction.getUnsyncObjects(StateroomInspection::class.java)
        if (transList != null) {
            itemlist!!.addAll(transList as Collection<StateroomInspection>)
        }
        if (itemlist != null) {
            if (itemlist!!.size != 0) { // send only if there are unsynced inspections on local
                requestSyncInspections(BulkHelper.formatBulkInspections(applicationContext!!))
            } else { // skip uploading inspections and upload comments instead
                bulkSyncComments()
            }
        } else {
            bulkSyncComments()
        }
    }

    private fun requestSyncInspections(
        inspectionDataList: List<InspectionData>
    ) {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_BULK_STATEROOM_INSPECTIONS)
        val request = BulkAPI.bulkUpdateStatus(
            APIRequestCode.CODE_BULK_STATEROOM_INSPECTIONS, inspectionDataList,
            this, errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Deletes the sent local rows by id and stores the inspections the server returned in their
     * place. An inspection without an id makes the !! throw.
     */
    private fun handleSyncInspection(response: Any) {
        val list: List<StateroomInspection> = response as List<StateroomInspection>
        // delete our synced on server inspections
        for (inspectionData in itemlist!!) {
            dbTransaction.deleteRealmObject(
                StateroomInspection::class.java,
                inspectionData!!.id!!,
                DatabaseConstants.KEY_ID
            )
        }
        itemlist?.clear()
        // add new synced items from server
        dbTransaction.add(list)
    }

    /**
     * Same pattern as the inspection upload: gather unsynced comments, send them in one bulk
     * request, or go on to attachment deletions when there are none.
     */
    private fun bulkSyncComments() {
        commentList!!.clear()
        // add comments list
        val transList: List<RealmObject?>? =
            dbTransaction.getUnsyncObjects(StateroomComment::class.java)
        if (transList != null) {
            commentList!!.addAll(transList as Collection<StateroomComment>)
        }
        if (commentList != null) {
            if (commentList!!.size != 0) {
                requestBulkComments(BulkHelper.formatBulkStateroomComments(applicationContext!!))
            } else {
                bulkSyncDeleteAttachment()
            }
        } else {
            bulkSyncDeleteAttachment()
        }
    }

    private fun requestBulkComments(inspectionDataList: List<InspectionData>) {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_BULK_ADD_COMMENT_MULTIPLE)
        val request = BulkAPI.bulkUpdateCommentsMultiple(
            APIRequestCode.CODE_BULK_ADD_COMMENT_MULTIPLE, inspectionDataList, this,
            errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Deletes the sent local comments by id, then stores the server's returned comments.
     */
    private fun handleSyncComments(response: Any) {
        val list: List<StateroomComment> = response as List<StateroomComment>
        // delete our synced  comments on server
        for (stateroomComment in commentList!!) {
            dbTransaction.deleteRealmObject(
                StateroomComment::class.java,
                stateroomComment!!.id!!,
                DatabaseConstants.KEY_ID
            )
        }
        commentList?.clear()
        // add new synced items from server
        dbTransaction.add(list)
    }

    /**
     * Loads the rows from getDeletedObjects into attachmentList and sends one bulk delete built by
     * BulkHelper. When there are none, it goes on to uploading attachments.
     */
    private fun bulkSyncDeleteAttachment() {
        attachmentList!!.clear()
        val transList: List<RealmObject?>? = dbTransaction.getDeletedObjects(
            Attachment::class.java
        )
        if (transList != null) {
            attachmentList!!.addAll(transList as Collection<Attachment>)
        }
        if (attachmentList != null) {
            if (attachmentList!!.size != 0) {
                requestDeleteAttachment(BulkHelper.formatBulkDeletedAttachment(applicationContext!!))
            } else {
                bulkAttachment()
            }
        } else {
            bulkAttachment()
        }
    }

    private fun requestDeleteAttachment(inspectionDataList: List<InspectionData>) {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_BULK_SYNC_DELETE_ATTACHMENTS)
        val request = BulkAPI.bulkDeleteAttachment(
            APIRequestCode.CODE_BULK_SYNC_DELETE_ATTACHMENTS, inspectionDataList,
            this, errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    private fun handleDeleteAttachmentResponse() {
        // Only the rows that were sent are removed locally once the server has accepted the
        // deletion; one flagged while the request was out stays for the next run.
        for (attachment in attachmentList!!) {
            dbTransaction.deleteRealmObject(
                Attachment::class.java,
                attachment!!.id!!,
                DatabaseConstants.KEY_ID
            )
        }
    }

    /**
     * Refills attachmentList, now with the rows from getUnsyncAttachments, and starts uploading at
     * index 0. With no rows, it goes straight to the stateroom download.
     */
    private fun bulkAttachment() {
        attachmentList!!.clear()
        val transList: List<RealmObject?>? = dbTransaction.getUnsyncAttachments(
            Attachment::class.java
        )
        if (transList != null) {
            attachmentList!!.addAll(transList as Collection<Attachment>)
        }
        if (attachmentList != null) {
            if (attachmentList!!.size != 0) {
                // Reset so that each upload pass starts at the first file.
                attachmentPosition = 0
                requestSyncAttachment(attachmentPosition)
            } else {
                requestGetStateRoomList(selectedProject?.shipCode ?: "")
            }
        } else {
            requestGetStateRoomList(selectedProject?.shipCode ?: "")
        }
    }

    /**
     * Uploads the attachment at the given index, or moves on to the stateroom list once the index
     * is past the end. For example, with 3 attachments, indexes 0, 1 and 2 upload; index 3 fails
     * the check 3 + 1 <= 3, so the chain moves on.
     */
    private fun requestSyncAttachment(attachmentPosition: Int) {
        if (attachmentPosition + 1 <= attachmentList!!.size) {
            val attachment: Attachment? = attachmentList!!.get(attachmentPosition)
            // The full path is the attachment folder, a slash, then the row's stored filenamePath.
            val imageFilePath: String = String.format(
                "%s/%s",
                ImageHelper.getAttachmentPath(applicationContext),
                attachment!!.filenamePath
            )
            errorResponseHandler.setRequestCode(APIRequestCode.CODE_UPLOAD_ATTACHMENT)
            // The parentId !! throws for an attachment without a parent; a missing stateroomId is
            // sent as an empty string.
            val request = CTrainAPI.uploadAttachments(
                APIRequestCode.CODE_UPLOAD_ATTACHMENT,
                attachment.parentId!!,
                imageFilePath,
                if (attachment.stateroomId != null) attachment.stateroomId!! else "",
                this,
                errorResponseHandler
            )
            request.setTag("SERVICE-REQUEST-TAG")
            requestQueue.add(request)
        } else {
            requestGetStateRoomList(selectedProject?.shipCode ?: "")
        }
    }

    /**
     * Renames the local file to the server's file name, then replaces the local row with one that
     * carries the server's values.
     */
    private fun handleSyncAttachment(
        response: Any,
        attachmentPosition: Int
    ) {
        val uploadedAttachment: Attachment = response as Attachment
        // replace the local attachment with the one stored on the server
        ImageHelper.renameFile(
            applicationContext,
            attachmentList!!.get(attachmentPosition)!!.filenamePath!!, uploadedAttachment.filenamePath!!
        )
        // The row is deleted under its old local id. This must happen before the id below changes
        // the id on the same object.
        dbTransaction.deleteRealmObject(
            Attachment::class.java,
            attachmentList!!.get(attachmentPosition)!!.id!!,
            DatabaseConstants.KEY_ID
        )
        // The same object from the list is reused: it is given the server's id, path and parent
        // id, marked as synced, and stored again.
        val newAttachmentObject: Attachment = attachmentList!!.get(attachmentPosition)!!
        newAttachmentObject.id = uploadedAttachment.id
        newAttachmentObject.filenamePath = uploadedAttachment.filenamePath
        newAttachmentObject.parentId = uploadedAttachment.parentId
        newAttachmentObject.isSync = true
        dbTransaction.add(newAttachmentObject)
    }

    private fun requestGetStateRoomList(shipCode: String) {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATE_ROOM_LIST)
        val request = CTrainAPI.getStateroomList(
            APIRequestCode.CODE_GET_STATE_ROOM_LIST,
            shipCode, this, errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Sends the current offset as the page number; onSuccess raises it while pages come back full.
     * The chain always passes an empty stateroom number.
     */
    private fun requestGetStateRoomListGroupingValues(
        shipCode: String,
        stateroomNo: String
    ) {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES)
        val request =
            CTrainAPI.getStateRoomGroupingListValues(
                APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES,
                shipCode,
                stateroomNo,
                offset.toString(),
                this, errorResponseHandler
            )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Same endpoint as requestGetAttachmentsPerInspection, but with the flag set to true; the
     * chain fetches both in turn.
     */
    private fun requestGetAttachmentsPerStateroom() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_ATTACHMENTS)
        val request = CTrainAPI.getAttachments(
            APIRequestCode.CODE_GET_ATTACHMENTS,
            "", true,
            "", this, errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    private fun requestGetAttachmentsPerInspection() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION)
        val request = CTrainAPI.getAttachments(
            APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION,
            "", false,
            "", this, errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Fetches comments with an empty filter; its answer ends the chain.
     */
    private fun requestGetComments() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_COMMENTS)
        val request = CTrainAPI.getComments(
            APIRequestCode.CODE_GET_COMMENTS,
            "", this, errorResponseHandler
        )
        request.setTag("SERVICE-REQUEST-TAG")
        requestQueue.add(request)
    }

    /**
     * Posting to the main looper lets the toast show whichever thread calls this; it appears 300
     * ms later.
     */
    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            Toast.makeText(
                applicationContext,
                message,
                Toast.LENGTH_SHORT
            ).show()
        }, 300)
    }
}
