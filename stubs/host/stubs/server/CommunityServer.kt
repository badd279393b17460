// Stand-in for the community server that RetrofitHelper names (DoorService, UserService and
// PortkeysService, api/upload, the service-agreement page) and for the update checker's version
// document. It runs on loopback at a free port, keeps its state in memory seeded from seed.json,
// prints each SMS code to stdout and pushes a visitor's call through the push stand-in.
package stubs.server

import com.a1024zx.alipush.PushUtil
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.zip.InflaterInputStream

class CommunityServer private constructor(seed: Seed, port: Int) {
    val cities = seed.cities
    val estates = seed.estates
    val alleys = seed.alleys
    val buildings = seed.buildings
    val rooms = seed.rooms
    val users = seed.users
    val households = seed.households
    val doorCards = seed.doorCards
    val notices = seed.notices
    val version = seed.version
    val agreement = seed.agreement

    /** token → userId; a user keeps every token a login gave until the password is reset. */
    val tokens = mutableMapOf<String, Int>()
    /** "mobile/type" → the last code sent to that number for that purpose. */
    val codes = mutableMapOf<String, Code>()
    val applications = mutableListOf<Application>()
    /** ID number → face photo. */
    val faces = mutableMapOf<String, Face>()
    /** Newest first, like the lists the app pages through. */
    val logs = mutableListOf<DoorLog>()
    val keys = mutableListOf<DoorKey>()
    val grants = mutableListOf<Grant>()
    val calls = mutableMapOf<String, DoorCall>()
    val feedbacks = mutableListOf<Message>()
    val contacts = mutableListOf<Message>()
    /** Uploaded files by the name in their url. */
    val files = mutableMapOf<String, ByteArray>()

