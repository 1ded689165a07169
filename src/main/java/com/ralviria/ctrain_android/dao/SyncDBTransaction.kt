/*
 * Gives Realm-backed reads, writes and deletes for any RealmObject type T, with each method
 * opening the thread's default Realm instance itself and closing it before it returns. Writes run
 * inside executeTransaction. Queries build a RealmQuery from optional filters, where an empty id
 * or value string usually means that filter is skipped. The managed results are then turned into
 * detached copies through copyRealmObject or copyRealmList, so callers can still read them after
 * the instance is closed. The private ForUpdate and ForDelete lookups return managed objects
 * instead, which the delete and soft-delete methods change in their own transactions on the same
 * thread.
 */
package com.ralviria.ctrain_android.dao

import android.content.Context

import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.models.Attachment

import io.realm.Case
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort

class SyncDBTransaction<T : RealmObject>(context: Context) : DBTransaction<T>() {
    /**
     * Set from the constructor argument in the init block at the end of the class.
     */
    private val context: Context

    /**
     * copyToRealmOrUpdate inserts the object or, when a row with the same primary key exists,
     * overwrites that row; the method returns false whatever the outcome.
     */
    override fun add(`object`: T): Boolean {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r -> r.copyToRealmOrUpdate(`object`) }
        realm.close()
        return false
    }

    /**
     * The whole list is written in one transaction, so an exception on any element cancels the
     * transaction and none of the elements are stored.
     */
    override fun add(objects: List<T>): Boolean {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r -> r.copyToRealmOrUpdate(objects) }
        realm.close()
        return false
    }

    /**
     * className plays no part; the isValid check skips an object that has already been removed, so
     * deleteFromRealm is only called on a live row.
     */
    override fun delete(className: Class<out T>, `object`: T): Boolean {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            if (`object`.isValid) {
                `object`.deleteFromRealm()
            }
        }
        realm.close()
        return false
    }

    /**
     * Same write as add: insert, or overwrite by primary key.
     */
    override fun update(`object`: T): Boolean {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r -> r.copyToRealmOrUpdate(`object`) }
        realm.close()
        return false
    }

    override fun isExisting(className: Class<out T>, id: Any): Boolean {
        val realm = Realm.getDefaultInstance()
        // Looks the id up in the class's KEY_ID field, compared as text
        val results = realm.where(className).equalTo(DatabaseConstants.KEY_ID, id.toString()).findAll()
        val existing = results.size > 0
        realm.close()
        return existing
    }

    override fun getAll(className: Class<out T>): List<T>? {
        // The copy made below keeps the data usable after the Realm instance is closed.
        val realm = Realm.getDefaultInstance()
        val objects = realm.where(className).findAll()
        return (if (objects != null) {
            copyRealmList(objects)
        } else null).also { realm.close() }
    }

    /**
     * findFirst gives null on an empty table, so null is returned then; the copy is taken before
     * close runs in also.
     */
    fun getFirstObject(className: Class<out T>): T? {
        val realm = Realm.getDefaultInstance()
        return realm.where(className).findFirst()?.let { copyRealmObject(it) }.also { realm.close() }
    }

    override fun deleteAll(className: Class<out T>) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r -> r.delete(className) }
        realm.close()
    }

    /**
     * Adds a condition only for String or Boolean values, and any other type adds none. For
     * example, value 5 ignores key and returns the first object of the class. Null is returned
     * when nothing matches.
     */
    fun getDynamicRealmObject(className: Class<out T>, key: String, value: Any): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (value is String) {
            result.equalTo(key, value)
        } else if (value is Boolean) {
            result.equalTo(key, value)
        }
        val found = result.findFirst()
        // The copy is made before close because the managed result cannot be read once the
        // instance is closed.
        if (found != null) {
            return copyRealmObject(found).also { realm.close() }
        }
        realm.close()
        return null
    }

    /**
     * Matches like getDynamicRealmObject, but the result stays managed and this method does not
     * close the instance, which keeps the returned object usable for deleteUploadFileOffline's
     * transaction.
     */
    private fun getDynamicRealmObjectForUpdate(className: Class<out T>, key: String, value: Any): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (value is String) {
            result.equalTo(key, value)
        } else if (value is Boolean) {
            result.equalTo(key, value)
        }
        return result.findFirst()
    }

    /**
     * Both conditions must match, and empty strings are compared as they are rather than skipped,
     * unlike the single-key lookups.
     */
    fun getDynamicRealmObject(className: Class<out T>, key: String, id: String,
                              key2: String, value2: String): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className).equalTo(key, id).equalTo(key2, value2)
        return result.findFirst()?.let { copyRealmObject(it) }.also { realm.close() }
    }

    /**
     * An empty id drops the filter, so the call returns a copy of every object of the class.
     */
    fun getDynamicRealmListObject(className: Class<out T>, key: String, id: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (id != "") {
            result.equalTo(key, id)
        }
        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Returns live results tied to the thread's default instance without closing it, so the caller
     * can delete them inside its own transaction.
     */
    private fun getDynamicRealmListObjectForDelete(className: Class<out T>, key: String, id: String): RealmResults<out T> {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (id != "") {
            result.equalTo(key, id)
        }
        return result.findAll()
    }

    /**
     * All comparisons ignore case. projectId is always compared with shipCode, even when shipCode
     * is empty. The id and value2 filters are skipped when they are empty.
     */
    fun getInspectionList(className: Class<out T>, key: String, id: String,
                          key2: String, value2: String, shipCode: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (id.isNotEmpty()) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }
        result.equalTo("projectId", shipCode, Case.INSENSITIVE)
        if (value2.isNotEmpty()) {
            result.equalTo(key2, value2, Case.INSENSITIVE)
        }
        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Runs the same case-insensitive query as getInspectionList: an optional key filter, a
     * required projectId match and an optional key2 filter.
     */
    fun getSoldListFromCommentObjects(className: Class<out T>, key: String, id: String,
                                      key2: String, value2: String,
                                      shipCode: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (id.length > 0) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }
        result.equalTo("projectId", shipCode, Case.INSENSITIVE)
        if (value2.length > 0) {
            result.equalTo(key2, value2, Case.INSENSITIVE)
        }
        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Boolean overload, where the filter is always applied, so false is a real condition rather
     * than a skip.
     */
    fun getDynamicRealmListObject(className: Class<out T>, key: String, id: Boolean): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
                .equalTo(key, id)
        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * When isWithDefault is false, rows whose statusTxt is "0" (in any case) are left out. The
     * results are sorted by colName ascending before they are copied.
     */
    fun getRoomValues(className: Class<out T>, key: String, id: String,
                      key2: String, value2: String, isWithDefault: Boolean): List<T>? {
        var list: List<T>? = null
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)

        if (!id.isEmpty()) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }

        if (!value2.isEmpty()) {
            result.equalTo(key2, value2, Case.INSENSITIVE)
        }

        if (!isWithDefault) {
            result.notEqualTo("statusTxt", "0", Case.INSENSITIVE)
        }

        val resList = result.findAll()
                .sort("colName", Sort.ASCENDING)

        if (resList != null) {
            list = copyRealmList(resList)
        }

        realm.close()
        return list
    }

    /**
     * Keeps rows with isDone "0", statusTxt other than "X" and a non-empty qty, all joined with
     * AND to the optional key filter. No sort is applied.
     */
    fun getRoomValuesBacktracking(className: Class<out T>, key: String, id: String): List<T>? {
        var list: List<T>? = null
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)

        if (!id.isEmpty()) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }

        result.equalTo("isDone", "0", Case.INSENSITIVE)
        result.notEqualTo("statusTxt", "X", Case.INSENSITIVE)
        result.isNotEmpty("qty")

        val resList = result.findAll()

        if (resList != null) {
            list = copyRealmList(resList)
        }

        realm.close()
        return list

    }

    /**
     * Filters by the optional id and value2, then by status labels mapped to statusTxt codes, and
     * sorts according to the sortBy label.
     */
    fun getRoomValuesWithFilter(className: Class<out T>, key: String, id: String,
                                key2: String, value2: String, filterList: List<String>,
                                sortBy: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val statusFilterList = ArrayList<String>()
        val result = realm.where(className)

        if (!id.isEmpty()) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }

        if (!value2.isEmpty()) {
            result.equalTo(key2, value2, Case.INSENSITIVE)
        }

        // Unknown labels add nothing; for example, ["Inspected", "Other"] gives ["X"]. With no
        // labels the default is M and F, so inspected rows only appear when asked for.
        if (!filterList.isEmpty()) {
            // Map filter labels to their status codes
            for (filter in filterList) {
                when (filter) {
                    "Item Missing" -> statusFilterList.add("M")
                    "Fixing Needed" -> statusFilterList.add("F")
                    "Inspected" -> statusFilterList.add("X")
                }
            }
            result.`in`("statusTxt", statusFilterList.toTypedArray(), Case.INSENSITIVE)
        } else {
            result.`in`("statusTxt", arrayOf("M", "F"), Case.INSENSITIVE)
        }

        // Each branch copies its results inside the try, so the copy is finished before finally
        // closes the instance. An unrecognised sortBy sorts by stateroom ascending.
        try {
            when (sortBy) {
                "A-Z" -> return copyRealmList(
                        result.findAll().sort("colName", Sort.ASCENDING))
                "Z-A" -> return copyRealmList(
                        result.findAll().sort("colName", Sort.DESCENDING))
                "Date Modified: Descending" -> return copyRealmList(
                        result.findAll().sort("modifiedDate", Sort.DESCENDING))
                "Date Modified: Ascending" -> return copyRealmList(
                        result.findAll().sort("modifiedDate", Sort.ASCENDING))
                else -> return copyRealmList(
                        result.findAll().sort("stateroom", Sort.ASCENDING))
            }
        } finally {
            realm.close()
        }
    }

    /**
     * Rows flagged isDeleted are excluded, so attachments soft-deleted by deleteUploadFileOffline
     * stay hidden here.
     */
    fun getAttachmentList(className: Class<out T>, key: String, id: String, key2: String, value2: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (!id.isEmpty()) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }
        if (!value2.isEmpty()) {
            result.equalTo(key2, value2, Case.INSENSITIVE)
        }

        result.equalTo("isDeleted", false)

        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Same optional case-insensitive filters as getAttachmentList, without the isDeleted check and
     * with the results ordered by stateroom ascending.
     */
    fun getStateroomList(className: Class<out T>, key: String, id: String,
                         key2: String,
                         value2: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (!id.isEmpty()) {
            result.equalTo(key, id, Case.INSENSITIVE)
        }
        if (!value2.isEmpty()) {
            result.equalTo(key2, value2, Case.INSENSITIVE)
        }

        var list: List<T>? = null
        val resList = result.findAll()
                .sort("stateroom", Sort.ASCENDING)
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Matching here is case-sensitive, unlike the Case.INSENSITIVE queries above; an empty id
     * returns every row.
     */
    fun getSectionColumnList(className: Class<out T>, key: String, id: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (id != "") {
            result.equalTo(key, id)
        }
        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * An empty projectId skips the filter and returns the sections of every project.
     */
    fun getSectionListByProject(className: Class<out T>, projectId: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)

        if (projectId != "") {
            result.equalTo("projectId", projectId)
        }

        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * The copy is detached, so later database changes do not reach it, and edits to it persist
     * only through add or update.
     */
    fun copyRealmObject(`object`: T): T {
        val realm = Realm.getDefaultInstance()
        val model = realm.copyFromRealm(`object`)
        realm.close()
        return model
    }

    /**
     * The parameter is reassigned to the detached copy, which is what the caller gets back.
     */
    fun copyRealmList(objects: List<T>): List<T> {
        var objects = objects
        val realm = Realm.getDefaultInstance()
        objects = realm.copyFromRealm(objects)
        realm.close()
        return objects
    }

    /**
     * Returns copies of rows whose isSync is false, meaning they have not been marked as sent.
     */
    fun getUnsyncObjects(className: Class<out T>): List<T>? {
        var list: List<T>? = null
        val realm = Realm.getDefaultInstance()
        val resList = realm.where(className)
                .equalTo("isSync", false)
                .findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Like getUnsyncObjects but also leaves out soft-deleted rows, so files marked for deletion
     * are not offered for upload.
     */
    fun getUnsyncAttachments(className: Class<out T>): List<T>? {
        var list: List<T>? = null
        val realm = Realm.getDefaultInstance()
        val resList = realm.where(className)
                .equalTo("isSync", false)
                .equalTo("isDeleted", false)
                .findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Case-sensitive form of the five-argument getAttachmentList, with no second filter; deleted
     * rows are still excluded.
     */
    fun getAttachmentList(className: Class<out T>, key: String, id: String): List<T>? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        if (id != "") {
            result.equalTo(key, id)
        }

        result.equalTo("isDeleted", false)

        var list: List<T>? = null
        val resList = result.findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    /**
     * Only the first matching row is removed; other rows with the same key value stay.
     */
    fun deleteRealmObject(className: Class<out T>, id: String, key: String) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // A missing row gives null, so deleting an absent id does nothing.
            val realmObject = realm.where(className).equalTo(key, id).findFirst()
            realmObject?.deleteFromRealm()
        }
        realm.close()
    }

    /**
     * The list must be managed by a Realm on this thread; className plays no part.
     */
    fun deleteRealmList(className: Class<out T>, list: RealmList<T>) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { list.deleteAllFromRealm() }
        realm.close()
    }

    /**
     * An empty id removes the key filter, so every object of the class is deleted.
     */
    fun deleteOldInspectionObjects(className: Class<out T>, key: String, id: String) {
        val realm = Realm.getDefaultInstance()
        // The results come from the default Realm instance on this thread, so the transaction here
        // can delete them; when the results are empty the transaction is skipped.
        val resList = getDynamicRealmListObjectForDelete(className, key, id)
        if (!resList.isEmpty()) {
            realm.executeTransaction { resList.deleteAllFromRealm() }
        }
        realm.close()
    }

    /**
     * Same steps as deleteOldInspectionObjects; here too an empty id deletes every object of the
     * class.
     */
    fun deleteOldStateroomObjects(className: Class<out T>, key: String, id: String) {
        val realm = Realm.getDefaultInstance()
        val resList = getDynamicRealmListObjectForDelete(className, key, id)
        if (!resList.isEmpty()) {
            realm.executeTransaction { resList.deleteAllFromRealm() }
        }
        realm.close()
    }

    fun deleteUnsyncedInspections(className: Class<out T>) {
        // Uses managed results because copied objects are detached and cannot be removed with
        // deleteAllFromRealm; the transaction runs only when something is to be deleted.
        val realm = Realm.getDefaultInstance()
        // Managed results are needed here; the copied list cannot be deleted from Realm
        val resList = realm.where(className).equalTo("isSync", false).findAll()
        if (!resList.isEmpty()) {
            realm.executeTransaction { resList.deleteAllFromRealm() }
        }
        realm.close()
    }

    /**
     * Removes every row with isSync false, including local edits that were never sent, in one
     * transaction.
     */
    fun deleteUnsyncedComments(className: Class<out T>) {
        val realm = Realm.getDefaultInstance()
        // Managed results are needed here; the copied list cannot be deleted from Realm
        val resList = realm.where(className).equalTo("isSync", false).findAll()
        if (!resList.isEmpty()) {
            realm.executeTransaction { resList.deleteAllFromRealm() }
        }
        realm.close()
    }

    /**
     * Returns copies of soft-deleted rows, such as attachments marked by deleteUploadFileOffline.
     */
    fun getDeletedObjects(className: Class<out T>): List<T>? {
        var list: List<T>? = null
        val realm = Realm.getDefaultInstance()
        val resList = realm.where(className)
                .equalTo("isDeleted", true)
                .findAll()
        if (resList != null) {
            list = copyRealmList(resList)
        }
        realm.close()
        return list
    }

    fun deleteUploadFileOffline(className: Class<out T>, uploadedId: String) {
        val realm = Realm.getDefaultInstance()
        // The object must stay managed, so the ForUpdate variant is used instead of a copying
        // lookup; setting fields on a detached copy would not persist. The cast assumes the class
        // is Attachment; an id with no stored row changes nothing.
        val uploadFile = getDynamicRealmObjectForUpdate(className,
                DatabaseConstants.KEY_ID, uploadedId) as Attachment?
        if (uploadFile != null) realm.executeTransaction { r ->
            uploadFile.isDeleted = true
            // Clearing isSync puts the row back into the unsynced set. isDeleted true keeps it out
            // of getUnsyncAttachments and the attachment lists, and makes getDeletedObjects return
            // it.
            uploadFile.isSync = false
        }
        realm.close()
    }

    /**
     * Stores the constructor's context in the private field.
     */
    init {
        this.context = context
    }
}
