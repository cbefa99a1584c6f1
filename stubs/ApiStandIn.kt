// Stand-in for the school's PHP JSON API, used by the tests and the README's start; not part of the app.
// It serves every path of the app's ApiService (plus get_user_packages.php) on 127.0.0.1 from data
// held in memory, loaded from stubs/seed.json, and computes each answer from that data and the request.
// Stored files (seed audio and pictures, uploaded songs and avatars) are served back under /files/<name>.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// ---- In-memory data; property names are the seed's (and mostly the answers') JSON keys ----

private class Member(
    var id: String = "", var email: String = "", var password: String = "", var cname: String = "",
    var ename: String = "", var nickname: String? = null, var gender: String = "male",
    var phone: String? = null, var whatsapp: String? = null, var instagram: String? = null,
    var avatar: String? = null, var expiry_date: String? = null, var wallet_balance: Double = 0.0,
    var points: Int = 0, var group_ids: MutableList<Int> = mutableListOf(),
    var border_ids: MutableList<Int> = mutableListOf(), var selected_border: Int? = null,
    var member_border: Int? = null, var badge_ids: MutableList<Int> = mutableListOf(),
    var displayed_badge_ids: MutableList<Int> = mutableListOf()
)

private class Border(var id: Int = 0, var name: String? = null, var image: String? = null)
private class BadgeDef(var id: Int = 0, var name: String? = null, var image: String? = null)

private class Slot(
    var id: Int = 0, var start_time: String = "", var end_time: String? = null,
    var status: String = "active", var available_capacity: Int = 0
)

private class Course(
    var id: Int = 0, var course_id: Int? = null, var name: String = "", var description: String? = null,
    var image: String? = null, var instructor_id: Int? = null, var course_time: String? = null,
    var course_type: String? = null, var location: String? = null, var regular_price: Double = 0.0,
    var member_price: Double = 0.0, var status: String = "active", var show_in_frontend: Int = 1,
    var time_slots: MutableList<Slot> = mutableListOf()
)

private class Event(
    var id: Int = 0, var name: String = "", var description: String? = null, var image: String? = null,
    var event_date: String? = null, var location: String? = null, var remarks: String? = null,
    var regular_price: Double = 0.0, var member_price: Double = 0.0, var available_capacity: Int = 0,
    var status: String = "active", var show_in_frontend: Int = 1,
    var time_slots: MutableList<Slot> = mutableListOf()
)

private class Pkg(
    var user_id: String = "", var package_type: String = "course", var package_number_id: String? = null,
    var items: List<JsonObject> = listOf()
)

private class CourseEnr(
    var id: Int = 0, var course_id: Int = 0, var user_id: String = "", var time_slot_id: Int? = null,
    var status: String = "pending", var points_used: Int = 0, var final_price: Double = 0.0,
    var payment_status: String = "unpaid", var payment_method: String? = null,
    var package_number_id: String? = null, var created_at: String = "", var updated_at: String = "",
    var rejection_reason: String? = null, var notes: String? = null
)

private class EventEnr(
    var id: Int = 0, var user_id: String = "", var event_id: Int = 0, var time_slot_id: Int? = null,
    var price: Double = 0.0, var status: String = "confirmed", var created_at: String = ""
)

private class Entry(
    var id: Int = 0, var title: String = "", var description: String? = null,
    var start_date: String? = null, var end_date: String? = null, var is_active: Boolean = false
)

private class Song(
    var id: Int = 0, var entry_id: Int = 0, var user_id: String = "", var song_title: String = "",
    var file_url: String? = null
)

private class Like(var user_id: String = "", var song_id: Int = 0, var date: String = "")

private class Seed(
    var members: MutableList<Member> = mutableListOf(),
    var borders: List<Border> = listOf(),
    var badges: List<BadgeDef> = listOf(),
    var instructors: List<JsonObject> = listOf(),
    var courses: List<Course> = listOf(),
    var packages: List<Pkg> = listOf(),
    var course_enrollments: MutableList<CourseEnr> = mutableListOf(),
    var events: List<Event> = listOf(),
    var event_enrollments: MutableList<EventEnr> = mutableListOf(),
    var gifts: List<JsonObject> = listOf(),
    var groups: List<JsonObject> = listOf(),
    var tutorial_videos: List<JsonObject> = listOf(),
    var user_videos: List<JsonObject> = listOf(),
    var community_entries: List<Entry> = listOf(),
    var community_songs: MutableList<Song> = mutableListOf(),
    var community_likes: MutableList<Like> = mutableListOf(),
    var app_version: JsonObject = JsonObject(),
    var files: List<String> = listOf()
)

