/*
 * BackendStub: a stand-in for the app's mobile API server (the one ApplicationClass.domain points
 * at), for the tests and for README's start example. The real server can't be had, so this one is
 * written from the calls in src/main/java/.../api/ and from what the screens and the sync service
 * do with the answers.
 *
 * It listens on loopback only (127.0.0.1, a free port), keeps its data in memory, loads it from
 * backend-seed.json (a test resource, stubs/backend/resources) and answers every call from that
 * data and the request's fields; nothing is canned. Plain JDK HttpServer + Gson.
 *
 * Requests are form-encoded POSTs under <domain> = http://127.0.0.1:<port>/mobileApi (the upload
 * is multipart, the image download a GET). Answers are the envelope
 * {"success": true|false, "data": ..., "message": "..."} with the JSON names of the app's models.
 * A request with an unknown or expired access_token answers HTTP 400, which the app reads as an
 * expired token; expireTokens() expires every issued token so the refresh path can be run.
 */
package com.ralviria.ctrain_android.stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStub {

    companion object {
        /** The seeded user. */
        const val EMAIL = "inspector@example.com"
        const val PASSWORD = "Inspect#2024"
        const val USER_ID = "7"

        /** Seeded projects; a Project's JSON "id" is what the app keeps as shipCode. */
        const val PROJECT_A = "101"
        const val PROJECT_B = "102"

        /** Path under which every call is served; start() returns the domain ending in it. */
        const val BASE_PATH = "/mobileApi"

        const val ERR_WRONG_LOGIN = "WRONG USERNAME/PASSWORD"
        const val ERR_EXPIRED_TOKEN = "Expired token"

        private const val SS = "new_building/CTrain/v3/CTrainSsIT"
        private const val MODULE_STATEROOM = "ctrain"
        private const val MODULE_COLUMN = "ctrain_column_popup"
        private const val TYPE_STATEROOM = "attachments"
        private const val TYPE_COLUMN = "comment_attachment"
    }

    private class Session(val userId: String, val refreshToken: String)

    private class Part(val name: String, val filename: String?, val data: ByteArray)

    private class Reply(val status: Int, val body: ByteArray, val contentType: String)

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()

    // Tables, as loaded from the seed and changed by the writes.
    private val users = ArrayList<JsonObject>()
    private val projectRows = ArrayList<JsonObject>()
    private val sectionRows = ArrayList<JsonObject>()
    private val columnRows = ArrayList<JsonObject>()
    private val statusRows = ArrayList<JsonObject>()
    private val stateroomRows = ArrayList<JsonObject>()
    private val inspectionRows = ArrayList<JsonObject>()
    private val commentRows = ArrayList<JsonObject>()
    private val attachmentRows = ArrayList<JsonObject>()
    private val folderRows = ArrayList<JsonObject>()
    private val benchmarkFileRows = ArrayList<JsonObject>()
    /** Stored file bytes by id: attachment ids and benchmark file ids (the download URL's id). */
    private val fileBytes = LinkedHashMap<String, ByteArray>()

    private val sessions = HashMap<String, Session>() // every issued access token
    private val expired = HashSet<String>()
    private val failing = HashSet<String>()
    private val expiring = HashSet<String>()
    private val log = ArrayList<String>()
    private var latestAccessToken: String? = null

    private var nextInspectionId = 1L
    private var nextCommentId = 1L
    private var nextAttachmentId = 1L

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        loadSeed()
    }

    // ---------------------------------------------------------------- public surface

    /**
     * Binds 127.0.0.1 on the given port (0: a free one), starts serving, and returns the domain
     * URL. A later stand-in can take over the port of a stopped one, so the app keeps its domain.
     */
    fun start(port: Int = 0): String {
        synchronized(lock) {
            server?.let { return domainOf(it) }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            http.executor = pool
            http.createContext("/") { exchange -> handle(exchange) }
            http.start()
            server = http
            executor = pool
            return domainOf(http)
        }
    }

    fun stop() {
        val http: HttpServer?
        val pool: ExecutorService?
        synchronized(lock) {
            http = server
            pool = executor
            server = null
            executor = null
        }
        http?.stop(0)
        pool?.shutdownNow()
    }

    /** Every access token issued so far is expired: requests with it answer 400 until refreshed. */
    fun expireTokens() {
        synchronized(lock) { expired.addAll(sessions.keys) }
    }

    /**
     * The first request to each named call (named as in failOn) expires every token issued so far,
     * so that request answers 400 as a token running out just then would.
     */
    fun expireOn(vararg names: String) {
        synchronized(lock) { expiring.addAll(names) }
    }

    /** Stores more value rows, as other inspectors' writes would; derived columns are filled. */
    fun addInspections(rows: List<JsonObject>) {
        synchronized(lock) { rows.forEach { completeInspection(it); inspectionRows.add(it) } }
    }

    /** The access token issued last (by login or refresh), or null. */
    val lastAccessToken: String?
        get() = synchronized(lock) { latestAccessToken }

    /**
     * Makes the named calls answer HTTP 500. A name is either the last path segment ("getStatus",
     * "updateStatusMultiple", "attachments") or the path after /mobileApi/.
     */
    fun failOn(vararg names: String) {
        synchronized(lock) { failing.addAll(names) }
    }

    /** Paths (after /mobileApi/) of the requests received, in order. */
    val requestLog: List<String>
        get() = synchronized(lock) { ArrayList(log) }

    // Snapshots (copies) of what the stand-in holds, in the JSON the app receives.
    val inspections: List<JsonObject> get() = snapshot(inspectionRows)
    val comments: List<JsonObject> get() = snapshot(commentRows)
    val attachments: List<JsonObject> get() = snapshot(attachmentRows)

    /** Stored file bytes by id (attachment and benchmark file ids). */
    val files: Map<String, ByteArray>
        get() = synchronized(lock) { LinkedHashMap(fileBytes) }

    // ---------------------------------------------------------------- seed

    private fun loadSeed() {
        val stream = javaClass.getResourceAsStream("/backend-seed.json")
            ?: throw IllegalStateException("backend-seed.json is not on the classpath")
        val seed = stream.use { JsonParser.parseReader(InputStreamReader(it, Charsets.UTF_8)).asJsonObject }
        val images = HashMap<String, ByteArray>()
        seed.getAsJsonObject("images")?.entrySet()?.forEach { (name, value) ->
            images[name] = Base64.getDecoder().decode(value.asString)
        }
        fun table(key: String, into: MutableList<JsonObject>) {
            seed.getAsJsonArray(key)?.forEach { into.add(it.asJsonObject) }
        }
        table("users", users)
        table("projects", projectRows)
        table("sections", sectionRows)
        table("section_columns", columnRows)
        table("statuses", statusRows)
        table("staterooms", stateroomRows)
        table("inspections", inspectionRows)
        table("comments", commentRows)
        table("attachments", attachmentRows)
        table("benchmark_folders", folderRows)
        table("benchmark_files", benchmarkFileRows)

        for (row in attachmentRows + benchmarkFileRows) {
            val image = row.str("_image")
            if (image.isNotEmpty()) {
                fileBytes[row.str("id")] = images[image]
                    ?: throw IllegalStateException("seed image '$image' is missing")
            }
        }
        for (file in benchmarkFileRows) {
            val size = fileBytes[file.str("id")]?.size ?: 0
            file.addProperty("bytes", size)
            file.addProperty("file_size", String.format(Locale.US, "%.1f KB", size / 1024.0))
        }
        // Derived columns of the seeded rows are filled the same way the writes fill them.
        for (row in inspectionRows) completeInspection(row)
        for (row in commentRows) completeComment(row)

        nextInspectionId = maxId(inspectionRows) + 1
        nextCommentId = maxId(commentRows) + 1
        nextAttachmentId = maxOf(maxId(attachmentRows), maxId(benchmarkFileRows)) + 1
    }

    private fun maxId(rows: List<JsonObject>): Long = rows.maxOfOrNull { it.str("id").toLongOrNull() ?: 0L } ?: 0L

    // ---------------------------------------------------------------- HTTP

    private fun domainOf(http: HttpServer) = "http://127.0.0.1:${http.address.port}$BASE_PATH"

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            answer(exchange)
        } catch (e: Exception) {
            jsonReply(500, envelope(false, null, "Server error: ${e.message}"))
        }
        try {
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath ?: ""
        val body = exchange.requestBody.use { it.readBytes() }
        if (!path.startsWith("$BASE_PATH/")) return jsonReply(404, envelope(false, null, "Not found: $path"))
        val route = URLDecoder.decode(path.removePrefix("$BASE_PATH/"), "UTF-8").trimEnd('/')

        val params = LinkedHashMap<String, String>()
        parseForm(exchange.requestURI.rawQuery, Charsets.UTF_8, params)
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        var upload: Part? = null
        if (contentType.lowercase(Locale.ROOT).startsWith("multipart/form-data")) {
            for (part in parseMultipart(body, contentType)) {
                if (part.filename != null) {
                    if (upload == null || part.name == "my_file") upload = part
                } else {
                    params[part.name] = String(part.data, Charsets.UTF_8)
                }
            }
        } else if (body.isNotEmpty()) {
            parseForm(String(body, Charsets.ISO_8859_1), charsetOf(contentType), params)
        }

        synchronized(lock) {
            log.add(route)
            if (expiring.remove(route) || expiring.remove(route.substringAfterLast('/'))) expired.addAll(sessions.keys)
            if (failing.contains(route) || failing.contains(route.substringAfterLast('/'))) {
                return jsonReply(500, envelope(false, null, "Failure requested for $route"))
            }
            return dispatch(route, params, upload)
        }
    }

    private fun dispatch(route: String, p: Map<String, String>, upload: Part?): Reply {
        when (route) {
            "Auth/Login_v2" -> return login(p)
            "Auth/refreshAccessToken" -> return refresh(p)
        }
        val session = sessionOf(p["access_token"]) ?: return jsonReply(400, envelope(false, null, ERR_EXPIRED_TOKEN))
        if (route.startsWith("Upload/download/")) return download(route.removePrefix("Upload/download/"))
        val data: Any = when (route) {
            "general/getProjectListByUserModuleV2" -> getProjects(p)
            "$SS/getSections" -> answerList(filter(sectionRows, p, "shipcode" to "project_id"), p).onEach { decorateSection(it) }
            "$SS/getSectionColumns" -> answerList(filter(columnRows, p, "section" to "section_id", "shipcode" to "project_id"), p)
            "$SS/getStatus" -> answerList(statusRows, p)
            "$SS/getStateRoomLists" -> answerList(filter(stateroomRows, p, "shipcode" to "project_id", "section" to "section_id"), p).onEach { decorateStateroom(it) }
            "$SS/getValues" -> answerList(filter(inspectionRows, p, "shipcode" to "project_id", "section" to "section_id", "listid" to "listid"), p)
            "$SS/getComments" -> answerList(filter(commentRows, p, "shipcode" to "project_id", "listid" to "listid"), p)
            "$SS/updateStatusMultiple" -> return updateStatusMultiple(p)
            "$SS/addCommentMultiple" -> return addCommentMultiple(p, session)
            "Upload/get/attachments" -> getAttachments(p)
            "Upload/Module/attachments" -> return uploadAttachment(p, upload, session)
            "Upload/bulkDeleteUpload" -> return bulkDeleteUpload(p)
            "CTrainBenchmark/getFilesByProjectId" -> answerList(filter(benchmarkFileRows, p, "shipcode" to "project_id"), p)
            "CTrainBenchmark/getFoldersByProjectId" -> answerList(filter(folderRows, p, "shipcode" to "project_id"), p).onEach { decorateFolder(it) }
            else -> return jsonReply(404, envelope(false, null, "Unknown call: $route"))
        }
        return ok(data)
    }

    // ---------------------------------------------------------------- auth

    private fun login(p: Map<String, String>): Reply {
        if (p["secret_key"].isNullOrEmpty()) return ok(null, false, "Missing secret key")
        val email = p["email"].orEmpty().trim()
        val user = users.firstOrNull { it.str("email").equals(email, ignoreCase = true) }
        if (user == null || user.str("_password") != p["password"]) return ok(null, false, ERR_WRONG_LOGIN)
        val session = Session(user.str("id"), newToken())
        val access = issue(session)
        val data = JsonObject()
        data.addProperty("access_token", access)
        data.addProperty("refresh_token", session.refreshToken)
        data.add("user", publicCopy(user))
        return ok(data, true, "Login successful")
    }

    private fun refresh(p: Map<String, String>): Reply {
        val session = sessions[p["access_token"].orEmpty()]
        val refreshToken = p["refresh_token"].orEmpty()
        if (p["secret_key"].isNullOrEmpty() || session == null ||
            (refreshToken.isNotEmpty() && refreshToken != session.refreshToken)
        ) {
            return jsonReply(401, envelope(false, null, "Session Expired. Please logout your account."))
        }
        val access = issue(session)
        val data = JsonObject()
        data.addProperty("access_token", access)
        data.addProperty("refresh_token", session.refreshToken)
        return ok(data, true, "Token refreshed")
    }

    private fun issue(session: Session): String {
        val token = newToken()
        sessions[token] = session
        latestAccessToken = token
        return token
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun sessionOf(token: String?): Session? {
        if (token.isNullOrEmpty() || expired.contains(token)) return null
        return sessions[token]
    }

    // ---------------------------------------------------------------- lists

    private fun getProjects(p: Map<String, String>): List<JsonObject> {
        val module = p["module_link"].orEmpty()
        val rows = projectRows.filter { module.isEmpty() || it.str("_module_link") == module }
        return answerList(rows, p).onEach { project ->
            project.addProperty("data_count", stateroomRows.count { it.str("project_id") == project.str("id") }.toString())
        }
    }

    private fun getAttachments(p: Map<String, String>): List<JsonObject> {
        val type = when (p["module"]) {
            MODULE_STATEROOM -> TYPE_STATEROOM
            MODULE_COLUMN -> TYPE_COLUMN
            else -> ""
        }
        val rows = attachmentRows.filter { type.isEmpty() || it.str("type") == type }
        return answerList(filter(rows, p, "parent_id" to "parent_id", "stateroom_id" to "stateroom_id"), p)
    }

    private fun decorateSection(section: JsonObject) {
        section.addProperty("col_num", columnRows.count { it.str("section_id") == section.str("id") }.toString())
    }

    private fun decorateStateroom(room: JsonObject) {
        val id = room.str("id")
        val count = attachmentRows.count {
            (it.str("type") == TYPE_STATEROOM && it.str("parent_id") == id) ||
                (it.str("type") == TYPE_COLUMN && it.str("stateroom_id") == id)
        }
        room.addProperty("total_attachment", count.toString())
    }

    private fun decorateFolder(folder: JsonObject) {
        folder.addProperty("file_count", benchmarkFileRows.count { it.str("folder_id") == folder.str("id") })
    }

    /** Rows whose field matches each request parameter that came non-empty. */
    private fun filter(rows: List<JsonObject>, p: Map<String, String>, vararg by: Pair<String, String>): List<JsonObject> =
        rows.filter { row ->
            by.all { (param, field) ->
                val wanted = p[param].orEmpty()
                wanted.isEmpty() || row.str(field).equals(wanted, ignoreCase = true)
            }
        }

    /**
     * Public copies of one page of rows. `offset` is the page number (1 = first page) and `limit`
     * the rows per page, as the callers send them; a page past the end is empty. Without a limit
     * every row is answered.
     */
    private fun answerList(rows: List<JsonObject>, p: Map<String, String>): List<JsonObject> {
        val limit = p["limit"]?.trim()?.toIntOrNull()
        var page: List<JsonObject> = rows
        if (limit != null && limit > 0) {
            val pageNo = maxOf(1, p["offset"]?.trim()?.toIntOrNull() ?: 1)
            val from = (pageNo - 1).toLong() * limit
            page = if (from >= rows.size) emptyList() else rows.subList(from.toInt(), minOf(rows.size.toLong(), from + limit).toInt())
        }
        return page.map { publicCopy(it) }
    }

    // ---------------------------------------------------------------- writes

    /** data[i][status|listid|sectionid|columnid|comment|is_done|qty] → stored inspection rows. */
    private fun updateStatusMultiple(p: Map<String, String>): Reply {
        val items = indexedFields(p)
        if (items.isEmpty()) return ok(null, false, "No inspections were sent")
        val statusIds = statusRows.map { it.str("id") }.toSet()
        // Everything is checked before anything is stored, so a bad row stores nothing.
        for (item in items) {
            val listId = item["listid"].orEmpty()
            val columnId = item["columnid"].orEmpty()
            val status = item["status"].orEmpty().ifEmpty { "0" }
            if (stateroomById(listId) == null) return ok(null, false, "Unknown stateroom '$listId'")
            if (columnById(columnId) == null) return ok(null, false, "Unknown column '$columnId'")
            if (status !in statusIds) return ok(null, false, "Unknown status '$status'")
        }
        val now = now()
        val stored = JsonArray()
        for (item in items) {
            val listId = item["listid"].orEmpty()
            val columnId = item["columnid"].orEmpty()
            var row = inspectionRows.firstOrNull { it.str("listid") == listId && it.str("col_id") == columnId }
            if (row == null) {
                row = JsonObject()
                row.addProperty("id", (nextInspectionId++).toString())
                row.addProperty("listid", listId)
                row.addProperty("col_id", columnId)
                row.addProperty("created_date", now)
                inspectionRows.add(row)
            }
            row.addProperty("status_txt", item["status"].orEmpty().ifEmpty { "0" })
            row.addProperty("comments", item["comment"].orEmpty())
            row.addProperty("qty", item["qty"].orEmpty())
            row.addProperty("is_done", flag(item["is_done"]))
            row.addProperty("modified_date", now)
            completeInspection(row)
            stored.add(publicCopy(row))
        }
        return ok(stored, true, "Inspections saved")
    }

    /** data[i][comments|listid|columnid|inspected|backtracking|handover|punchlist] → stored comments. */
    private fun addCommentMultiple(p: Map<String, String>, session: Session): Reply {
        val items = indexedFields(p)
        if (items.isEmpty()) return ok(null, false, "No comments were sent")
        for (item in items) {
            val listId = item["listid"].orEmpty()
            val columnId = item["columnid"].orEmpty().ifEmpty { "0" }
            if (stateroomById(listId) == null) return ok(null, false, "Unknown stateroom '$listId'")
            if (columnId != "0" && columnById(columnId) == null) return ok(null, false, "Unknown column '$columnId'")
        }
        val now = now()
        val stored = JsonArray()
        for (item in items) {
            val listId = item["listid"].orEmpty()
            val columnId = item["columnid"].orEmpty().ifEmpty { "0" }
            var row = commentRows.firstOrNull { it.str("listid") == listId && it.str("col_id") == columnId }
            if (row == null) {
                row = JsonObject()
                row.addProperty("id", (nextCommentId++).toString())
                row.addProperty("listid", listId)
                row.addProperty("col_id", columnId)
                row.addProperty("created_by", session.userId)
                row.addProperty("created_date", now)
                commentRows.add(row)
            }
            row.addProperty("comments", item["comments"].orEmpty())
            row.addProperty("inspected", flag(item["inspected"]))
            row.addProperty("backtracking", flag(item["backtracking"]))
            row.addProperty("handover", flag(item["handover"]))
            row.addProperty("punchlist", flag(item["punchlist"]))
            row.addProperty("modified_by", session.userId)
            row.addProperty("modified_date", now)
            // A handover completes the cabin; taking it back reopens it.
            val completed = if (row.str("handover") == "1") row.str("cabin_completed").ifEmpty { now.substring(0, 10) } else ""
            row.addProperty("cabin_completed", completed)
            if (columnId == "0") stateroomById(listId)?.addProperty("cabin_completed", completed)
            completeComment(row)
            stored.add(publicCopy(row))
        }
        return ok(stored, true, "Comments saved")
    }

    /** Multipart: my_file plus parent_id, module, type and (for a column) stateroom_id. */
    private fun uploadAttachment(p: Map<String, String>, upload: Part?, session: Session): Reply {
        if (upload == null || upload.data.isEmpty()) return ok(null, false, "No file was sent")
        val parentId = p["parent_id"].orEmpty()
        if (parentId.isEmpty()) return ok(null, false, "Missing parent_id")
        val stateroomId = p["stateroom_id"].orEmpty()
        val forColumn = p["module"] == MODULE_COLUMN || stateroomId.isNotEmpty()
        if (forColumn) {
            if (columnById(parentId) == null) return ok(null, false, "Unknown column '$parentId'")
            if (stateroomById(stateroomId) == null) return ok(null, false, "Unknown stateroom '$stateroomId'")
        } else if (stateroomById(parentId) == null) {
            return ok(null, false, "Unknown stateroom '$parentId'")
        }
        val id = (nextAttachmentId++).toString()
        val original = upload.filename.orEmpty().substringAfterLast('/').ifEmpty { "$id.png" }
        val extension = original.substringAfterLast('.', "png").lowercase(Locale.ROOT).ifEmpty { "png" }
        val row = JsonObject()
        row.addProperty("id", id)
        row.addProperty("date_added", now())
        row.addProperty("filename", original)
        row.addProperty("filename_path", "$id.$extension")
        if (forColumn) row.addProperty("stateroom_id", stateroomId)
        row.addProperty("type", if (forColumn) TYPE_COLUMN else TYPE_STATEROOM)
        row.addProperty("uploaded_by", session.userId)
        row.addProperty("parent_id", parentId)
        attachmentRows.add(row)
        fileBytes[id] = upload.data
        return ok(publicCopy(row), true, "File uploaded")
    }

    /** id[0], id[1], ... → those attachments and their files are removed. */
    private fun bulkDeleteUpload(p: Map<String, String>): Reply {
        val ids = p.entries.filter { Regex("""id\[\d+]""").matches(it.key) }.map { it.value }.filter { it.isNotEmpty() }.toSet()
        if (ids.isEmpty()) return ok(null, false, "No attachments were sent")
        val removed = attachmentRows.filter { it.str("id") in ids }
        attachmentRows.removeAll(removed)
        removed.forEach { fileBytes.remove(it.str("id")) }
        return ok(null, true, "${removed.size} attachment(s) deleted")
    }

    /** GET <domain>/Upload/download/<id>?access_token=... → the stored bytes. */
    private fun download(id: String): Reply {
        val bytes = fileBytes[id] ?: return jsonReply(404, envelope(false, null, "No file '$id'"))
        val name = (attachmentRows + benchmarkFileRows).firstOrNull { it.str("id") == id }
            ?.let { it.str("filename_path").ifEmpty { it.str("file_name") } }.orEmpty()
        val type = when (name.substringAfterLast('.', "png").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/png"
        }
        return Reply(200, bytes, type)
    }

    // ---------------------------------------------------------------- derived columns

    private fun completeInspection(row: JsonObject) {
        val room = stateroomById(row.str("listid"))
        val column = columnById(row.str("col_id"))
        val section = sectionById(column?.str("section_id") ?: room?.str("section_id").orEmpty())
        val status = row.str("status_txt").ifEmpty { "0" }
        row.addProperty("status_txt", status)
        row.addProperty("status_id", status)
        row.addProperty("section_id", section?.str("id").orEmpty())
        row.addProperty("section_name", section?.str("col_name").orEmpty())
        row.addProperty("col_name", column?.str("column_name").orEmpty())
        row.addProperty("order", column?.str("order").orEmpty())
        row.addProperty("stateroom", room?.str("stateroom").orEmpty())
        row.addProperty("project_id", room?.str("project_id").orEmpty())
        row.addProperty("shipcode", room?.str("project_id").orEmpty())
        row.addProperty("has_qty", if (row.str("qty").isNotEmpty()) "1" else "0")
        if (row.str("is_done").isEmpty()) row.addProperty("is_done", "0")
    }

    private fun completeComment(row: JsonObject) {
        val room = stateroomById(row.str("listid"))
        row.addProperty("project_id", room?.str("project_id").orEmpty())
        row.addProperty("section_id", room?.str("section_id").orEmpty())
    }

    private fun stateroomById(id: String) = if (id.isEmpty()) null else stateroomRows.firstOrNull { it.str("id") == id }
    private fun columnById(id: String) = if (id.isEmpty()) null else columnRows.firstOrNull { it.str("id") == id }
    private fun sectionById(id: String) = if (id.isEmpty()) null else sectionRows.firstOrNull { it.str("id") == id }

    /** "true"/"1" → "1", anything else → "0" (the app stores flags as "1"/"0"). */
    private fun flag(value: String?): String =
        if (value != null && (value == "1" || value.equals("true", ignoreCase = true))) "1" else "0"

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    // ---------------------------------------------------------------- request parsing

    /** Groups data[i][field] form fields by i, in index order. */
    private fun indexedFields(p: Map<String, String>): List<Map<String, String>> {
        val pattern = Regex("""data\[(\d+)]\[([^\]]+)]""")
        val byIndex = java.util.TreeMap<Int, MutableMap<String, String>>()
        for ((key, value) in p) {
            val match = pattern.matchEntire(key) ?: continue
            byIndex.getOrPut(match.groupValues[1].toInt()) { LinkedHashMap() }[match.groupValues[2]] = value
        }
        return byIndex.values.toList()
    }

    private fun charsetOf(contentType: String): Charset {
        val name = Regex("""charset=\s*"?([^";\s]+)""", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
        return try {
            if (name != null) Charset.forName(name) else Charsets.UTF_8
        } catch (e: Exception) {
            Charsets.UTF_8
        }
    }

    private fun parseForm(text: String?, charset: Charset, into: MutableMap<String, String>) {
        if (text.isNullOrEmpty()) return
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            into[URLDecoder.decode(key, charset.name())] = URLDecoder.decode(value, charset.name())
        }
    }

    private fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
        val boundary = Regex("""boundary=(?:"([^"]+)"|([^;\s]+))""", RegexOption.IGNORE_CASE).find(contentType)
            ?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } } ?: return emptyList()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            pos += delimiter.size
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            if (pos < body.size && body[pos] == '\r'.code.toByte()) pos++
            if (pos < body.size && body[pos] == '\n'.code.toByte()) pos++
            val headersEnd = indexOf(body, headerEnd, pos)
            if (headersEnd < 0) break
            val headers = String(body, pos, headersEnd - pos, Charsets.UTF_8).split("\r\n")
            val dataStart = headersEnd + headerEnd.size
            val next = indexOf(body, delimiter, dataStart)
            if (next < 0) break
            var dataEnd = next
            if (dataEnd - 2 >= dataStart && body[dataEnd - 2] == '\r'.code.toByte() && body[dataEnd - 1] == '\n'.code.toByte()) dataEnd -= 2
            val disposition = headers.firstOrNull { it.lowercase(Locale.ROOT).startsWith("content-disposition:") }.orEmpty()
            val name = Regex("""(?:^|[;\s])name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            if (name != null) parts.add(Part(name, filename, body.copyOfRange(dataStart, dataEnd)))
            pos = next
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        var i = maxOf(0, from)
        val last = haystack.size - needle.size
        outer@ while (i <= last) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) { i++; continue@outer }
            return i
        }
        return -1
    }

    // ---------------------------------------------------------------- answers

    private fun envelope(success: Boolean, data: Any?, message: String): JsonObject {
        val json = JsonObject()
        json.addProperty("success", success)
        if (data != null) json.add("data", if (data is JsonElement) data else gson.toJsonTree(data))
        json.addProperty("message", message)
        return json
    }

    private fun ok(data: Any?, success: Boolean = true, message: String = "Success"): Reply =
        jsonReply(200, envelope(success, data, message))

    private fun jsonReply(status: Int, json: JsonObject): Reply =
        Reply(status, gson.toJson(json).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    /** A copy without the stand-in's own "_" fields. */
    private fun publicCopy(row: JsonObject): JsonObject {
        val copy = JsonObject()
        for ((key, value) in row.entrySet()) if (!key.startsWith("_")) copy.add(key, value.deepCopy())
        return copy
    }

    private fun snapshot(rows: List<JsonObject>): List<JsonObject> = synchronized(lock) { rows.map { publicCopy(it) } }

    private fun JsonObject.str(key: String): String {
        val value = get(key)
        return if (value == null || value.isJsonNull) "" else value.asString
    }
}
