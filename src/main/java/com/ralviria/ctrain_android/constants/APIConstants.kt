/*
 * Gathers the strings that network requests are built from: endpoint path segments, header names
 * with their fixed values, form parameter names, and user-facing error texts. Most members are
 * const vals with fixed text. The four URL and key vals instead copy their values out of
 * ApplicationClass, once, when APIConstants is first initialized. ApplicationClass must therefore
 * already hold those values by then, and later changes there are not seen here.
 */
package com.ralviria.ctrain_android.constants

import com.ralviria.ctrain_android.business.ApplicationClass

object APIConstants {
    /**
     * This value is read once, at object initialization. Accessing a non-const member like this
     * one starts that initialization, while reading a const val does not.
     */
    val DOMAIN: String = ApplicationClass.domain
    val DOWNLOAD_IMAGE_URL: String = ApplicationClass.imageDomain

    val API_SIGN_IN_SECRET_KEY: String = ApplicationClass.signInSecretKey
    val API_REFRESH_SECRET_KEY: String = ApplicationClass.refreshSecretKey

    /**
     * Same text as ERR_CONNECTION_PROBLEM; editing one leaves the other unchanged.
     */
    const val ERROR_CONNECTION_PROBLEM = "Problem Connecting to Server"
    /**
     * The wording and letter case are the whole value, so editing one of these texts changes it
     * everywhere the constant is used.
     */
    const val ERR_WRONG_USERNAME_PASSWORD = "WRONG USERNAME/PASSWORD"
    const val ERR_OFFLINE_MODE = "No Internet Connection."
    const val ERR_CONNECTION_PROBLEM = "Problem Connecting to Server"
    const val ERR_EXPIRED_TOKEN = "Expired token"
    const val ERR_SESSION_EXPIRED = "Session Expired. Please logout your account."
    const val ERR_FORBIDDEN = "Not authorized for the action."
    const val ERR_ERROR = "Error"

    /**
     * These are endpoint path segments. API_SHIP_SHAPE differs from the rest: it spans several
     * slash-separated segments on its own.
     */
    const val API_GENERAL = "general"
    const val API_GET = "get"
    const val API_SHIP_SHAPE = "new_building/CTrain/v3/CTrainSsIT"
    const val API_GET_SHIPS = "getProjects"
    const val API_GET_PROJECT_LIST = "getProjectListByUserModuleV2"
    const val API_GET_SECTIONS = "getSections"
    const val API_GET_SECTION_COLUMNS = "getSectionColumns"
    const val API_GET_STATE_ROOM_LIST = "getStateRoomLists"
    const val API_GET_STATE_ROOM_GROUPING_LIST = "getValues"
    const val API_ATTACHMENTS = "attachments"
    const val API_UPDATE_STATUS = "update_status"
    const val API_GET_STATUS = "getStatus"
    const val API_BULK_STATUS_MULTIPLE = "updateStatusMultiple"
    const val API_GET_COMMENTS = "getComments"
    const val API_BULK_COMMENT_MULTIPLE = "addCommentMultiple"
    const val API_UPLOAD = "Upload"
    const val API_ADD_COMMENT = "addComment"
    const val API_DOWNLOAD = "downloads"
    const val API_MODULE = "Module"
    const val API_MODULE_LINK = "module_link"
    const val API_BULK_DELETE_ATTACHMENT = "bulkDeleteUpload"

    const val API_MODULE_LINK_VALUE = "ctrain_v3"

    /**
     * These are header names. Only module name, mobile flag and platform get fixed values below;
     * this object has no value for project id, user id or device id.
     */
    const val HEADER_GLOBAL_PROJECT_ID = "Global_project_id"
    const val HEADER_MODULE_NAME = "Module_name"
    const val HEADER_GLOBAL_USER_ID = "Global_user_id"
    const val HEADER_IS_I_95_MOBILE = "Isi95mobile"
    const val HEADER_PLATFORM = "Platform"
    const val HEADER_DEVICE_ID = "Device_id"

    const val HEADER_VALUE_MODULE_NAME = "module.ssit"
    const val HEADER_VALUE_IS_MOBILE = "true"
    const val HEADER_VALUE_PLATFORM = "Android"


