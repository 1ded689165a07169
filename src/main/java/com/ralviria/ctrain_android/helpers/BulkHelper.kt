/*
 * Builds bulk sync payloads. Each function reads rows from the local database through
 * SyncDBTransaction, either rows not yet synced or rows marked deleted, and copies selected fields
 * into new InspectionData objects. The helper only reads the source rows, and every call returns a
 * fresh list that is empty when nothing is pending.
 */
package com.ralviria.ctrain_android.helpers

import android.content.Context

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.InspectionData
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection

object BulkHelper {

    fun formatBulkInspections(context : Context) : MutableList<InspectionData> {
        // Unlike the other two functions, there is no empty-list fallback here, so a null result
        // makes the cast throw.
        val inspections = SyncDBTransaction<StateroomInspection>(context).getUnsyncObjects(StateroomInspection::class.java) as Collection<StateroomInspection>
        val data = mutableListOf<InspectionData>()

        for (inspection in inspections) {
            val item = InspectionData()

            item.statusTxt = inspection.statusTxt
            item.listid = inspection.listid
            item.sectionId = inspection.sectionId
            item.colId = inspection.colId
            item.comments = inspection.comments
            item.qty = inspection.qty
            item.isDone = inspection.isDone

            data.add(item)
        }

        return data
    }

    fun formatBulkStateroomComments(context : Context) : MutableList<InspectionData> {
        val stateroomComments = SyncDBTransaction<StateroomComment>(context).getUnsyncObjects(StateroomComment::class.java) ?: mutableListOf()
        val data = mutableListOf<InspectionData>()

        for (comment in stateroomComments) {
            val item = InspectionData()

            item.comments = comment.comments
            item.listid = comment.listid
            item.colId = comment.colId
            // The stored flags use "1" for set. Any other value, null included, becomes "false",
            // so the payload always carries "true" or "false" as text.
            item.inspected = if (comment.inspected == "1") "true" else "false"
            item.backtracking = if (comment.backtracking == "1") "true" else "false"
            item.handover = if (comment.handover == "1") "true" else "false"
            item.punchlist = if (comment.punchlist == "1") "true" else "false"

            data.add(item)
        }

        return data
    }

    fun formatBulkDeletedAttachment(context : Context) : MutableList<InspectionData> {
        // fails when the application instance has not been set
        ApplicationClass.instance!!
        // Only the id of each deleted attachment is copied, and every other InspectionData field
        // keeps its default.
        val attachments = SyncDBTransaction<Attachment>(context).getDeletedObjects(Attachment::class.java) ?: mutableListOf()
        val data = mutableListOf<InspectionData>()

        for (attachment in attachments) {
            val item = InspectionData()

            item.id = attachment.id
            data.add(item)
        }

        return data
    }
}
