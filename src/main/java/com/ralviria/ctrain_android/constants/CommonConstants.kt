/*
 * Keeps the keys, codes and texts shared across screens in one place, so the code that writes a
 * key and the code that reads it use the same literal; every member is a compile-time constant,
 * inlined where it is used.
 */
package com.ralviria.ctrain_android.constants

object CommonConstants {
    const val GALLERY_TARGET_REQUEST_CODE :Int = 222
    const val CAMERA_TARGET_REQUEST_CODE :Int = 333

    /**
     * The sort values are readable labels rather than short codes, so changing their wording
     * changes the value itself.
     */
    const val KEY_SORT_BY = "key-sort-by"
    const val SORT_ASC = "A-Z"
    const val SORT_DESC = "Z-A"
    const val SORT_DATE_ASC = "Date Modified: Ascending"
    const val SORT_DATE_DESC = "Date Modified: Descending"

    const val OPTION_TYPE_PROJECT = 1001
    const val DATA_KEY_OPTION_TYPE = "option-type"
    const val DATA_KEY_ACTIVITY = "activity-type"

    const val KEY_ID = "key-id"
    const val KEY_LIST_ID = "list-id"
    const val KEY_SECTION_ID = "section-id"
    const val KEY_IS_FOR_VIEWING = "is-viewing"
    const val KEY_IS_STATEROOM = "is-stateroom"

    const val DONE_SAVING_COMMENTS = "Done syncing comments..."
    const val DONE_SAVING_INSPECTIONS = "Done syncing inspections..."

    const val KEY_INSPECTION_ID = "inspection-id"
    const val KEY_COLUMN_NAME = "column-name"
    const val KEY_COLUMN_SECTION_ID = "column-section-id"
    const val KEY_COMMENT_ID = "key-comment-id"
    const val KEY_COMMENTS = "comments"
    const val KEY_QTY = "qty"

//    statuses
    const val TRUE = "1"
    const val FALSE = "0"

    /**
     * Booleans are spelled two ways as strings, "1"/"0" above and "true"/"false" here; a value
     * written in one form never equals the other.
     */
    const val FALSE_VALUE = "false"
    const val TRUE_VALUE = "true"

    /**
     * Single-letter status codes, listed in the same order as the labels below; KEY_STATUS_DEFAULT
     * has the same "0" as FALSE.
     */
    const val KEY_STATUS_INSPECTED = "X"
    const val KEY_STATUS_FIXING = "F"
    const val KEY_STATUS_MISSING = "M"
    const val KEY_STATUS_DEFAULT = "0"

    const val STATUS_INSPECTED = "Inspected"
    const val STATUS_FIXING = "Fixing Needed"
    const val STATUS_MISSING = "Item Missing"
    const val STATUS_NO_STATUS = "No Status"

        const val LOADER_GET_SECTION_COLUMN = "Downloading section column..."
        const val LOADER_GET_STATUS = "Downloading status..."
        const val LOADER_GET_SHIPS = "Downloading projects..."
        const val LOADER_GET_SECTION_LIST = "Downloading sections..."
        const val LOADER_GET_STATE_ROOM = "Downloading staterooms..."
        const val LOADER_GET_COMMENTS = "Downloading comments..."
    const val LOADER_GET_STATE_ROOM_LIST_VALUES = "Downloading stateroom values..."
    const val LOADER_GET_ATTACHMENTS = "Downloading attachments..."

    /**
     * Codes that tell a dialog which screen opened it; ActivityBenchmark passes ACTIVITY_GRAPH
     * under DATA_KEY_ACTIVITY.
     */
    const val ACTIVITY_CABIN_LIST = 2001
    const val ACTIVITY_DASHBOARD = 2002
    const val ACTIVITY_GRAPH = 2003
    const val ACTIVITY_REPORT = 2004
    const val ACTIVITY_CABIN_DETAILS = 2005

    const val REQUEST_CODE_FINAL_STATUS :Int = -444

    const val KEY_SELECTED_FILTER = "selected-filter"

    const val FRAGMENT_TAG_BENCHMARK_FILES = "fragment-tag-benchmark"

    const val IMAGE_FILE_FORMAT = "png"
}
