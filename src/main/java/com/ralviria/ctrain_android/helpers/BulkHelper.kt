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
        // The cast assumes a non-null result; the other helpers fall back to an empty list
        // instead.
        val inspections = SyncDBTransaction<StateroomInspection>(context).getUnsyncObjects(StateroomInspection::class.java) as Collection<StateroomInspection>
        val data = mutableListOf<InspectionData>()

        for (i in inspections) {
            val d = InspectionData()

            // Only these fields are copied; the inspected and handover flags are left unset.
            d.statusTxt = i.statusTxt
            d.listid = i.listid
            d.sectionId = i.sectionId
            d.colId = i.colId
            d.comments = i.comments
            d.qty = i.qty
            d.isDone = i.isDone

            data.add(d)
        }

        return data
    }

    fun formatBulkStateroomComments(context : Context) : MutableList<InspectionData> {
        val stateroomComments = SyncDBTransaction<StateroomComment>(context).getUnsyncObjects(StateroomComment::class.java) ?: mutableListOf()
        val data = mutableListOf<InspectionData>()

        for (i in stateroomComments) {
            val d = InspectionData()

            d.comments = i.comments
            d.listid = i.listid
            d.colId = i.colId
            // Only the exact string "1" counts as true; null, empty or any other value gives
            // "false".
            d.inspected = if (i.inspected == "1") "true" else "false"
            d.backtracking = if (i.backtracking == "1") "true" else "false"
            d.handover = if (i.handover == "1") "true" else "false"
            // The stored field is punchlist but it is copied into punclist on the outgoing object.
            d.punclist = if (i.punchlist == "1") "true" else "false"

            data.add(d)
        }

        return data
    }

    /**
     * Only deleted attachments are sent, and each one carries just its id.
     */
    fun formatBulkDeletedAttachment(context : Context) : MutableList<InspectionData> {
        // fails when the application instance has not been set
        ApplicationClass.instance!!
        val attachments = SyncDBTransaction<Attachment>(context).getDeletedObjects(Attachment::class.java) ?: mutableListOf()
        val data = mutableListOf<InspectionData>()

        for (i in attachments) {
            val d = InspectionData()

            d.id = i.id
            data.add(d)
        }

        return data
    }
}
