/*
 * Holds identifiers for network requests: three string tags, plus an integer code for each call,
 * with login and token refresh also getting string tags. Codes 100 and 101 cover authentication,
 * and 200 through 213 cover the data calls.
 */
package com.ralviria.ctrain_android.constants

object APIRequestCode {
    const val REQUEST_TAG_MAIN_DASHBOARD = "MAIN-DASHBOARD-TAG"
    const val REQUEST_TAG_SERVICE = "SERVICE-REQUEST-TAG"
    const val REQUEST_TAG_CABIN_LIST= "CABIN-LIST-TAG"

    // authentication
    const val CODE_LOGIN = 100
    const val TAG_LOGIN = "login-tag"
    const val CODE_REFRESH_TOKEN = 101
    const val TAG_REFRESH_TOKEN = "refresh-token-tag"

    /**
     * The data codes run without gaps from 200. Each must stay distinct from every other code
     * here, or two calls would share one number.
     */
    const val CODE_GET_SHIP = 200
    const val CODE_GET_SECTIONS = 201
    const val CODE_GET_SECTION_COLUMNS = 202
    const val CODE_GET_STATUS = 203
    const val CODE_GET_STATE_ROOM_LIST = 204
    const val CODE_GET_STATE_ROOM_GROUP_LIST_VALUES = 205
    const val CODE_GET_ATTACHMENTS = 206
    const val CODE_BULK_STATEROOM_INSPECTIONS = 207
    const val CODE_BULK_ADD_COMMENT_MULTIPLE = 208
    const val CODE_UPLOAD_ATTACHMENT = 209
    const val CODE_BULK_SYNC_DELETE_ATTACHMENTS = 210
    const val CODE_GET_COMMENTS = 211
    const val CODE_GET_ATTACHMENTS_PER_INSPECTION = 212
    /**
     * Next new data code should be 214.
     */
    const val CODE_GET_BENCHMARK_FILES = 213
}