    // LOGIN
    const val LOGIN_API_AUTH = "Auth"
    /**
     * Login path parts.
     */
    const val LOGIN_API_LOGIN = "Login_v2"
    const val LOGIN_API_SIGNIN = "signin"
    const val LOGIN_API_REFRESH_TOKEN = "refreshAccessToken"
    const val LOGIN_PARAM_PASSWORD: String = "password"
    const val LOGIN_PARAM_EMAIL: String = "email"
    const val LOGIN_PARAM_ACCESS_TOKEN: String = "access_token"
    const val LOGIN_PARAM_CLIENT_SECRET: String = "secret_key"
    const val LOGIN_PARAM_REFRESH_TOKEN: String = "refresh_token"

    // GET
    const val PARAM_MY_FILE = "my_file"

    /**
     * PARAM_TYPE and ATTACHMENT_PARAM_TYPE are both "type", PARAM_MY_FILE and
     * ATTACHMENT_PARAM_MY_FILE are both "my_file", and PARAM_STATEROOM_ID and
     * ATTACHMENT_PARAM_STATEROOM_ID are both "stateroom_id". Each is a separate constant, so
     * editing one leaves its twin unchanged.
     */
    const val PARAM_TYPE = "type"
    const val PARAM_STATEROOM_ID = "stateroom_id"

    // STATE-ROOM LIST
    const val PARAM_OFFSET = "offset"
    const val PARAM_LIMIT = "limit"
    /**
     * The limit is held as the string "500", not a number, like the other parameter values here.
     */
    const val PARAM_LIMIT_VALUE = "500" // hard-coded

    // GROUPING
    const val PARAM_SECTION = "section"
    const val PARAM_TAG = "tag"
    const val PARAM_TAG_VALUE = "1"
    const val PARAM_SHIP_CODE = "shipcode"
    const val PARAM_LIST_ID = "listid"
    const val PARAM_SECTION_ID = "sectionid"
    const val PARAM_COLUMN_ID = "columnid"

    // UPDATE-STATUS
    const val PARAM_ID = "id"
    const val PARAM_STATUS = "status"
    const val PARAM_COMMENT = "comment"
    const val PARAM_IS_DONE = "is_done"
    const val PARAM_INSPECTED = "inspected"
    const val PARAM_BACKTRACKING = "backtracking"
    const val PARAM_PUNCHLIST = "punchlist"
    const val PARAM_QTY = "qty"
    const val PARAM_HANDOVER = "handover"

    // UPLOAD ATTACHMENT/COMMENTS
    const val ATTACHMENT_PARAM_TYPE = "type"
    /**
     * This has the same text as API_ATTACHMENTS, but the two are independent constants.
     */
    const val ATTACHMENT_PARAM_TYPE_VALUE = "attachments"
    const val ATTACHMENT_PARAM_TYPE_VALUE_COMMENT: String = "comment_attachment"
    const val ATTACHMENT_PARAM_STATEROOM_ID: String = "stateroom_id"

    // BULK
    const val BULK_PARAM_DATA = "data"
    /**
     * This has the same text as PARAM_TAG, kept as its own constant for the bulk calls.
     */
    const val BULK_PARAM_TAG = "tag"
    const val BULK_PARAM_COMMENTS = "comments"

    // BENCHMARK
    const val BENCHMARK_API = "CTrainBenchmark"
    const val BENCHMARK_API_GET_FOLDERS = "getFoldersByProjectId"
    const val BENCHMARK_API_GET_FILES = "getFilesByProjectId"

    /**
     * Unlike the other ATTACHMENT_API names, this one contains a slash and so covers two path
     * segments.
     */
    const val ATTACHMENT_API_GET_ATTACHMENT = "get/attachments"

    const val ATTACHMENT_API_UPLOAD_ATTACHMENT = "uploadAttachment"

    const val ATTACHMENT_API_DELETE_ATTACHMENT = "deleteAttachment"

    const val ATTACHMENT_PARAM_ID = "id"

    const val ATTACHMENT_PARAM_MY_FILE = "my_file"

    const val ATTACHMENT_PARAM_FILENAME = "filename"

    const val ATTACHMENT_PARAM_MODULE = "module"

    /**
     * Chosen per upload target; the column popup uses ATTACHMENT_PARAM_MODULE_VALUE_COLUMN instead.
     */
    const val ATTACHMENT_PARAM_MODULE_VALUE = "ctrain"

    const val ATTACHMENT_PARAM_MODULE_VALUE_COLUMN = "ctrain_column_popup"

    const val ATTACHMENT_PARAM_PARENT_ID = "parent_id"
}
