/*
 * Names the fields, sentinel values and schema version of the local database records, so queries
 * and model code spell them one way.
 */
package com.ralviria.ctrain_android.constants

object DatabaseConstants {
    /**
     * Shares its name with CommonConstants.KEY_ID but holds "id", not "key-id"; the import decides
     * which value a caller gets.
     */
    const val KEY_ID = "id"

    /**
     * A sentinel string paired with the label ALL below.
     */
    const val ALL_VALUE = "-1000"
    const val ALL = "All"

    const val SCHEMA_VERSION = 5

    const val KEY_STATEROOM_ID = "stateroomId"
    const val KEY_SECTION_ID = "sectionId"
    const val KEY_LIST_ID = "listid"
    const val KEY_COL_NAME = "colName"
    const val KEY_STATUS_ID = "statusId"
    const val KEY_STATUS_TEXT = "statusTxt"
    const val KEY_DATE_MODIFIED = "modifiedDate"
    const val KEY_IS_DONE = "isDone"
    const val KEY_PARENT_ID = "parentId"
    const val KEY_COLUMN_NAME = "columnName"
    const val KEY_SHIP = "ship"
    const val KEY_SHIP_CODE = "shipCode"
    const val KEY_PROJECT_ID = "projectId"
    const val KEY_STATEROOM = "stateroom"

    /**
     * Done flags are stored as "1"/"0" strings, the same values as CommonConstants.TRUE and FALSE.
     */
    const val KEY_IS_DONE_VALUE = "1"
    const val KEY_IS_DONE_VALUE_FALSE = "0"

    const val KEY_ATTACHMENT_TYPE = "type"

    const val KEY_IS_SYNC = "isSync"
    const val KEY_IS_DELETED = "isDeleted"

    const val KEY_HANDOVER = "handover"
    const val KEY_HANDOVER_VALUE = "1"

    const val ATTACHMENT_VALUE_EMPTY = "EMPTY"
    const val ATTACHMENT_VALUE_HEADER = "Header"
    const val ATTACHMENT_VALUE_COMMERCIAL_INVOICE = "commercial_invoice"
    const val ATTACHMENT_VALUE_ATTACHMENTS = "attachments"
}