/** One request as the handlers see it: query, raw body, and the base URL the client used. */
private class Req(val query: Map<String, String>, val body: ByteArray, val contentType: String, val base: String) {
    val json: JsonObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    private fun el(key: String): JsonElement? = json.get(key)?.takeIf { !it.isJsonNull }
    fun s(key: String): String? = el(key)?.asString
    fun i(key: String): Int? = el(key)?.asString?.trim()?.toDoubleOrNull()?.toInt()
    fun d(key: String): Double? = el(key)?.asString?.trim()?.toDoubleOrNull()
    fun ints(key: String): List<Int> =
        el(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.trim().toDouble().toInt() } ?: emptyList()
    fun q(key: String): String? = query[key]?.trim()?.takeIf { it.isNotEmpty() }
}

private class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8).trim()
}

private class StoredFile(val bytes: ByteArray, val type: String)

class ApiStandIn(seed: File = File("stubs/seed.json")) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()
    private val d: Seed = gson.fromJson(seed.readText(Charsets.UTF_8), Seed::class.java)
    private val files = mutableMapOf<String, StoredFile>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var uploadCounter = 0

    init {
        // Seed likes dated "YYYY-..." belong to the current year, whenever the stand-in runs.
        val year = LocalDate.now().year.toString()
        d.community_likes.forEach { it.date = it.date.replace("YYYY", year) }
        val dir = seed.absoluteFile.parentFile
        d.files.forEach { name -> files[name] = StoredFile(File(dir, name).readBytes(), typeOf(name)) }
    }

    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "register.php" to ::register,
        "login.php" to ::login,
        "get_user.php" to ::getUser,
        "get_available_borders.php" to ::availableBorders,
        "get_available_badges.php" to ::availableBadges,
        "get_yearly_ranking.php" to ::yearlyRanking,
        "upload_avatar.php" to ::uploadAvatar,
        "update_appearance_settings.php" to ::updateAppearance,
        "update_profile.php" to ::updateProfile,
        "forgot_password.php" to ::forgotPassword,
        "get_courses.php" to { r -> ok(fullImages(d.courses, r)) },
        "get_instructors.php" to { _ -> ok(d.instructors) },
        "enroll_course.php" to ::enrollCourse,
        "get_user_enrollments.php" to ::userEnrollments,
        "get_user_packages.php" to { r -> withMember(r.q("user_id")) { m -> ok(d.packages.filter { it.user_id == m.id }) } },
        "get_events.php" to { r -> mapOf("events" to fullImages(d.events, r)) },
        "get_gifts.php" to { _ -> mapOf("gifts" to d.gifts) },
        "register_event.php" to ::registerEvent,
        "get_user_event_enrollments.php" to ::userEventEnrollments,
        "get_user_videos.php" to { r ->
            withMember(r.q("user_id")) { m -> ok(d.user_videos.filter { it.get("user_id")?.asString == m.id }) }
        },
        "get_user_groups.php" to { r ->
            withMember(r.q("user_id")) { m -> ok(d.groups.filter { it.get("id").asInt in m.group_ids }) }
        },
        "check_app_version.php" to { _ -> ok(d.app_version) },
        "get_community_entries.php" to { _ -> ok(d.community_entries) },
        "get_community_songs.php" to ::communitySongs,
        "upload_community_song.php" to ::uploadSong,
        "like_community_song.php" to ::likeSong,
        "get_tutorial_videos.php" to { _ -> ok(d.tutorial_videos.filter { it.get("status")?.asString == "active" }) },
    )

    /** Binds 127.0.0.1 on [port] (0 picks a free one) and returns the port actually bound. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (path.startsWith("files/")) {
                val f = synchronized(lock) { files[path.removePrefix("files/")] }
                if (f == null) send(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
                else send(ex, 200, f.type, f.bytes)
                return
            }
            val route = routes[path]
            if (route == null) {
                send(ex, 404, JSON, gson.toJson(err("找不到此路徑")).toByteArray())
                return
            }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server?.address?.port}"
            val req = Req(query, ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type") ?: "", "http://$host/")
            val answer = synchronized(lock) { route(req) }
            send(ex, 200, JSON, gson.toJson(answer).toByteArray())
        } catch (e: Exception) {
            send(ex, 400, JSON, gson.toJson(err("請求無效：${e.message}")).toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Minimal multipart/form-data reader: split on the boundary, headers then content in each part. */
    private fun multipart(r: Req): Map<String, Part> {
        val boundary = r.contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        require(boundary.isNotEmpty()) { "需要 multipart/form-data" }
        val raw = String(r.body, Charsets.ISO_8859_1) // one char per byte, so content bytes survive
        return raw.split("--$boundary").mapNotNull { chunk ->
            val cut = chunk.indexOf("\r\n\r\n")
            if (cut < 0) return@mapNotNull null
            val headers = chunk.substring(0, cut)
            val content = chunk.substring(cut + 4).removeSuffix("\r\n")
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val type = headers.lines().firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(':')?.trim()
            Part(name, filename, type, content.toByteArray(Charsets.ISO_8859_1))
        }.associateBy { it.name }
    }

    // ---- Answer helpers ----

    private fun ok(data: Any?, message: String = "成功") = mapOf("status" to "success", "message" to message, "data" to data)
    private fun err(message: String) = mapOf("status" to "error", "message" to message, "data" to null)
    private fun member(id: String?) = d.members.find { it.id == id?.trim() }
    private fun withMember(id: String?, block: (Member) -> Any?): Any? = member(id)?.let(block) ?: err("找不到用戶")
    private fun now() = LocalDateTime.now().format(TIME)
    private fun nick(userId: String) = member(userId)?.let { it.nickname?.takeIf(String::isNotEmpty) ?: it.ename }

    private fun border(id: Int?) = d.borders.find { it.id == id }

    /** A member's badge with display_order = its place among the displayed badges (null if not shown). */
    private fun badge(m: Member, id: Int): Map<String, Any?>? {
        val b = d.badges.find { it.id == id } ?: return null
        val pos = m.displayed_badge_ids.indexOf(id)
        return mapOf("id" to b.id, "name" to b.name, "image" to b.image, "display_order" to if (pos < 0) null else pos + 1)
    }

    private fun userJson(m: Member) = mapOf(
        "id" to m.id, "email" to m.email, "cname" to m.cname, "ename" to m.ename, "nickname" to m.nickname,
        "avatar" to m.avatar, "expiry_date" to m.expiry_date, "wallet_balance" to m.wallet_balance,
        "points" to m.points, "badges" to m.displayed_badge_ids.mapNotNull { badge(m, it) },
        "selected_border" to border(m.selected_border), "member_border" to border(m.member_border),
        "gender" to m.gender, "phone" to m.phone, "whatsapp" to m.whatsapp, "instagram" to m.instagram
    )

    private fun isValidMember(m: Member) = m.expiry_date?.let { it >= LocalDate.now().toString() } == true

    // ---- Members ----

    private fun login(r: Req): Any {
        val m = d.members.find { it.email.equals(r.s("email")?.trim(), ignoreCase = true) }
        if (m == null || m.password != r.s("password")) return err("電郵或密碼錯誤")
        return ok(userJson(m), "登入成功")
    }

    private fun register(r: Req): Any {
        val email = r.s("email")?.trim().orEmpty()
        val password = r.s("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) return err("請填寫電郵及密碼")
        if (d.members.any { it.email.equals(email, ignoreCase = true) }) return err("此電郵已被註冊")
        val gender = r.s("gender")?.takeIf { it.isNotEmpty() } ?: "male"
        if (gender !in GENDERS) return err("性別無效")
        val id = ((d.members.maxOfOrNull { it.id.toIntOrNull() ?: 0 } ?: 0) + 1).toString()
        d.members += Member(
            id = id, email = email, password = password, cname = r.s("cname").orEmpty(), ename = r.s("ename").orEmpty(),
            nickname = r.s("nickname"), gender = gender, phone = r.s("phone"), whatsapp = r.s("whatsapp"),
            instagram = r.s("instagram")
        )
        return ok(mapOf("user_id" to id, "email" to email), "註冊成功")
    }

    private fun getUser(r: Req): Any {
        val email = r.q("email") ?: return err("請提供電郵")
        val m = d.members.find { it.email.equals(email, ignoreCase = true) } ?: return err("找不到用戶")
        return ok(userJson(m))
    }

    private fun updateProfile(r: Req): Any? = withMember(r.s("user_id")) { m ->
        val cname = r.s("cname")?.trim().orEmpty()
        val gender = r.s("gender")?.takeIf { it.isNotEmpty() } ?: m.gender
        when {
            cname.isEmpty() -> err("中文名不能為空")
            gender !in GENDERS -> err("性別無效")
            else -> {
                m.cname = cname
                m.gender = gender
                r.s("ename")?.let { m.ename = it.trim() }
                r.s("nickname")?.let { m.nickname = it.trim() }
                r.s("phone")?.let { m.phone = it.trim() }
                r.s("whatsapp")?.let { m.whatsapp = it.trim() }
                r.s("instagram")?.let { m.instagram = it.trim() }
                mapOf("status" to "success", "message" to "個人資料更新成功", "data" to mapOf("user" to userJson(m)))
            }
        }
    }

    private fun updateAppearance(r: Req): Any? = withMember(r.s("user_id")) { m ->
        val borderId = r.i("selected_border_id") // absent or null clears the border
        val badgeIds = r.ints("displayed_badge_ids").distinct()
        when {
            borderId != null && borderId !in m.border_ids -> err("未擁有此邊框")
            badgeIds.size > 5 -> err("最多只能展示5個徽章")
            badgeIds.any { it !in m.badge_ids } -> err("未擁有此徽章")
            else -> {
                m.selected_border = borderId
                m.displayed_badge_ids = badgeIds.toMutableList()
                mapOf("status" to "success", "message" to "外觀設定已儲存")
            }
        }
    }

    private fun availableBorders(r: Req) = withMember(r.q("user_id")) { m -> ok(m.border_ids.mapNotNull { border(it) }) }

    private fun availableBadges(r: Req) = withMember(r.q("user_id")) { m ->
        val shown = m.displayed_badge_ids.filter { it in m.badge_ids }
        ok((shown + m.badge_ids.filter { it !in shown }.sorted()).mapNotNull { badge(m, it) })
    }

    private fun uploadAvatar(r: Req): Any? = withMember(r.s("user_id")) { m ->
        val data = (r.s("image_base64") ?: r.s("image"))?.substringAfter("base64,")?.takeIf { it.isNotBlank() }
        val bytes = data?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
        if (bytes == null || bytes.isEmpty()) return@withMember err("缺少或無效的圖片資料")
        val name = "avatar_${m.id}_${++uploadCounter}.${extOf(r.s("file_name")) ?: "jpg"}"
        files[name] = StoredFile(bytes, typeOf(name))
        m.avatar = "${r.base}files/$name"
        mapOf(
            "status" to "success", "message" to "頭像上載成功",
            "data" to mapOf("avatar_url" to m.avatar, "file_info" to mapOf("file_name" to name, "file_size" to bytes.size))
        )
    }

    private fun forgotPassword(r: Req): Any {
        val email = r.s("email")?.trim().orEmpty()
        val m = d.members.find { it.email.equals(email, ignoreCase = true) } ?: return err("找不到此電郵")
        val token = UUID.randomUUID().toString().replace("-", "")
        val expires = LocalDateTime.now().plusHours(1).format(TIME)
        return ok(mapOf("email" to m.email, "reset_token" to token, "expires_at" to expires), "重設密碼連結已發送")
    }

    // ---- Courses ----

    private fun enrollCourse(r: Req): Any? = withMember(r.s("user_id")) { m ->
        val c = d.courses.find { it.id == r.i("course_id") } ?: return@withMember err("找不到此課程")
        val active = c.time_slots.filter { it.status == "active" }
        val slotId = r.i("time_slot_id")
        val slot = when {
            slotId != null -> c.time_slots.find { it.id == slotId } ?: return@withMember err("找不到此時段")
            active.size > 1 -> return@withMember err("請選擇上課時段")
            else -> active.firstOrNull()
        }
        val method = r.s("payment_method")?.takeIf { it.isNotEmpty() } ?: "online"
        val packageNo = r.s("package_number_id")
        when {
            slot != null && slot.available_capacity <= 0 -> return@withMember err("名額已滿")
            d.course_enrollments.any {
                it.user_id == m.id && it.course_id == c.id && it.time_slot_id == slot?.id && it.status != "cancelled"
            } -> return@withMember err("您已報名此課程")
            method != "package" && method != "online" -> return@withMember err("付款方式無效")
            method == "package" && d.packages.none { it.user_id == m.id && it.package_number_id == packageNo } ->
                return@withMember err("您沒有此套票")
        }
        val byPackage = method == "package"
        val time = now()
        val e = CourseEnr(
            id = (d.course_enrollments.maxOfOrNull { it.id } ?: 0) + 1, course_id = c.id, user_id = m.id,
            time_slot_id = slot?.id, status = if (byPackage) "confirmed" else "pending",
            final_price = if (byPackage) 0.0 else if (isValidMember(m)) c.member_price else c.regular_price,
            payment_status = if (byPackage) "paid" else "unpaid", payment_method = method,
            package_number_id = if (byPackage) packageNo else null, created_at = time, updated_at = time
        )
        d.course_enrollments += e
        slot?.let { it.available_capacity-- }
        mapOf(
            "status" to "success", "message" to if (byPackage) "報名成功，已使用套票" else "報名成功，請完成付款",
            "data" to mapOf(
                "enrollment_id" to e.id, "course_id" to c.id, "user_id" to m.id, "created_at" to time,
                "payment_url" to if (byPackage) null else "${r.base}pay.php?enrollment_id=${e.id}"
            )
        )
    }

    /** Courses and events answer a stored `files/...` image as a full URL on the address the client used. */
    private fun fullImages(items: List<Any>, r: Req) = items.map { item ->
        gson.toJsonTree(item).asJsonObject.apply {
            get("image")?.takeIf { it.isJsonPrimitive && !it.asString.startsWith("http") }
                ?.let { addProperty("image", r.base + it.asString) }
        }
    }

    private fun userEnrollments(r: Req) = withMember(r.q("user_id")) { m ->
        ok(d.course_enrollments.filter { it.user_id == m.id }.map { e ->
            val c = d.courses.find { it.id == e.course_id }
            val ins = d.instructors.find { it.get("id").asInt == c?.instructor_id }
            mapOf(
                "id" to e.id, "course_id" to e.course_id, "user_id" to e.user_id.toIntOrNull(), "status" to e.status,
                "points_used" to e.points_used, "final_price" to e.final_price, "payment_status" to e.payment_status,
                "payment_method" to e.payment_method, "created_at" to e.created_at, "updated_at" to e.updated_at,
                "rejection_reason" to e.rejection_reason, "notes" to e.notes, "course_name" to (c?.name ?: ""),
                "course_time" to c?.course_time, "course_type" to c?.course_type,
                "instructor_name" to ins?.get("name")?.asString, "instructor_ename" to ins?.get("ename")?.asString,
                "time_slot_id" to e.time_slot_id,
                "time_slot_start_time" to c?.time_slots?.find { it.id == e.time_slot_id }?.start_time
            )
        })
    }

    // ---- Events ----

    private fun registerEvent(r: Req): Any {
        fun refuse(message: String) = mapOf("error" to true, "message" to message)
        val m = member(r.s("user_id")) ?: return refuse("找不到用戶")
        val ev = d.events.find { it.id == r.i("event_id") } ?: return refuse("找不到此活動")
        val slotId = r.i("time_slot_id")
        val slot = if (slotId == null) null else ev.time_slots.find { it.id == slotId } ?: return refuse("找不到此時段")
        when {
            ev.status != "active" || slot?.status?.let { it != "active" } == true -> return refuse("活動已結束")
            d.event_enrollments.any { it.user_id == m.id && it.event_id == ev.id && it.status != "cancelled" } ->
                return refuse("已經報名此活動")
            ev.available_capacity <= 0 || (slot != null && slot.available_capacity <= 0) -> return refuse("名額已滿")
        }
        d.event_enrollments += EventEnr(
            id = (d.event_enrollments.maxOfOrNull { it.id } ?: 0) + 1, user_id = m.id, event_id = ev.id,
            time_slot_id = slot?.id, price = r.d("price") ?: 0.0, status = "confirmed", created_at = now()
        )
        ev.available_capacity--
        slot?.let { it.available_capacity-- }
        return mapOf("error" to false, "message" to "報名成功")
    }

    private fun userEventEnrollments(r: Req) = withMember(r.q("user_id")) { m ->
        ok(d.event_enrollments.filter { it.user_id == m.id }.map { e ->
            mapOf(
                "id" to e.id, "event_id" to e.event_id, "event_name" to d.events.find { it.id == e.event_id }?.name,
                "time_slot_id" to e.time_slot_id, "price" to e.price, "status" to e.status, "created_at" to e.created_at
            )
        })
    }

    // ---- Community ----

    private fun communitySongs(r: Req): Any {
        val entry = d.community_entries.find { it.id == r.q("entry_id")?.toIntOrNull() } ?: return err("找不到此比賽")
        val userId = r.q("user_id")
        return ok(d.community_songs.filter { it.entry_id == entry.id }.map { s ->
            val likes = d.community_likes.filter { it.song_id == s.id }
            val liked = userId != null && likes.any { it.user_id == userId }
            mapOf(
                "id" to s.id, "entry_id" to s.entry_id, "song_title" to s.song_title, "user_id" to s.user_id,
                "user_nickname" to nick(s.user_id), "file_url" to s.file_url, "like_count" to likes.size,
                "is_liked" to liked, "can_like" to (entry.is_active && userId != null && !liked)
            )
        })
    }

    private fun likeSong(r: Req): Any? = withMember(r.s("user_id")) { m ->
        val song = d.community_songs.find { it.id == r.i("song_id") } ?: return@withMember err("找不到此歌曲")
        val entryId = r.i("entry_id")
        val entry = d.community_entries.find { it.id == song.entry_id }
        when {
            entryId != null && entryId != song.entry_id -> err("歌曲不屬於此比賽")
            entry?.is_active != true -> err("活動已結束")
            d.community_likes.any { it.user_id == m.id && it.song_id == song.id } -> err("已經點讚")
            else -> {
                d.community_likes += Like(m.id, song.id, LocalDate.now().toString())
                mapOf("status" to "success", "message" to "點讚成功", "action" to "liked")
            }
        }
    }

    private fun yearlyRanking(r: Req): Any {
        val year = LocalDate.now().year.toString()
        val totals = d.community_likes.filter { it.date.startsWith(year) }
            .mapNotNull { like -> d.community_songs.find { it.id == like.song_id }?.user_id }
            .groupingBy { it }.eachCount()
        return ok(totals.entries.sortedWith(compareBy({ -it.value }, { it.key.toIntOrNull() ?: 0 })).map {
            mapOf("user_id" to it.key, "nickname" to nick(it.key), "total_likes" to it.value)
        })
    }

    private fun uploadSong(r: Req): Any? {
        val parts = multipart(r)
        return withMember(parts["user_id"]?.text) { m ->
            val entry = d.community_entries.find { it.id == parts["entry_id"]?.text?.toIntOrNull() }
            val title = parts["song_title"]?.text.orEmpty()
            val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() }
            when {
                entry == null -> err("找不到此比賽")
                !entry.is_active -> err("活動已結束")
                title.isEmpty() -> err("請輸入歌曲名稱")
                file == null -> err("請選擇歌曲檔案")
                else -> {
                    val id = (d.community_songs.maxOfOrNull { it.id } ?: 0) + 1
                    val name = "song_$id.${extOf(file.filename) ?: "wav"}"
                    val type = file.type?.takeIf { it.isNotEmpty() && !it.startsWith("application/octet-stream") }
                    files[name] = StoredFile(file.bytes, type ?: typeOf(name))
                    d.community_songs += Song(id, entry.id, m.id, title, "files/$name")
                    mapOf("status" to "success", "message" to "上載成功", "data" to mapOf("song_id" to id, "file_url" to "files/$name"))
                }
            }
        }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private val GENDERS = setOf("male", "female", "other")
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        private fun extOf(fileName: String?): String? =
            fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }

        private fun typeOf(name: String): String = when (extOf(name)) {
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "mp4" -> "video/mp4"
            "aac" -> "audio/aac"
            "ogg" -> "audio/ogg"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "application/octet-stream"
        }
    }
}

/** Runs the stand-in alone: port from args[0] (default 8080); prints the base URL, then blocks. */
fun main(args: Array<String>) {
    val port = ApiStandIn().start(args.getOrNull(0)?.toInt() ?: 8080)
    println("http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