    private var lastId = (users.map { it.userId } + households.map { it.houseHoldId } + doorCards.map { it.id }).maxOrNull() ?: 0
    private val random = Random()
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        http.createContext("/") { handle(it) }
    }

    fun stop() = http.stop(0)

    /**
     * A visitor at the door station of the room's building rings roomNumber: the call is recorded
     * and "请求开门" is pushed to the token (push alias) of every resident of the room who has an
     * account, is logged in and has video calls enabled (enableNotice). The door station's snapshot,
     * if given, is kept as a served file, and its url is the call's pic.
     */
    fun ring(roomNumber: String, snapshot: File? = null): DoorCall = synchronized(this) {
        val room = rooms.find { it.roomNumber == roomNumber } ?: throw IllegalArgumentException("no room $roomNumber")
        val b = building(room.buildingId)
        val device = b.devices.first()
        val pic = snapshot?.let { serve(it.name, it.readBytes()) } ?: ""
        val call = DoorCall(UUID.randomUUID().toString(), device.mac, roomNumber, pic, System.currentTimeMillis() + CALL_MS,
                UUID.randomUUID().toString().replace("-", ""), device.deviceUuid, room.roomId)
        calls[call.guid] = call
        val extras = mapOf("guid" to call.guid, "mac" to call.mac, "roomNumber" to call.roomNumber, "pic" to call.pic,
                "expireTime" to call.expireTime.toString(), "clientQiniuToken" to call.clientQiniuToken)
        val summary = "${estate(alley(b.alleyId).estateId).estateName} ${b.buildingName}${room.roomName} ${device.name}"
        households.filter { it.roomId == room.roomId && it.enableNotice != 0 && it.userId != null }.forEach { h ->
            tokens.filterValues { it == h.userId }.keys.forEach {
                PushUtil.push(target = it, title = "请求开门", summary = summary, extras = extras)
            }
        }
        call
    }

    companion object {
        const val CODE_MS = 5 * 60 * 1000L
        const val CALL_MS = 2 * 60 * 1000L
        const val KEY_MS = 24 * 60 * 60 * 1000L

        /**
         * Starts a server with a fresh state from seed.json (class path, else stubs/host/seed.json),
         * on the given port or, with 0, a free one.
         */
        fun start(port: Int = 0): CommunityServer {
            val text = CommunityServer::class.java.classLoader.getResourceAsStream("seed.json")
                    ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: File("stubs/host/seed.json").readText()
            return CommunityServer(Gson().fromJson(text, Seed::class.java), port).apply { http.start() }
        }
    }

    private class Refusal(msg: String, val code: Int) : Exception(msg)

    private fun refuse(msg: String, code: Int = 1): Nothing = throw Refusal(msg, code)

    private class Raw(val status: Int, val type: String, val bytes: ByteArray)

    private inner class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
                .associate { it.substringBefore("=").dec() to it.substringAfter("=", "").dec() }
        val token = ex.requestHeaders.getFirst("token") ?: ""
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val raw = ex.requestBody.readBytes()
        @Suppress("UNCHECKED_CAST")
        val body by lazy { (gson.fromJson(String(raw, Charsets.UTF_8), Map::class.java) ?: emptyMap<String, Any?>()) as Map<String, Any?> }
        val args = mutableListOf<String>()

        private fun String.dec(): String = URLDecoder.decode(this, "UTF-8")

        /** True when the request is method and path; each "*" segment of pattern is put in args. */
        fun at(m: String, pattern: String): Boolean {
            val a = pattern.split("/")
            val b = path.split("/")
            if (m != method || a.size != b.size) return false
            args.clear()
            for (i in a.indices) if (a[i] == "*") args += b[i].dec() else if (a[i] != b[i]) return false
            return true
        }

        fun int(i: Int) = args[i].toIntOrNull() ?: refuse("参数不正确")

        /** A body field as text; Gson reads JSON numbers as Double, so 1.0 becomes "1". */
        fun s(key: String): String = when (val v = body[key]) {
            null -> ""
            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            else -> v.toString().trim()
        }

        fun q(key: String) = query[key] ?: ""
    }

    private fun handle(ex: HttpExchange) {
        val out = synchronized(this) {
            try {
                answer(Req(ex))
            } catch (e: Refusal) {
                json(mapOf("code" to e.code, "msg" to e.message))
            } catch (e: Exception) {
                e.printStackTrace()
                Raw(500, "application/json;charset=UTF-8", gson.toJson(mapOf("code" to 500, "msg" to e.toString())).toByteArray())
            }
        }
        ex.responseHeaders.add("Content-Type", out.type)
        ex.sendResponseHeaders(out.status, if (out.bytes.isEmpty()) -1 else out.bytes.size.toLong())
        ex.responseBody.use { it.write(out.bytes) }
    }

    private fun json(map: Map<String, Any?>) = Raw(200, "application/json;charset=UTF-8", gson.toJson(map).toByteArray())

    private fun html(text: String) = Raw(200, "text/html;charset=UTF-8", text.toByteArray())

    private fun ok(vararg data: Pair<String, Any?>, msg: String = "成功"): Map<String, Any?> =
            linkedMapOf<String, Any?>("code" to 0, "msg" to msg).apply { putAll(data) }

    private fun answer(r: Req): Raw = when {
        r.at("POST", "/api/upload") -> json(upload(r))
        r.at("GET", "/files/*") -> files[r.args[0]]?.let {
            Raw(200, URLConnection.guessContentTypeFromName(r.args[0]) ?: "application/octet-stream", it)
        } ?: Raw(404, "text/plain", "no such file".toByteArray())
        r.at("GET", "/app_user_services.html") -> html(agreement)
        r.method == "GET" && r.path.startsWith("/api/app/") -> json(versionDocument())
        r.at("GET", "/open/*") -> html(openByLink(r.args[0]))
        r.at("POST", "/api/authcode") -> json(authcode(r))
        r.at("POST", "/api/user/login") -> json(login(r))
        r.at("POST", "/api/user/register") -> json(register(r))
        r.at("POST", "/api/user/password") -> json(resetPassword(r))
        r.path.startsWith("/api/user/") -> {
            val u = users.find { it.userId == tokens[r.token] } ?: refuse("登录已失效,请重新登录", 401)
            json(userApi(r, u))
        }
        else -> Raw(404, "application/json;charset=UTF-8", gson.toJson(mapOf("code" to 404, "msg" to "接口不存在")).toByteArray())
    }

    private fun userApi(r: Req, u: User): Map<String, Any?> = when {
        r.at("GET", "/api/user/info") -> ok("info" to info(u))
        r.at("PUT", "/api/user/update") -> update(r, u)
        r.at("PUT", "/api/user/message/tips") -> {
            u.closeTips = r.s("closeTips").toIntOrNull()?.takeIf { it in 0..2 } ?: refuse("免打扰设置不正确")
            ok(msg = "设置成功")
        }
        r.at("POST", "/api/user/bindmobile") -> bindMobile(r, u)
        r.at("POST", "/api/user/feedback") -> keep(feedbacks, r, u, "感谢您的反馈")
        r.at("POST", "/api/user/contact/property") -> keep(contacts, r, u, "已提交,物业会尽快与您联系")
        // No character recognition here: words_result holds the lines that the uploaded card picture
        // carries as text; with none, the data has no words_result, and the app says 识别失败.
        r.at("GET", "/api/user/detectidcard") -> {
            val lines = served(r.q("image"))?.let { cardLines(it) }.orEmpty()
            if (lines.isEmpty()) ok("data" to gson.toJson(mapOf("image" to r.q("image"),
                    "error_msg" to "本服务器不做身份证文字识别")), msg = "未能识别身份证")
            else ok("data" to gson.toJson(mapOf("image" to r.q("image"), "words_result" to lines.associate {
                it.substringBefore(' ') to mapOf("words" to it.substringAfter(' ', "").trim())
            })), msg = "识别成功")
        }
        r.at("GET", "/api/user/existcity") -> ok("citis" to cities)
        r.at("GET", "/api/user/estate/list") -> ok(page(r, estates.filter { it.cityCode.toString() == r.q("cityCode") }))
        r.at("GET", "/api/user/alley/list") -> ok(page(r, alleys.filter { it.estateId.toString() == r.q("estateId") }.map {
            mapOf("alleyId" to it.alleyId, "alleyName" to it.alleyName, "alleyCode" to it.alleyCode, "estateId" to it.estateId,
                    "estateName" to estate(it.estateId).estateName, "createDate" to it.createDate)
        }))
        r.at("GET", "/api/user/building/list") -> ok(page(r, buildings.filter { r.q("alleyId").isEmpty() || it.alleyId.toString() == r.q("alleyId") }.map {
            val a = alley(it.alleyId)
            mapOf("estateName" to estate(a.estateId).estateName, "estateId" to a.estateId, "alleyName" to a.alleyName,
                    "alleyId" to a.alleyId, "buildingName" to it.buildingName, "buildingId" to it.buildingId)
        }))
        r.at("GET", "/api/user/room/list") -> ok(page(r, rooms.filter { it.buildingId.toString() == r.q("buildingId") }.map {
            mapOf("roomId" to it.roomId, "roomNumber" to it.roomNumber, "roomName" to it.roomName,
                    "buildingName" to building(it.buildingId).buildingName)
        }))
        r.at("GET", "/api/user/bind/building/list") -> ok(page(r, households.filter { it.userId == u.userId }.map { bound(it) }))
        r.at("POST", "/api/user/household/apply") -> apply(r, u)
        r.at("GET", "/api/user/household/apply/list") ->
            ok(page(r, applications.filter { it.userId == u.userId }.reversed().map { applied(it) }))
        r.at("GET", "/api/user/household/apply/list/*") -> {
            val roomId = r.int(0)
            ownerOf(u, roomId, r.q("houseHoldId").toIntOrNull())
            ok(page(r, applications.filter { it.roomId == roomId }.reversed().map { applied(it) }))
        }
        r.at("PUT", "/api/user/household/apply/check/*") -> check(r, u)
        r.at("POST", "/api/user/household/save") -> saveHousehold(r, u)
        r.at("PUT", "/api/user/household/update/*") -> updateHousehold(r, u)
        r.at("GET", "/api/user/household/list/*") -> {
            val roomId = r.int(0)
            if (households.none { it.userId == u.userId && it.roomId == roomId }) refuse("您不是该房间的住户")
            ok(page(r, households.filter { it.roomId == roomId && it.name.contains(r.q("name")) }.map { resident(it) }))
        }
        r.at("DELETE", "/api/user/household/leave/*") -> leave(r, u)
        r.at("GET", "/api/user/household/info/*") -> ok("info" to household(u, r.int(0)).let { h ->
            linkedMapOf("roomId" to h.roomId, "mobile" to h.mobile, "name" to h.name, "sex" to h.sex, "nation" to h.nation,
                    "identityCode" to h.identityCode, "birthday" to h.birthday, "issuingAuthority" to h.issuingAuthority,
                    "identityPeriod" to h.identityPeriod, "permanentAddress" to h.permanentAddress, "idCardFront" to h.idCardFront,
                    "customerType" to h.customerType, "careType" to h.careType, "isForeign" to h.isForeign, "headerPic" to h.headerPic,
                    "mustIdCard" to estateOf(h.roomId).mustIdCard)
        })
        r.at("POST", "/api/user/household/enablenotice/*") -> {
            val h = household(u, r.int(0))
            ownerOf(u, h.roomId)
            h.enableNotice = if (h.enableNotice == 0) 1 else 0
            ok(msg = if (h.enableNotice == 1) "已开启${h.name}的实时通话" else "已关闭${h.name}的实时通话")
        }
        r.at("POST", "/api/user/room/device") -> {
            val h = households.find { it.houseHoldId.toString() == r.s("houseHoldId") && it.userId == u.userId } ?: refuse("住户不存在")
            if (h.roomId.toString() != r.s("roomId")) refuse("住户不属于该房间")
            val uuid = r.s("roomDeviceUuid").ifEmpty { refuse("未识别到室内机编号") }
            val room = room(h.roomId)
            if (uuid in room.indoorUnits) refuse("该室内机已绑定")
            room.indoorUnits += uuid
            ok(msg = "绑定成功")
        }
        r.at("GET", "/api/user/doorcard/list") -> {
            val h = household(u, r.q("houseHoldId").toIntOrNull() ?: refuse("参数不正确"))
            val today = day(System.currentTimeMillis())
            ok(page(r, doorCards.filter { it.houseHoldId == h.houseHoldId }.map {
                mapOf("id" to it.id, "houseHoldId" to h.houseHoldId, "cardType" to it.cardType, "cardNumber" to it.cardNumber,
                        "createCardDate" to it.createCardDate, "expireDate" to it.expireDate, "houseHoldName" to h.name,
                        "roomId" to h.roomId, "mobile" to h.mobile, "createDate" to it.createCardDate,
                        "authStatus" to if (it.authStatus == 0 && it.expireDate < today) 1 else it.authStatus)
            }))
        }
        r.at("GET", "/api/user/idcard/info/*") -> ok("info" to faces[r.args[0]]?.let {
            val h = households.find { h -> h.identityCode == it.idCard }
            mapOf("idCard" to it.idCard, "faceUrl" to it.faceUrl, "name" to h?.name, "sex" to h?.sex, "birthday" to h?.birthday,
                    "nation" to h?.nation, "address" to h?.permanentAddress, "buildingId" to it.buildingId, "estateId" to it.estateId,
                    "createDate" to it.createDate, "updateDate" to it.updateDate)
        })
        r.at("POST", "/api/user/uploadface") -> {
            val id = r.s("idCard").ifEmpty { refuse("缺少身份证号") }
            keepFace(id, r.s("faceUrl").ifEmpty { refuse("请先上传照片") }, r.s("buildingId").toIntOrNull(),
                    r.s("estateId").toIntOrNull(), r.s("roomNumber"))
            ok(msg = "人脸上传成功")
        }
        r.at("GET", "/api/user/opendoor/remote/*") -> {
            val h = household(u, r.q("houseHoldId").toIntOrNull() ?: refuse("参数不正确"), own = true)
            val d = deviceFor(h.roomId, r.args[0])
            log(d.deviceUuid, "", h.name, "远程开门")
            ok(msg = "${d.name}已打开")
        }
        r.at("GET", "/api/user/opendoor/password/history/*") -> {
            reach(u, r.args[0])
            ok("list" to after(r, keys.filter { it.deviceUuid == r.args[0] }) { it._id }.map {
                mapOf("key" to it.key, "_id" to it._id, "createDate" to it.createDate)
            })
        }
        r.at("GET", "/api/user/opendoor/password/*") -> {
            val h = household(u, r.q("houseHoldId").toIntOrNull() ?: refuse("参数不正确"), own = true)
            val d = deviceFor(h.roomId, r.args[0])
            val now = System.currentTimeMillis()
            val key = DoorKey(nextId().toString(), d.deviceUuid, u.userId, (100000 + random.nextInt(900000)).toString(), date(now), now + KEY_MS)
            keys.add(0, key)
            ok("key" to key.key, "expireDate" to key.expireDate)
        }
        r.at("GET", "/api/user/opendoor/log/list/*") -> {
            reach(u, r.args[0])
            ok("list" to after(r, logs.filter { it.deviceUuid == r.args[0] }) { it._id })
        }
        r.at("GET", "/api/user/opendoor/auth/list") -> ok("list" to grants.filter { it.userId == u.userId }.map {
            mapOf("_id" to it._id, "authData" to it.authData, "createDate" to it.createDate, "expireDate" to it.expireDate, "uuid" to it.uuid)
        })
        r.at("GET", "/api/user/opendoor/auth/*") -> {
            val d = reach(u, r.args[0])
            val expire = r.q("expireDate").toLongOrNull() ?: refuse("请选择到期时间")
            if (expire <= System.currentTimeMillis()) refuse("到期时间须晚于当前时间")
            val g = Grant(nextId().toString(), UUID.randomUUID().toString().replace("-", ""), u.userId, d.deviceUuid,
                    date(System.currentTimeMillis()), date(expire), expire)
            grants.add(0, g)
            ok("uuid" to g.uuid, "url" to "open/${g.uuid}", msg = "授权成功")
        }
        r.at("POST", "/api/user/doorguard/*") -> doorguard(r, u)
        r.at("GET", "/api/user/news/list/*") -> ok(page(r, notices.filter { it.estateId == r.int(0) }.sortedByDescending { it.createDate }))
        else -> refuse("接口不存在", 404)
    }

    // ---- accounts ----

    private fun authcode(r: Req): Map<String, Any?> {
        val mobile = mobile(r)
        val type = r.s("type")
        val known = users.any { it.mobile == mobile }
        when (type) {
            "1" -> if (known) refuse("该手机号已注册")
            "2" -> if (!known) refuse("该手机号未注册")
            "3" -> if (known) refuse("该手机号已被绑定")
            else -> refuse("验证码类型不正确")
        }
        val code = (100000 + random.nextInt(900000)).toString()
        codes["$mobile/$type"] = Code(code, System.currentTimeMillis())
        println("[SMS to $mobile] 您的验证码是$code，${CODE_MS / 60000}分钟内有效。(type $type)")
        return ok(msg = "验证码已发送")
    }

    /** Takes the code sent to the number for type; refuses a missing, wrong or stale one. */
    private fun useCode(r: Req, mobile: String, type: String) {
        val c = codes["$mobile/$type"] ?: refuse("请先获取验证码")
        if (System.currentTimeMillis() - c.time > CODE_MS) refuse("验证码已过期,请重新获取")
        if (c.code != r.s("authCode")) refuse("验证码错误")
        codes.remove("$mobile/$type")
    }

    private fun mobile(r: Req) = r.s("mobile").takeIf { it.matches(Regex("1\\d{10}")) } ?: refuse("手机号格式不正确")

    private fun password(r: Req) = r.s("password").takeIf { it.length >= 6 } ?: refuse("密码至少6位")

    private fun login(r: Req): Map<String, Any?> {
        val u = users.find { it.mobile == r.s("mobile") } ?: refuse("该手机号未注册")
        if (u.password != r.s("password")) refuse("密码错误")
        return signIn(u, "登录成功")
    }

    private fun signIn(u: User, msg: String): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.userId
        u.loginTime = System.currentTimeMillis()
        return ok("token" to token, "expire" to u.loginTime + 30 * KEY_MS, "nodebbId" to u.userId.toString(),
                "nodebbToken" to "", msg = msg)
    }

    private fun register(r: Req): Map<String, Any?> {
        val mobile = mobile(r)
        if (users.any { it.mobile == mobile }) refuse("该手机号已注册")
        val password = password(r)
        useCode(r, mobile, "1")
        val u = User(nextId(), mobile, password, createTime = date(System.currentTimeMillis()))
        users += u
        households.filter { it.mobile == mobile && it.userId == null }.forEach { it.userId = u.userId }
        return signIn(u, "注册成功")
    }

    private fun resetPassword(r: Req): Map<String, Any?> {
        val mobile = mobile(r)
        val u = users.find { it.mobile == mobile } ?: refuse("该手机号未注册")
        val password = password(r)
        useCode(r, mobile, "2")
        u.password = password
        tokens.values.removeAll { it == u.userId }
        return ok(msg = "密码已重置,请重新登录")
    }

    private fun info(u: User) = mapOf("userId" to u.userId, "username" to u.mobile, "mobile" to u.mobile,
            "createTime" to u.createTime, "nickname" to u.nickname, "birthday" to u.birthday, "sex" to u.sex,
            "headPic" to u.headPic, "nodebbId" to u.userId, "nodebbToken" to "", "closeTips" to u.closeTips,
            "isOnline" to 1, "loginInfo" to mapOf("loginTime" to u.loginTime, "remark" to ""))

    private fun update(r: Req, u: User): Map<String, Any?> {
        val nickname = r.s("nickname").ifEmpty { refuse("请填写昵称") }
        u.sex = r.s("sex").toIntOrNull()?.takeIf { it == 1 || it == 2 } ?: refuse("性别不正确")
        u.nickname = nickname
        u.headPic = r.s("headPic")
        u.birthday = r.s("birthday")
        return ok(msg = "保存成功")
    }

    private fun bindMobile(r: Req, u: User): Map<String, Any?> {
        val mobile = mobile(r)
        if (users.any { it.mobile == mobile }) refuse("该手机号已被绑定")
        useCode(r, mobile, "3")
        u.mobile = mobile
        return ok(msg = "绑定成功")
    }

    private fun keep(into: MutableList<Message>, r: Req, u: User, msg: String): Map<String, Any?> {
        into += Message(u.userId, r.s("mobile").ifEmpty { refuse("请填写联系方式") }, r.s("content").ifEmpty { refuse("请填写内容") },
                r.s("roomId"), date(System.currentTimeMillis()))
        return ok(msg = msg)
    }

    // ---- homes ----

    private fun room(id: Int) = rooms.find { it.roomId == id } ?: refuse("房间不存在")
    private fun building(id: Int) = buildings.first { it.buildingId == id }
    private fun alley(id: Int) = alleys.first { it.alleyId == id }
    private fun estate(id: Int) = estates.first { it.estateId == id }
    private fun estateOf(roomId: Int) = estate(alley(building(room(roomId).buildingId).alleyId).estateId)

    /** A household the user may see: their own, or one in a room they live in (own = their own only). */
    private fun household(u: User, id: Int, own: Boolean = false): Household {
        val h = households.find { it.houseHoldId == id } ?: refuse("住户不存在")
        if (h.userId != u.userId && (own || households.none { it.userId == u.userId && it.roomId == h.roomId })) refuse("无权查看该住户")
        return h
    }

    /** The user's owner household of the room (the given one if houseHoldId is set), else a refusal. */
    private fun ownerOf(u: User, roomId: Int, houseHoldId: Int? = null) = households.find {
        it.userId == u.userId && it.roomId == roomId && it.customerType == 1 && (houseHoldId == null || it.houseHoldId == houseHoldId)
    } ?: refuse("只有该房间的业主可以操作")

    private fun bound(h: Household): Map<String, Any?> {
        val rm = room(h.roomId)
        val b = building(rm.buildingId)
        val a = alley(b.alleyId)
        return mapOf("estateName" to estate(a.estateId).estateName, "estateId" to a.estateId, "alleyName" to a.alleyName,
                "alleyId" to a.alleyId, "buildingName" to b.buildingName, "buildingId" to b.buildingId,
                "customerType" to h.customerType, "expireDate" to h.expireDate, "roomId" to rm.roomId, "roomNumber" to rm.roomNumber,
                "position" to "${a.alleyName}${b.buildingName}${rm.roomName}", "houseHoldId" to h.houseHoldId,
                "identityCode" to h.identityCode,
                "deviceList" to b.devices.map { mapOf("deviceName" to it.name, "deviceId" to it.mac, "deviceUuid" to it.deviceUuid) })
    }

    private fun resident(h: Household): Map<String, Any?> {
        val p = bound(h)
        return mapOf("name" to h.name, "customerType" to h.customerType, "createDate" to h.createDate, "houseHoldId" to h.houseHoldId,
                "totalDoorCardNumber" to doorCards.count { it.houseHoldId == h.houseHoldId }, "buildingId" to p["buildingId"],
                "enableNotice" to h.enableNotice, "estateId" to p["estateId"], "expireDate" to h.expireDate, "position" to p["position"])
    }

    private fun applied(a: Application): Map<String, Any?> {
        val p = bound(Household(roomId = a.roomId))
        return linkedMapOf("houseHoldId" to a.houseHoldId, "roomId" to a.roomId, "mobile" to a.mobile, "name" to a.name,
                "sex" to a.sex, "nation" to a.nation, "identityCode" to a.identityCode, "birthday" to a.birthday,
                "issuingAuthority" to a.issuingAuthority, "identityPeriod" to a.identityPeriod, "permanentAddress" to a.permanentAddress,
                "idCardFront" to a.idCardFront, "roomNumber" to p["roomNumber"], "buildingName" to p["buildingName"],
                "alleyName" to p["alleyName"], "estateName" to p["estateName"], "applyStatus" to a.applyStatus, "createDate" to a.createDate)
    }

    private fun apply(r: Req, u: User): Map<String, Any?> {
        val roomId = r.s("roomId").toIntOrNull() ?: refuse("请选择房间")
        room(roomId)
        if (r.s("name").isEmpty() || r.s("mobile").isEmpty()) refuse("请将信息填充完整")
        if (households.any { it.userId == u.userId && it.roomId == roomId }) refuse("您已是该房间的住户")
        if (applications.any { it.userId == u.userId && it.roomId == roomId && it.applyStatus == 0 }) refuse("您已申请过该房间,请等待审核")
        applications += Application(nextId(), u.userId, roomId, r.s("mobile"), r.s("name"), r.s("sex"), r.s("nation"),
                r.s("identityCode"), r.s("birthday"), r.s("issuingAuthority"), r.s("identityPeriod"), r.s("permanentAddress"),
                r.s("idCardFront"), 0, date(System.currentTimeMillis()), r.s("customerType").toIntOrNull()?.takeIf { it in 1..5 } ?: 2)
        return ok(msg = "申请已提交,请等待业主审核")
    }

    /** Status 1 makes the applicant a household of the room (of the type applied for, else 家人), with the application's id; 2 refuses. */
    private fun check(r: Req, u: User): Map<String, Any?> {
        val a = applications.find { it.houseHoldId == r.int(0) } ?: refuse("申请不存在")
        ownerOf(u, a.roomId)
        if (a.applyStatus != 0) refuse("该申请已审核")
        val status = r.s("applyStatus").toIntOrNull()?.takeIf { it == 1 || it == 2 } ?: refuse("审核结果不正确")
        if (status == 1) {
            if (households.any { it.userId == a.userId && it.roomId == a.roomId }) refuse("申请人已是该房间的住户")
            households += Household(a.houseHoldId, a.roomId, a.userId, a.name, a.mobile, a.customerType, a.sex, a.nation, a.identityCode,
                    a.birthday, a.permanentAddress, a.issuingAuthority, a.identityPeriod, a.idCardFront,
                    createDate = date(System.currentTimeMillis()))
        }
        a.applyStatus = status
        return ok(msg = if (status == 1) "已通过" else "已拒绝")
    }

    /** Copies the household fields the app sends; empty or -1 values keep what was there. */
    private fun fill(h: Household, r: Req) {
        for ((k, set) in listOf<Pair<String, (String) -> Unit>>("name" to { h.name = it }, "mobile" to { h.mobile = it },
                "sex" to { h.sex = it }, "nation" to { h.nation = it }, "identityCode" to { h.identityCode = it },
                "birthday" to { h.birthday = it }, "permanentAddress" to { h.permanentAddress = it },
                "idCardFront" to { h.idCardFront = it }, "headerPic" to { h.headerPic = it },
                "careType" to { v -> v.toIntOrNull()?.takeIf { it > 0 }?.let { h.careType = it } },
                "customerType" to { v -> v.toIntOrNull()?.takeIf { it in 1..5 }?.let { h.customerType = it } },
                "isForeign" to { v -> v.toIntOrNull()?.takeIf { it >= 0 }?.let { h.isForeign = it } }))
            r.s(k).takeIf { it.isNotEmpty() && it != "null" }?.let(set)
        if (h.headerPic.isNotEmpty() && h.identityCode.isNotEmpty()) keepFace(h.identityCode, h.headerPic, null, null, "")
    }

    private fun saveHousehold(r: Req, u: User): Map<String, Any?> {
        val src = ownerOf(u, r.s("roomId").toIntOrNull() ?: refuse("请选择房间"), r.s("sourceHouseHoldId").toIntOrNull())
        if (r.s("name").isEmpty() || r.s("mobile").isEmpty()) refuse("请将信息填充完整")
        if (households.any { it.roomId == src.roomId && (it.mobile == r.s("mobile") || (r.s("identityCode").isNotEmpty() && it.identityCode == r.s("identityCode"))) })
            refuse("该住户已在此房间")
        val h = Household(nextId(), src.roomId, users.find { it.mobile == r.s("mobile") }?.userId, createDate = date(System.currentTimeMillis()))
        fill(h, r)
        households += h
        return ok(msg = "添加成功")
    }

    private fun updateHousehold(r: Req, u: User): Map<String, Any?> {
        val h = households.find { it.houseHoldId == r.int(0) } ?: refuse("住户不存在")
        if (h.userId != u.userId) ownerOf(u, h.roomId)
        fill(h, r)
        return ok(msg = "保存成功")
    }

    /** The owner removes a household of the room, or a household leaves by itself; an owner cannot leave. */
    private fun leave(r: Req, u: User): Map<String, Any?> {
        val h = households.find { it.houseHoldId == r.int(0) } ?: refuse("住户不存在")
        if (h.customerType == 1) refuse("业主不能退出该房间")
        if (h.userId != u.userId) ownerOf(u, h.roomId, r.q("sourceHouseHoldId").toIntOrNull())
        households.remove(h)
        doorCards.removeAll { it.houseHoldId == h.houseHoldId }
        return ok(msg = if (h.userId == u.userId) "已退出该房间" else "已移除${h.name}")
    }

    private fun keepFace(idCard: String, url: String, buildingId: Int?, estateId: Int?, roomNumber: String) {
        val now = date(System.currentTimeMillis())
        val f = faces.getOrPut(idCard) { Face(idCard, url, buildingId, estateId, roomNumber, now, now) }
        f.faceUrl = url
        f.updateDate = now
        if (buildingId != null) f.buildingId = buildingId
        if (estateId != null) f.estateId = estateId
        if (roomNumber.isNotEmpty()) f.roomNumber = roomNumber
    }

    // ---- doors ----

    /** The device of the room's building, else a refusal. */
    private fun deviceFor(roomId: Int, uuid: String) = building(room(roomId).buildingId).devices.find { it.deviceUuid == uuid }
            ?: refuse("该门禁不属于您的房间")

    /** The device, if the user lives in its building. */
    private fun reach(u: User, uuid: String) = households.filter { it.userId == u.userId }
            .flatMap { building(room(it.roomId).buildingId).devices }.find { it.deviceUuid == uuid } ?: refuse("无权操作该门禁")

    private fun log(uuid: String, pic: String, operator: String, type: String) =
            logs.add(0, DoorLog(nextId().toString(), uuid, pic, date(System.currentTimeMillis()), operator, type))

    /** The rows after the one whose id is the request's _id (all from the first when empty), up to limit. */
    private fun <T> after(r: Req, all: List<T>, id: (T) -> String): List<T> {
        val limit = r.q("limit").toIntOrNull()?.takeIf { it > 0 } ?: 20
        if (r.q("_id").isEmpty()) return all.take(limit)
        val i = all.indexOfFirst { id(it) == r.q("_id") }
        return if (i < 0) emptyList() else all.drop(i + 1).take(limit)
    }

    private fun doorguard(r: Req, u: User): Map<String, Any?> {
        val c = calls[r.s("guid")] ?: refuse("通话不存在")
        if (c.state == "ended") refuse("通话已结束")
        if (c.expireTime < System.currentTimeMillis()) refuse("通话已失效")
        val h = households.find { it.roomId == c.roomId && it.userId == u.userId } ?: refuse("您不是该房间的住户")
        when (r.args[0]) {
            "connected" -> c.state = "connected"
            "open" -> log(c.deviceUuid, c.pic, h.name, "视频开门")
            "handoff" -> c.state = "ended"
            else -> refuse("接口不存在", 404)
        }
        return ok(msg = mapOf("connected" to "已接通", "open" to "开门成功", "handoff" to "已挂断")[r.args[0]]!!)
    }

    /** The shared link of a grant: opens its device while the grant lasts. */
    private fun openByLink(uuid: String): String {
        val g = grants.find { it.uuid == uuid }
        val text = when {
            g == null -> "授权不存在"
            g.expireTime < System.currentTimeMillis() -> "授权已过期"
            else -> {
                log(g.authData, "", "授权访客", "授权开门")
                "门已打开"
            }
        }
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>$text</h3></body></html>"
    }

    // ---- files and version ----

    /** Keeps the multipart part "file" under a new name and answers its url. */
    private fun upload(r: Req): Map<String, Any?> {
        val boundary = "--" + (r.contentType.substringAfter("boundary=", "").trim('"').ifEmpty { refuse("不是文件上传") })
        val text = String(r.raw, Charsets.ISO_8859_1)
        var from = text.indexOf(boundary)
        while (from >= 0) {
            val head = text.indexOf("\r\n\r\n", from)
            val end = text.indexOf("\r\n$boundary", head + 4)
            if (head < 0 || end < 0) break
            val headers = String(r.raw.copyOfRange(from, head), Charsets.UTF_8)
            if (headers.contains("name=\"file\"")) {
                val original = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "file"
                return ok("url" to serve(original, r.raw.copyOfRange(head + 4, end)), msg = "上传成功")
            }
            from = text.indexOf(boundary, end + 2)
        }
        refuse("没有找到文件")
    }

    /** Keeps the bytes as a served file, under a new name made from the original one, and answers its url. */
    private fun serve(original: String, bytes: ByteArray): String {
        val name = "${nextId()}_" + original.replace(Regex("[^A-Za-z0-9._-]"), "_")
        files[name] = bytes
        return "${url}files/$name"
    }

    /** The served file behind a url that serve answered, else null. */
    private fun served(fileUrl: String) = files[fileUrl.substringAfter("${url}files/", "")]

    /**
     * The lines of a PNG's text chunk iTXt with keyword Description (as the phone's gallery writes a
     * card's "label words"); none for another file.
     */
    private fun cardLines(png: ByteArray): List<String> {
        if (png.size < 8 || String(png, 1, 3, Charsets.ISO_8859_1) != "PNG") return emptyList()
        val b = ByteBuffer.wrap(png)
        var at = 8
        while (at + 12 <= png.size) {
            val length = b.getInt(at).takeIf { it >= 0 } ?: break
            if (String(png, at + 4, 4, Charsets.ISO_8859_1) == "iTXt") {
                // ISO-8859-1 keeps each byte as one char: keyword, NUL, compression flag and method,
                // language tag, NUL, translated keyword, NUL, text.
                val data = String(png, at + 8, minOf(length, png.size - at - 8), Charsets.ISO_8859_1)
                val key = data.substringBefore('\u0000')
                if (key == "Description" && data.length > key.length + 2) {
                    val text = data.substring(key.length + 3).split('\u0000', limit = 3).last().toByteArray(Charsets.ISO_8859_1)
                    val utf8 = if (data[key.length + 1] == '\u0001') InflaterInputStream(text.inputStream()).readBytes() else text
                    return String(utf8, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }
                }
            }
            at += 12 + length
        }
        return emptyList()
    }

    /** The update checker's document (VersionData): the seed's version, changeable by host code. */
    private fun versionDocument(): Map<String, Any?> {
        val apk = served(version.installUrl)
        val md5 = apk?.let { MessageDigest.getInstance("MD5").digest(it).joinToString("") { b -> "%02x".format(b) } } ?: ""
        return mapOf("success" to true, "data" to mapOf(
                "app" to mapOf("_id" to "app", "appName" to "client", "bundleId" to "com.brivaria.client", "platform" to "android",
                        "updateMode" to version.updateMode, "currentVersion" to version.versionStr, "releaseVersionCode" to version.versionCode),
                "version" to mapOf("_id" to md5, "versionCode" to version.versionCode, "versionStr" to version.versionStr,
                        "changelog" to version.changelog, "updateMode" to version.updateMode, "size" to (apk?.size ?: version.size),
                        "installUrl" to version.installUrl, "downloadUrl" to version.installUrl, "bundleId" to "com.brivaria.client",
                        "uploadAt" to "", "downloadCount" to 0, "showOnDownloadPage" to true, "hidden" to false,
                        "uploader" to "", "uploaderId" to "", "appId" to "app", "__v" to 0)))
    }

    // ---- helpers ----

    private fun nextId() = ++lastId

    private fun date(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))

    private fun day(ms: Long): String = SimpleDateFormat("yyyy-MM-dd").format(Date(ms))

    private fun page(r: Req, all: List<Any?>): Pair<String, Any?> {
        val limit = r.q("limit").toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = r.q("page").toIntOrNull()?.takeIf { it > 0 } ?: 1
        return "page" to mapOf("totalCount" to all.size, "pageSize" to limit, "totalPage" to (all.size + limit - 1) / limit,
                "currPage" to page, "list" to all.drop((page - 1) * limit).take(limit))
    }
}
