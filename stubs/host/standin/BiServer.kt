/*
 * BiServer stands in for the BI server that the app is a client of (that server cannot be had here).
 * It is a small working server on okhttp's MockWebServer: every endpoint the app calls does its work
 * from its input and the server's state (users, sessions, the VFS tree of /standin/vfs.json, per-session
 * criteria selections). It runs in the JVM beside Robolectric (tests and the start class), not on Android.
 *
 * Public API
 *   BiServer()                      a server with its own RSA key pair and its own copy of the VFS tree
 *   start(): String                 listens on 127.0.0.1 (random port); sets http.proxyHost=127.0.0.1 and
 *                                   http.proxyPort=<port> so the demo locator (http://locator.example/...)
 *                                   reaches it; returns the base URL, e.g. "http://127.0.0.1:PORT/"
 *   shutdown()                      stops it and clears those two properties
 *   url                             the base URL (after start)
 *   users                           user name -> password, pre-filled "alice"->"secret", "bob"->"builder".
 *                                   Any user whose password is the upper-case hex MD5 of the user name is a
 *                                   demo user and accepted too (the app's demo login).
 *   usePasswordKeyParams = true     false: connect omits PasswordKeyParams; the app then logs in with
 *                                   GetLogonChallenge -> authenticate (Bearer token) -> login(DeviceInfo)
 *   identityProviders               (id, name) pairs offered by connect; empty (-> null) by default
 *   identityUser = "carol"          the user an identity-provider login logs in as
 *   serverCapabilities = 1          ServerInfo.ServerCapabilities (1 CANVAS, 2 MOBILE_LANGUAGE_READY)
 *   locatorFails = false            true: the demo locator answers HTTP 500
 *   slowRequest = null              requests whose requestLog line contains it are answered a second late
 *   expireSessions()                every session ends: isValid answers false, other calls 401
 *   notificationTokens              tokens received by session/UpdateNotificationToken, in order
 *   requestLog                      "METHOD /path?decoded=query" of every request, in order
 *   addDocument(folderServerId, caption, type = 2): String   adds a document (returns its server id)
 *   startupDocument, bookmarkCaptions, pinnedFolderIds, childIds(folder), childCaptions(folder)
 *   lastCriteria                    criteria state of the session that last opened a document or touched
 *                                   criteria: selected(h), dynamicTime(h), measure, storedCriteria, dateOrigin
 *
 * Data: folders "/Personal/" (type 0), "/Shared/" (1) with "/Shared/Sales/" and "/Shared/Finance/",
 * "/Recent/" (3), "/Pinned/" (7, holds "/Shared/Sales/"), "/Bookmarks/" (9). Folder ids end in "/",
 * document ids look like "/Shared/Sales.xv". Hierarchies: Region (1 Europe > 11..17, 2 North America >
 * 21..23, 3 Asia > 31..33; Europe has 7 children, so its list ends with a MORE item), Product (single
 * select: 101 Bikes > 111..113, 102 Accessories > 121..123, 103 Clothing > 131..132; barcode
 * "5700000000<id>"), Period (dynamic time: 2023..2025 > quarters 20231..20254), Customer (user dimension,
 * search only, 501..507). Measure selector "Measure", stored criteria selector "SavedFilters".
 * The session's open document is set by documents/open (which also takes an id as "vfs:/" + id, the form of
 * the app's vfs deep links); the document/... exports and savebookmark need one.
 * Dates the server sends are ISO-8601 UTC "yyyy-MM-dd'T'HH:mm:ss'Z'"; errors are {"Message": "..."}.
 */
package standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BiServer {
    val users: MutableMap<String, String> = linkedMapOf("alice" to "secret", "bob" to "builder")
    @Volatile var usePasswordKeyParams = true
    val identityProviders: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())
    @Volatile var identityUser = "carol"
    @Volatile var serverCapabilities = 1
    @Volatile var locatorFails = false
    @Volatile var slowRequest: String? = null
    val notificationTokens: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val requestLog: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var lastCriteria: Criteria? = null
        private set

    private val server = MockWebServer()
    private var baseUrl: String? = null
    val url: String get() = baseUrl ?: error("BiServer is not started")

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val keys: KeyPair = (try { KeyPairGenerator.getInstance("RSA", "SunRsaSign") } catch (e: GeneralSecurityException) { KeyPairGenerator.getInstance("RSA") })
        .apply { initialize(1024) }.generateKeyPair()
    private val serverId = "standin-" + UUID.randomUUID()
    private val sessions = mutableMapOf<String, Session>()
    private val tokens = mutableMapOf<String, Session>()
    private val challenges = mutableSetOf<String>()
    private val codes = mutableMapOf<String, Pair<String, String>>()   // code -> (provider id, state)
    private val refreshTokens = mutableMapOf<String, String>()         // refresh token -> user
    private val vfs: Vfs = loadVfs()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING   // no line per request
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        return "http://127.0.0.1:${server.port}/".also { baseUrl = it }
    }

    fun shutdown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    @Synchronized fun expireSessions() {
        sessions.values.forEach { it.alive = false }
        tokens.clear()
    }

    /** Adds a document to a folder of the tree, as if someone saved it on the server. */
    @Synchronized fun addDocument(folderServerId: String, caption: String, type: Int = 2): String {
        val folder = find(folderServerId)?.takeIf { it.children != null }
            ?: throw IllegalArgumentException("No folder $folderServerId")
        val node = Node().also {
            it.id = "${folder.id}$caption.xv"; it.caption = caption; it.type = type
            it.isNew = true; it.time = System.currentTimeMillis()
        }
        folder.children!!.removeAll { it.id == node.id }
        folder.children!!.add(node)
        return node.id
    }

    val startupDocument: String? @Synchronized get() = vfs.startupDocument
    val bookmarkCaptions: List<String> get() = childCaptions(BOOKMARKS)
    val pinnedFolderIds: List<String> get() = childIds(PINNED)
    @Synchronized fun childIds(folderServerId: String): List<String> = entries(folderServerId).map { it.id }
    @Synchronized fun childCaptions(folderServerId: String): List<String> = entries(folderServerId).map { it.caption }

    // ---------------------------------------------------------------- dispatch

    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Req(val r: RecordedRequest, val url: HttpUrl, val body: String) {
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        fun seg(i: Int) = segments.getOrNull(i) ?: throw HttpError(404, "Missing path segment ${i + 1}")
        fun q(name: String): String? =
            url.queryParameterNames.firstOrNull { it.equals(name, true) }?.let { url.queryParameter(it) }
        fun need(name: String): String = q(name) ?: throw HttpError(400, "The parameter '$name' is missing")
        fun flag(name: String): Boolean = q(name)?.toBooleanStrictOrNull() ?: throw HttpError(400, "The parameter '$name' must be true or false")
        fun json(): JsonElement = try { JsonSupport.parse(body) } catch (e: Exception) { throw HttpError(400, "The body is not JSON") }
    }

    @Synchronized private fun handle(r: RecordedRequest): MockResponse {
        val body = r.body.readUtf8()
        val target = r.requestLine.split(' ').getOrNull(1).orEmpty()
        val proxied = target.startsWith("http://") || target.startsWith("https://")
        val url = (if (proxied) target.toHttpUrlOrNull() else r.requestUrl) ?: return fail(400, "Bad request line")
        val line = "${r.method} " + (if (proxied) "${url.scheme}://${url.host}" else "") + "/" +
            url.pathSegments.joinToString("/") + (url.query?.let { "?$it" } ?: "")
        requestLog += line
        return try {
            if (proxied) locator(url) else route(Req(r, url, body))
        } catch (e: HttpError) {
            fail(e.code, e.message ?: "Error")
        } catch (e: Exception) {
            fail(500, "The server failed: $e")
        }.apply { if (slowRequest?.let { line.contains(it) } == true) setHeadersDelay(1, TimeUnit.SECONDS) }
    }

    private fun route(r: Req): MockResponse {
        val m = r.r.method ?: "GET"
        val area = r.segments.getOrNull(0)?.lowercase()
        if (area == "visual" && r.segments.size == 3) {
            val s = live(r)
            return when ("$m ${r.segments[2].lowercase()}") {
                "POST actions" -> visualActions(s, r.segments[1], r.body.trim().toLongOrNull() ?: throw HttpError(400, "The body must be a position number"))
                "GET excelexport" -> visualExport(s, r.segments[1])
                else -> throw HttpError(404, "No endpoint $m ${r.url.encodedPath}")
            }
        }
        return when ("$m $area/${r.segments.getOrNull(1)?.lowercase()}") {
            "POST session/connect" -> connect(r)
            "GET session/getlogonchallenge" -> logonChallenge(r)
            "POST session/authenticate" -> authenticate(r)
            "POST session/login" -> login(r)
            "POST session/loginwithtoken" -> loginWithToken(r)
            "POST session/loginwithrefreshtoken" -> loginWithRefreshToken(r)
            "GET session/isvalid" -> json(session(r)?.let { it.alive && it.loggedIn }?.toString() ?: "false")
            "POST session/logout" -> logout(r)
            "GET session/updatenotificationtoken" -> { notificationTokens += r.need("token"); ok() }
            "GET session/identityproviderauthenticate" -> identityProviderAuthenticate(r)
            "GET session/identityprovidergeticon" -> identityProviderIcon(r.seg(2))
            "GET documents/refresh" -> { live(r); json(vfsDocuments()) }
            "POST documents/open" -> open(live(r), r.need("ID").removePrefix("vfs:/"))   // deep links send "vfs:/" + path
            "POST documents/copyfolder" -> { live(r); copyFolder(r.need("SrcFolder"), r.need("DestFolder")) }
            "POST documents/remove" -> { live(r); remove(r.need("Folder"), r.need("Item")) }
            "POST documents/movefolder" -> { live(r); moveFolder(r.need("SrcFolder"), r.need("DestFolder"), r.q("InsertBefore").orEmpty(), r.need("ParentFolder")) }
            "POST documents/setstartup" -> { live(r); setStartup(r.q("Id").orEmpty()) }
            "POST documents/createbookmark" -> { live(r); createBookmark(r.need("DocumentUrl"), r.need("BookmarkUrl")) }
            "GET documents/thumbnail" -> { live(r); thumbnail(r.need("Id")) }
            "POST document/savebookmark" -> saveBookmark(live(r), r.need("url"), r.flag("includeCriteria"))
            "GET document/exportasexcel" -> exportExcel(live(r))
            "GET document/exportaspdf" -> exportPdf(live(r), r.need("LayoutID"))
            "GET document/reportaspdf" -> reportPdf(live(r))
            "GET mobile/index.html" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(MOBILE_PAGE)
            else -> if (area == "criteria") criteria(live(r), m, r) else throw HttpError(404, "No endpoint $m ${r.url.encodedPath}")
        }
    }

    private fun locator(url: HttpUrl): MockResponse = when {
        url.host != "locator.example" -> fail(404, "Unknown host ${url.host}")
        url.encodedPath != "/DemoServer.ashx" -> fail(404, "No endpoint ${url.encodedPath}")
        locatorFails -> fail(500, "The demo server locator is not available")
        else -> MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(this.url)
    }

    // ---------------------------------------------------------------- session

    private class Session(val id: String) {
        var alive = true
        var user: String? = null        // authenticated
        var loggedIn = false            // after session/login (or an old-style token login)
        var token: String? = null
        var language: String? = null
        var clientVersion: String? = null
        var document: Node? = null
        var openedAs: Node? = null
        var instanceId = ""
        var criteria = Criteria()
    }

    private fun newId(bytes: Int = 16): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun session(r: Req): Session? {
        r.r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let { t -> tokens[t]?.let { return it } }
        val cookie = r.r.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        return cookie?.let { sessions[it] }
    }

    private fun live(r: Req): Session = session(r)?.takeIf { it.alive && it.loggedIn }
        ?: throw HttpError(401, "The session has expired. Please log in again.")

    private fun newSession(): Session = Session(newId()).also { sessions[it.id] = it }

    private fun connect(r: Req): MockResponse {
        val device = r.json() as? JsonObject ?: throw HttpError(400, "The body must be DeviceInfo")
        val s = newSession()
        s.clientVersion = clientVersion(device)
        val info = obj(
            "PasswordKeyParams" to if (usePasswordKeyParams) keyParams() else null,
            "Build" to BUILD, "ServerVersion" to VERSION, "ServerCapabilities" to serverCapabilities,
            "IdentityProviders" to synchronized(identityProviders) { identityProviders.toList() }
                .takeIf { it.isNotEmpty() }?.map { obj("ID" to it.first, "Name" to it.second) },
            "SessionId" to s.id)
        return json(info).addHeader("Set-Cookie", "$COOKIE=${s.id}; Path=/; HttpOnly")
    }

    private fun clientVersion(device: JsonObject) =
        device.str("AppVersion")?.let { v -> device.str("AppBuild")?.let { "$v ($it)" } ?: v }

    private fun keyParams() = (keys.public as RSAPublicKey).let {
        obj("Exponent" to it.publicExponent.toString(16).uppercase(), "Modulus" to it.modulus.toString(16).uppercase())
    }

    private fun logonChallenge(r: Req): MockResponse {
        val challenge = Base64.getEncoder().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        challenges += challenge
        return json(obj("ChallengePublicKeyKeyParams" to keyParams(), "ProtectedChallenge" to challenge))
    }

    private fun checkPassword(request: JsonObject): String {
        val user = request.str("UserName")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "The user name is missing")
        val password = try {
            val cipher = try { Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE") } catch (e: GeneralSecurityException) { Cipher.getInstance("RSA/ECB/PKCS1Padding") }
            cipher.init(Cipher.DECRYPT_MODE, keys.private)
            String(cipher.doFinal(Base64.getMimeDecoder().decode(request.str("RSAPassword").orEmpty())), Charsets.UTF_8)
        } catch (e: Exception) {
            throw HttpError(400, "The password could not be decrypted")
        }
        if (users[user] != password && password != demoPassword(user)) throw HttpError(401, "The user name or password is incorrect")
        return user
    }

    private fun authenticate(r: Req): MockResponse {
        val request = r.json() as? JsonObject ?: throw HttpError(400, "The body must be a LoginRequest")
        val challenge = request.str("ProtectedChallenge") ?: throw HttpError(400, "The logon challenge is missing")
        if (!challenges.remove(challenge)) throw HttpError(401, "The logon challenge is unknown or has been used")
        val user = checkPassword(request)
        return authenticationResult(session(r)?.takeIf { it.alive } ?: newSession(), user, request.str("Language"))
    }

    private fun authenticationResult(s: Session, user: String, language: String?): MockResponse {
        s.user = user
        s.language = language ?: s.language
        s.token?.let { tokens.remove(it) }
        s.token = newId(24).also { tokens[it] = s }
        return json(obj("Token" to s.token, "EndPoint" to null, "Language" to s.language))
    }

    private fun login(r: Req): MockResponse {
        val body = r.json() as? JsonObject ?: throw HttpError(400, "The body must be a LoginRequest or DeviceInfo")
        if (body.has("UserName")) {   // LoginRequest: RSA password encrypted with the connect key
            val user = checkPassword(body)
            val s = session(r)?.takeIf { it.alive } ?: newSession()
            s.user = user
            s.language = body.str("Language")
            return json(loginResult(s))
        }
        // DeviceInfo: the Bearer token from authenticate / loginWithToken / loginWithRefreshToken
        val token = r.r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: throw HttpError(401, "The authorization token is missing")
        val s = tokens[token]?.takeIf { it.alive && it.user != null } ?: throw HttpError(401, "The authorization token is invalid")
        clientVersion(body)?.let { s.clientVersion = it }
        return json(loginResult(s))
    }

    private fun loginResult(s: Session): Map<String, Any?> {
        val user = s.user!!
        s.loggedIn = true
        val refresh = newId(24).also { refreshTokens[it] = user }
        return obj(
            "ServerId" to serverId, "MobileURL" to "mobile/index.html", "Documents" to vfsDocuments(),
            "About" to obj("UserName" to user, "LicenseLevel" to if (user in users || user == identityUser) "Designer" else "Demo",
                "ClientVersion" to s.clientVersion, "ServerVersion" to VERSION, "ApiVersion" to API_VERSION),
            "Preferences" to obj("AnimationsEnabled" to true, "ExportRepeatDimensions" to false),
            "Fonts" to listOf(obj("Name" to "Open Sans", "Aliases" to "OpenSans", "DistributableStyles" to 1),
                obj("Name" to "Open Sans", "Aliases" to "OpenSans", "DistributableStyles" to 2)),
            "Language" to s.language, "NewDaysCount" to 7, "RefreshToken" to refresh, "SessionId" to s.id)
    }

    /** Old servers (with PasswordKeyParams) answer a LoginResult, newer ones an AuthenticationResult. */
    private fun tokenLogin(r: Req, user: String): MockResponse {
        val s = session(r)?.takeIf { it.alive } ?: newSession()
        if (!usePasswordKeyParams) return authenticationResult(s, user, null)
        s.user = user
        return json(loginResult(s))
    }

    private fun loginWithToken(r: Req): MockResponse {
        val provider = r.need("providerid")
        val (issuedFor, state) = codes.remove(r.need("code")) ?: throw HttpError(401, "The authorization code is invalid or has been used")
        if (issuedFor != provider) throw HttpError(401, "The authorization code was issued for another identity provider")
        if (state.filterNot { it.isWhitespace() } != r.need("state").filterNot { it.isWhitespace() }) throw HttpError(400, "The state does not match")
        return tokenLogin(r, identityUser)
    }

    private fun loginWithRefreshToken(r: Req): MockResponse {
        val provider = r.need("providerid")
        if (providerName(provider) == null) throw HttpError(400, "Unknown identity provider '$provider'")
        val user = refreshTokens[r.need("refreshToken")] ?: throw HttpError(401, "The refresh token is invalid")
        return tokenLogin(r, user)
    }

    private fun logout(r: Req): MockResponse {
        session(r)?.let { s -> s.alive = false; s.token?.let { tokens.remove(it) } }
        return ok()
    }

    private fun providerName(id: String) = synchronized(identityProviders) { identityProviders.firstOrNull { it.first == id }?.second }

    private fun identityProviderAuthenticate(r: Req): MockResponse {
        val id = r.seg(2)
        if (r.q("app") != "Touch") throw HttpError(400, "Unknown app '${r.q("app")}'")
        val location = if (providerName(id) == null) {
            "$REDIRECT_URI?error_description=${enc("Unknown identity provider '$id'")}"
        } else {
            val state = r.need("state")
            val code = newId().also { codes[it] = id to state }
            "$REDIRECT_URI?code=$code&state=${enc(state)}"
        }
        return MockResponse().setResponseCode(302).setHeader("Location", location).setBody("")
    }

    private fun identityProviderIcon(id: String): MockResponse {
        providerName(id) ?: throw HttpError(404, "Unknown identity provider '$id'")
        return bytes(png(32, 32, id.hashCode()), "image/png")
    }

    // ---------------------------------------------------------------- VFS tree

    private class Vfs {
        @SerializedName("StartupDocument") var startupDocument: String? = null
        @SerializedName("Folders") var folders: MutableList<Node> = mutableListOf()
    }

    private class Node {
        @SerializedName("ID") var id: String = ""
        @SerializedName("Caption") var caption: String = ""
        @SerializedName("Type") var type: Int = 0
        @SerializedName("FolderType") var folderType: Int? = null
        @SerializedName("IsBookmark") var isBookmark: Boolean = false
        @SerializedName("IsNew") var isNew: Boolean = false
        @SerializedName("Time") var time: Long = 0
        @SerializedName("Children") var children: MutableList<Node>? = null
        @SerializedName("Links") var links: MutableList<String>? = null     // Recent / Pinned: ids of nodes
        @SerializedName("Target") var target: String? = null                // bookmark: the document
        @SerializedName("Criteria") var criteria: Snapshot? = null          // bookmark: saved criteria
        val isFolder get() = children != null || links != null
    }

    internal class Snapshot {
        @SerializedName("Selections") var selections: Map<String, List<Int>>? = null
        @SerializedName("DynamicTime") var dynamicTime: Map<String, String>? = null
        @SerializedName("Measure") var measure: String? = null
    }

    private fun loadVfs(): Vfs {
        val text = BiServer::class.java.getResourceAsStream("/standin/vfs.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("Resource /standin/vfs.json not found")
        val tree = gson.fromJson(text, Vfs::class.java)
        fun fix(n: Node) {
            if (n.isFolder) n.type = 1
            if (n.time == 0L) n.time = BASE_TIME
            n.children?.forEach(::fix)
        }
        tree.folders.forEach(::fix)
        return tree
    }

    private fun walk(nodes: List<Node>): Sequence<Node> = nodes.asSequence().flatMap { sequenceOf(it) + walk(it.children.orEmpty()) }
    private fun find(id: String): Node? = walk(vfs.folders).firstOrNull { it.id == id }
    private fun folderOfType(type: Int): Node = vfs.folders.first { it.folderType == type }
    private fun entries(folderId: String): List<Node> {
        val folder = find(folderId)?.takeIf { it.isFolder } ?: throw HttpError(404, "The folder '$folderId' was not found")
        return folder.children ?: folder.links!!.mapNotNull { find(it) }
    }

    private fun vfsItem(n: Node, index: Int): Map<String, Any?> = obj(
        "ID" to n.id, "Caption" to n.caption, "Type" to n.type, "IsBookmark" to n.isBookmark, "IsNew" to n.isNew,
        "SortIndex" to index, "FolderType" to n.folderType, "Time" to n.time,
        "Children" to if (n.isFolder) entries(n.id).mapIndexed { i, c -> vfsItem(c, i) } else null)

    private fun vfsDocuments() = obj("Folders" to vfs.folders.mapIndexed { i, f -> vfsItem(f, i) }, "StartupDocument" to vfs.startupDocument)

    private fun document(id: String): Node =
        find(id)?.takeIf { !it.isFolder } ?: throw HttpError(404, "The document '$id' was not found")

    private fun open(s: Session, id: String): MockResponse {
        val node = document(id)
        val doc = node.target?.let { document(it) } ?: node
        val origin = s.criteria.takeIf { it.isSessionDateOrigin }
        s.criteria = Criteria().also { c ->
            origin?.let { c.dateOrigin = it.dateOrigin; c.isSessionDateOrigin = true }
            node.criteria?.let { c.restore(it) }
        }
        lastCriteria = s.criteria
        s.document = doc
        s.openedAs = node
        s.instanceId = UUID.randomUUID().toString()
        folderOfType(RECENT_TYPE).links!!.apply { remove(node.id); add(0, node.id); while (size > 10) removeAt(size - 1) }
        return json(documentJson(s))
    }

    private fun copyFolder(src: String, dest: String): MockResponse {
        val folder = find(src)?.takeIf { it.children != null } ?: throw HttpError(404, "The folder '$src' was not found")
        val links = find(dest)?.links ?: throw HttpError(400, "'$dest' is not a pinned folder")
        if (folder.id in links) throw HttpError(400, "The folder '${folder.caption}' is already pinned")
        links += folder.id
        return json(vfsDocuments())
    }

    private fun remove(folderId: String, item: String): MockResponse {
        val folder = find(folderId) ?: throw HttpError(404, "The folder '$folderId' was not found")
        val removed = when {
            folder.links != null -> folder.links!!.remove(item)
            folder.folderType == BOOKMARKS_TYPE -> folder.children!!.removeAll { it.id == item }
            else -> throw HttpError(403, "Only bookmarks and pinned or recent items can be removed")
        }
        if (!removed) throw HttpError(404, "'$item' is not in '$folderId'")
        return json(vfsDocuments())
    }

    private fun moveFolder(src: String, dest: String, before: String, parent: String): MockResponse {
        val from = find(parent)?.links ?: throw HttpError(400, "'$parent' is not a pinned folder")
        val to = find(dest)?.links ?: throw HttpError(400, "'$dest' is not a pinned folder")
        if (!from.remove(src)) throw HttpError(404, "'$src' is not in '$parent'")
        val at = to.indexOf(before)
        if (at >= 0) to.add(at, src) else to.add(src)
        return json(vfsDocuments())
    }

    private fun setStartup(id: String): MockResponse {
        vfs.startupDocument = id.takeIf { it.isNotEmpty() }?.let { document(it).id }
        return ok()
    }

    private fun addBookmark(url: String, doc: Node, criteria: Snapshot?) {
        val folder = folderOfType(BOOKMARKS_TYPE)
        if (!url.startsWith(folder.id)) throw HttpError(400, "A bookmark must be in '${folder.id}'")
        val caption = url.removePrefix(folder.id).substringBeforeLast(".xv")
        if (caption.isBlank() || '/' in caption) throw HttpError(400, "The bookmark name is not valid")
        folder.children!!.removeAll { it.id == url }
        folder.children!!.add(Node().also {
            it.id = url; it.caption = caption; it.type = doc.type; it.isBookmark = true
            it.time = System.currentTimeMillis(); it.target = doc.id; it.criteria = criteria
        })
    }

    private fun createBookmark(documentUrl: String, bookmarkUrl: String): MockResponse {
        val node = document(documentUrl)
        addBookmark(bookmarkUrl, node.target?.let { document(it) } ?: node, node.criteria)
        return json(vfsDocuments())
    }

    private fun saveBookmark(s: Session, url: String, includeCriteria: Boolean): MockResponse {
        val doc = s.document ?: throw HttpError(400, "No document is open")
        addBookmark(url, doc, if (includeCriteria) s.criteria.snapshot() else null)
        return json(vfsDocuments())
    }

    private fun thumbnail(id: String): MockResponse = bytes(png(160, 120, document(id).id.hashCode()), "image/png")

    // ---------------------------------------------------------------- documents

    private fun documentJson(s: Session): Map<String, Any?> {
        val doc = s.document!!
        return obj(
            "EnabledCommands" to commands(doc.type),
            "CriteriaBar" to if (doc.type == STORYBOARD) null else criteriaBar(s.criteria),
            "InstanceId" to s.instanceId, "FileName" to doc.id, "Type" to doc.type,
            "DrillState" to null, "IsDrilled" to false,
            "DorrivanDocument" to obj("layouts" to layouts(doc.type)),
            "Explanation" to obj("Title" to s.openedAs!!.caption, "Description" to "${doc.caption} (${doc.id})"),
            "Tabs" to if (doc.type == ANALYSIS) listOf("Overview", "Details").map { obj("Url" to "${doc.id}/$it", "Id" to it.lowercase()) } else null)
    }

    private fun commands(type: Int) = when (type) { ANALYSIS -> 1; REPORT -> 3; REPORT_COLLECTION -> 2; else -> 0 }

    private fun layout(id: String, name: String, type: Int, pages: Int, w: Int, h: Int, enabledFor: Int, designedFor: Int) = obj(
        "id" to id, "name" to name, "layoutType" to type,
        "pages" to (1..pages).map { obj("id" to "page$it", "settings" to obj("width" to w, "height" to h)) },
        "settings" to obj("enabledFor" to enabledFor, "designedFor" to designedFor))

    private fun layouts(type: Int): List<Map<String, Any?>> {
        val dashboard = layout("dashboard", "Dashboard", 0, 1, 1280, 800, 7, 1)
        return when (type) {
            ANALYSIS -> listOf(dashboard, layout("phone", "Phone", 0, 1, 360, 640, 2, 2), layout("tablet", "Tablet", 0, 2, 1024, 768, 4, 4))
            REPORT -> listOf(layout("report", "Report", 1, 3, 595, 842, 7, 1), dashboard)
            REPORT_COLLECTION -> listOf(layout("report", "Report", 1, 6, 595, 842, 7, 1))
            else -> emptyList()
        }
    }

    private fun openDocument(s: Session) = s.document ?: throw HttpError(400, "No document is open")

    private fun download(content: ByteArray, fileName: String, type: String) = bytes(content, type)
        .setHeader("downloadFilename", Base64.getEncoder().encodeToString(fileName.toByteArray(Charsets.UTF_8)))

    private fun exportExcel(s: Session): MockResponse {
        val doc = openDocument(s)
        if (commands(doc.type) and 1 == 0) throw HttpError(400, "'${doc.caption}' cannot be exported to Excel")
        return download(xlsx(dataRows(s.criteria, doc.caption)), "${doc.caption}.xlsx", XLSX)
    }

    private fun exportPdf(s: Session, layoutId: String): MockResponse {
        val doc = openDocument(s)
        val layout = layouts(doc.type).firstOrNull { it["id"] == layoutId } ?: throw HttpError(404, "'${doc.caption}' has no layout '$layoutId'")
        return download(pdf(dataRows(s.criteria, "${doc.caption} - ${layout["name"]}")), "${doc.caption} - ${layout["name"]}.pdf", "application/pdf")
    }

    private fun reportPdf(s: Session): MockResponse {
        val doc = openDocument(s)
        if (commands(doc.type) and 2 == 0) throw HttpError(400, "'${doc.caption}' has no report layout")
        return download(pdf(dataRows(s.criteria, doc.caption)), "${doc.caption}.pdf", "application/pdf")
    }

    private fun visualActions(s: Session, objectId: String, position: Long): MockResponse {
        if (position < 0) throw HttpError(400, "The position must not be negative")
        val region = hierarchy("Region").all.values.filter { it.children.isEmpty() }.let { it[(position % it.size).toInt()] }
        val target = walk(vfs.folders).first { it.type == ANALYSIS && !it.isBookmark && it.id != s.document?.id }
        return json(listOf(
            obj("Id" to 1, "Caption" to "Open ${region.caption} on the web", "Type" to 1,
                "Content" to "https://example.com/visual/${enc(objectId)}?member=${region.id}&position=$position"),
            obj("Id" to 2, "Caption" to "Drill through to ${target.caption} (${region.caption})", "Type" to 256, "Content" to target.id)))
    }

    private fun visualExport(s: Session, objectId: String) =
        download(xlsx(dataRows(s.criteria, objectId)), "$objectId.xlsx", XLSX)

    /** The figures of the selected regions (or all regions) in the current measure. */
    private fun dataRows(c: Criteria, title: String): List<List<Any>> {
        val region = hierarchy("Region")
        val members = c.selected("Region").map { region.member(it) }.ifEmpty { region.members }
        return listOf(listOf<Any>(title), listOf<Any>("Measure", c.measure)) +
            hierarchies.map { listOf<Any>(it.caption, selectionCaption(it, c)) } + listOf(listOf<Any>("Region", c.measure)) +
            members.map { listOf<Any>(it.caption, (it.id * 7919 + c.measure.hashCode()).mod(90000) + 10000) }
    }

    // ---------------------------------------------------------------- criteria

    private class Member(val id: Int, val caption: String, val children: List<Member>, val code: String?) {
        var parent: Member? = null
        val path: List<Member> get() = generateSequence(this) { it.parent }.toList().reversed()
        fun descendants(): List<Member> = children.flatMap { listOf(it) + it.descendants() }
    }

    private class Hierarchy(val id: String, val caption: String, val members: List<Member>, val itemType: Int = 0,
                            val singleSelect: Boolean = false, val dynamic: Boolean = false, val searchOnly: Boolean = false) {
        val all: Map<Int, Member> = linkedMapOf<Int, Member>().also { map ->
            fun add(m: Member, parent: Member?) { m.parent = parent; map[m.id] = m; m.children.forEach { add(it, m) } }
            members.forEach { add(it, null) }
        }
        fun member(id: Int) = all[id] ?: throw HttpError(404, "'$caption' has no member $id")
        fun childrenOf(id: Int) = if (id == 0) members else member(id).children
    }

    private fun hierarchy(id: String) = hierarchies.firstOrNull { it.id.equals(id, true) } ?: throw HttpError(404, "Unknown hierarchy '$id'")

    /** Criteria state of one session (and of one opened document). Read it through [lastCriteria]. */
    class Criteria internal constructor() {
        internal val pending = mutableMapOf<String, MutableSet<Int>>()   // being edited (children/showAll states)
        internal val applied = mutableMapOf<String, MutableSet<Int>>()   // applied to the document
        internal val dynamicMode = mutableMapOf("Period" to true)
        internal val dynamicValue = mutableMapOf("Period" to "thisyear")
        internal val filters = mutableMapOf<String, String>()
        var measure = "Revenue"; internal set
        var storedCriteria: String? = null; internal set
        var dateOrigin: Date = Date.from(LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant()); internal set
        var isSessionDateOrigin = false; internal set
        /** Applied member ids of a hierarchy; empty means all. */
        fun selected(hierarchy: String): List<Int> = applied[hierarchy].orEmpty().sorted()
        /** The dynamic period id of a hierarchy, or null in static mode. */
        fun dynamicTime(hierarchy: String): String? = dynamicValue[hierarchy]?.takeIf { dynamicMode[hierarchy] == true }

        internal fun set(h: String, ids: Collection<Int>) { pending[h] = ids.toMutableSet(); applied[h] = ids.toMutableSet() }
        internal fun snapshot() = Snapshot().also { s ->
            s.selections = applied.mapValues { it.value.sorted() }
            s.dynamicTime = dynamicValue.filterKeys { dynamicMode[it] == true }
            s.measure = measure
        }
        internal fun restore(s: Snapshot) {
            s.selections?.forEach { (h, ids) -> set(h, ids); if (h in dynamicMode) dynamicMode[h] = false }
            s.dynamicTime?.forEach { (h, v) -> dynamicMode[h] = true; dynamicValue[h] = v }
            s.measure?.let { measure = it }
        }
    }

    private fun criteria(s: Session, method: String, r: Req): MockResponse {
        val c = s.criteria
        lastCriteria = c
        return when ("$method ${r.seg(1).lowercase()}") {
            "GET children" -> { val h = hierarchy(r.seg(2)); json(list(h, c, r.seg(3).toIntOrNull() ?: throw HttpError(400, "The member id must be a number"), false)) }
            "GET showall" -> showAll(c, r)
            "GET filter" -> { val h = hierarchy(r.seg(2)); val text = r.q("Text").orEmpty(); c.filters[h.id] = text; json(filterTree(h, c, h.members, text)) }
            "POST setselection" -> setSelection(s, r)
            "POST selectall" -> {
                val h = hierarchy(r.seg(2))
                val text = c.filters[h.id].orEmpty()
                val ids = if (text.isEmpty()) h.members.map { it.id } else h.all.values.filter { matches(it, text) && it.path.dropLast(1).none { p -> matches(p, text) } }.map { it.id }
                c.set(h.id, if (h.singleSelect) ids.take(1) else ids); c.storedCriteria = null
                criteriaResult(s)
            }
            "POST setcriteriadynamictimemode" -> {
                val h = hierarchy(r.seg(2)).takeIf { it.dynamic } ?: throw HttpError(400, "'${r.seg(2)}' has no dynamic periods")
                c.dynamicMode[h.id] = r.flag("enabled"); criteriaResult(s)
            }
            "POST selectdynamictime" -> {
                val h = hierarchy(r.seg(2)).takeIf { it.dynamic } ?: throw HttpError(400, "'${r.seg(2)}' has no dynamic periods")
                val value = r.need("Value").takeIf { it in DYNAMIC_CAPTIONS } ?: throw HttpError(400, "Unknown dynamic period '${r.q("Value")}'")
                c.dynamicMode[h.id] = true; c.dynamicValue[h.id] = value; c.storedCriteria = null
                criteriaResult(s)
            }
            "POST changemeasure" -> {
                if (r.need("SelectorId") != MEASURE_SELECTOR) throw HttpError(404, "Unknown measure selector '${r.q("SelectorId")}'")
                c.measure = MEASURES.firstOrNull { it == r.need("Measure") } ?: throw HttpError(400, "Unknown measure '${r.q("Measure")}'")
                criteriaResult(s)
            }
            "GET getstoredcriteriaitems" -> { storedSelector(r.need("Id")); json(STORED.map { obj("Id" to it.id, "Caption" to it.caption) }) }
            "POST selectstoredcriteria" -> {
                storedSelector(r.need("Id"))
                val id = (r.json().takeIf { it.isJsonPrimitive }?.asString ?: throw HttpError(400, "The body must be a JSON string"))
                applyStored(c, id); criteriaResult(s)
            }
            "POST applycriteriaset" -> applyCriteriaSet(s, r)
            "POST resetselection" -> {
                openDocument(s)
                s.criteria = Criteria().also { fresh -> if (c.isSessionDateOrigin) { fresh.dateOrigin = c.dateOrigin; fresh.isSessionDateOrigin = true } }
                lastCriteria = s.criteria
                criteriaResult(s)
            }
            else -> throw HttpError(404, "No endpoint $method ${r.url.encodedPath}")
        }
    }

    private fun moreId(parent: Int) = -(parent + 1)

    /** Members under a parent (0 = top) with their states; long lists end in a MORE item unless [full]. */
    private fun list(h: Hierarchy, c: Criteria, parent: Int, full: Boolean, filter: String? = null): List<Map<String, Any?>> {
        val members = h.childrenOf(parent).filter { filter == null || matches(it, filter) || it.descendants().any { d -> matches(d, filter) } }
        val shown = if (full || members.size <= PAGE) members else members.take(PAGE)
        val items = shown.map { item(h, c, it, filter, null) }
        return if (shown.size == members.size) items else items + obj("Id" to moreId(parent),
            "Caption" to "Show all ${members.size}", "HasChildren" to false, "MatchFilter" to false, "IsExpanded" to false, "State" to -1, "Children" to null)
    }

    private fun showAll(c: Criteria, r: Req): MockResponse {
        val h = hierarchy(r.seg(2))
        val parent = r.seg(3).toIntOrNull() ?: throw HttpError(400, "The member id must be a number")
        if (r.need("ExpandId").toIntOrNull() != moreId(parent)) throw HttpError(400, "ExpandId does not belong to member $parent")
        val filter = if (r.flag("Filter")) c.filters[h.id]?.takeIf { it.isNotEmpty() } else null
        return json(list(h, c, parent, true, filter))
    }

    private fun matches(m: Member, text: String) = m.caption.contains(text, true) || m.code == text

    private fun filterTree(h: Hierarchy, c: Criteria, members: List<Member>, text: String): List<Map<String, Any?>> =
        members.mapNotNull { m ->
            val kids = filterTree(h, c, m.children, text)
            if (text.isBlank() || matches(m, text) || kids.isNotEmpty()) item(h, c, m, text, kids.takeIf { it.isNotEmpty() }) else null
        }

    private fun state(m: Member, sel: Set<Int>) = when {
        m.path.any { it.id in sel } -> 1
        m.descendants().any { it.id in sel } -> 2
        else -> 0
    }

    private fun item(h: Hierarchy, c: Criteria, m: Member, filter: String?, children: List<Map<String, Any?>>?) = obj(
        "Id" to m.id, "Caption" to m.caption, "HasChildren" to m.children.isNotEmpty(),
        "MatchFilter" to (filter != null && filter.isNotBlank() && matches(m, filter)), "IsExpanded" to (children != null),
        "State" to state(m, c.pending[h.id] ?: c.applied[h.id].orEmpty()), "Children" to children)

    private fun setSelection(s: Session, r: Req): MockResponse {
        val apply = r.flag("Apply")
        val changes = r.json().takeIf { it.isJsonArray }?.asJsonArray ?: throw HttpError(400, "The body must be a list of selections")
        for (e in changes) {
            val o = e as? JsonObject ?: throw HttpError(400, "A selection must be an object")
            val h = hierarchy(o.str("Hierarchy") ?: throw HttpError(400, "A selection has no Hierarchy"))
            val set = s.criteria.pending.getOrPut(h.id) { s.criteria.applied[h.id].orEmpty().toMutableSet() }
            val select = o.ints("Select")
            if (0 in select) set.clear()
            for (m in select.filter { it != 0 }.map { h.member(it) }) {
                if (h.singleSelect) set.clear()
                if (m.path.none { it.id in set }) { set.removeAll(m.descendants().map { it.id }.toSet()); set += m.id }
            }
            for (m in o.ints("Deselect").map { h.member(it) }) {
                set.removeAll(m.descendants().map { it.id }.toSet())
                val path = m.path
                val at = path.indexOfFirst { it.id in set }
                if (at >= 0) {   // split the selected ancestor into its other children, down to m
                    set -= path[at].id
                    for (i in at until path.size - 1) set += path[i].children.filter { it !== path[i + 1] }.map { it.id }
                }
            }
            if (apply) { s.criteria.applied[h.id] = set.toMutableSet(); s.criteria.storedCriteria = null }
        }
        return criteriaResult(s, apply)
    }

    private fun storedSelector(id: String) { if (id != STORED_SELECTOR) throw HttpError(404, "Unknown stored criteria selector '$id'") }

    private fun applyStored(c: Criteria, id: String) {
        val stored = STORED.firstOrNull { it.id == id } ?: throw HttpError(404, "Unknown stored criteria '$id'")
        stored.selections.forEach { (h, ids) -> c.set(h, ids) }
        stored.dynamic.forEach { (h, v) -> c.dynamicMode[h] = true; c.dynamicValue[h] = v }
        c.storedCriteria = stored.id
    }

    private fun applyCriteriaSet(s: Session, r: Req): MockResponse {
        val body = r.json() as? JsonObject ?: throw HttpError(400, "The body must be an ApplyCriteriaSetRequest")
        val c = s.criteria
        if (body.get("ApplyDateOrigin")?.takeIf { !it.isJsonNull }?.asBoolean == true) {
            val date = body.get("DateOrigin")?.takeIf { !it.isJsonNull } ?: throw HttpError(400, "DateOrigin is missing")
            c.dateOrigin = try { Gson().fromJson(date, Date::class.java) } catch (e: Exception) { throw HttpError(400, "DateOrigin is not a date: $date") }
            c.isSessionDateOrigin = body.get("IsSessionDateOrigin")?.takeIf { !it.isJsonNull }?.asBoolean == true
        }
        body.get("Selections")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { applyStored(c, it.asString) }
        return criteriaResult(s)
    }

    private fun selectionCaption(h: Hierarchy, c: Criteria): String {
        c.dynamicTime(h.id)?.let { return DYNAMIC_CAPTIONS.getValue(it) }
        val sel = c.applied[h.id].orEmpty()
        val names = h.all.values.filter { it.id in sel }.map { it.caption }
        return when { names.isEmpty() -> "All"; names.size <= 3 -> names.joinToString(", "); else -> "${names.size} selected" }
    }

    private fun criteriaBar(c: Criteria): Map<String, Any?> {
        val origin = LocalDate.ofInstant(c.dateOrigin.toInstant(), ZoneOffset.UTC)
        val items = hierarchies.map { h ->
            obj("Id" to h.id, "Caption" to h.caption, "Type" to h.itemType, "Hierarchy" to obj(
                "Selection" to selectionCaption(h, c), "DynamicTime" to (c.dynamicMode[h.id] == true), "SearchOnly" to h.searchOnly,
                "SingleSelect" to h.singleSelect, "AllowToggleDynamicPeriods" to h.dynamic,
                "DynamicTimeItems" to if (!h.dynamic) null else DYNAMIC_GROUPS.map { group ->
                    obj("Items" to group.map { obj("Id" to it, "Caption" to DYNAMIC_CAPTIONS[it], "Sample" to sample(it, origin)) })
                }))
        } + obj("Id" to MEASURE_SELECTOR, "Caption" to "Measure", "Type" to 1, "MeasureSelector" to obj(
            "Measures" to MEASURES.map { obj("Name" to it, "Caption" to it) }, "CurrentMeasure" to obj("Name" to c.measure, "Caption" to c.measure))
        ) + obj("Id" to STORED_SELECTOR, "Caption" to "Saved filters", "Type" to 2,
            "StoredCriteriaSelector" to obj("Selection" to (STORED.firstOrNull { it.id == c.storedCriteria }?.caption ?: "None")))
        return obj("Items" to items, "ShowDateOrigin" to true, "DynamicTimeUsed" to c.dynamicMode.values.any { it },
            "IsSessionDateOrigin" to c.isSessionDateOrigin, "DateOrigin" to iso(c.dateOrigin))
    }

    private fun sample(id: String, d: LocalDate): String = when (id) {
        "today" -> d.toString()
        "yesterday" -> d.minusDays(1).toString()
        "thismonth" -> d.format(MONTH)
        "lastmonth" -> d.minusMonths(1).format(MONTH)
        "thisquarter" -> "Q${(d.monthValue - 1) / 3 + 1} ${d.year}"
        "thisyear" -> "${d.year}"
        "lastyear" -> "${d.year - 1}"
        else -> "${d.withDayOfYear(1)} - $d"
    }

    /** The criteria answer the app forwards to the page: the document, its criteria bar and the selections. */
    private fun criteriaResult(s: Session, applied: Boolean = true): MockResponse = json(obj(
        "Document" to s.document?.let { documentJson(s) }, "CriteriaBar" to criteriaBar(s.criteria),
        "Selections" to hierarchies.associate { it.id to s.criteria.selected(it.id) },
        "DynamicTime" to hierarchies.filter { it.dynamic }.associate { it.id to s.criteria.dynamicTime(it.id) },
        "Measure" to s.criteria.measure, "Applied" to applied))

    // ---------------------------------------------------------------- helpers

    private fun obj(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)
    private fun json(value: Any?) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(value))
    private fun ok() = MockResponse().setResponseCode(200).setBody("")
    private fun fail(code: Int, message: String) = json(obj("Message" to message)).setResponseCode(code)
    private fun bytes(content: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(content))
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun iso(d: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)
    private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.ints(name: String) = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()

    private object JsonSupport { fun parse(text: String): JsonElement = Gson().fromJson(text, JsonElement::class.java) ?: throw IllegalArgumentException("empty") }

    /** A PNG of [w]x[h] pixels: a bar chart whose colours and heights come from [seed]. */
    private fun png(w: Int, h: Int, seed: Int): ByteArray {
        val colour = COLOURS[seed.mod(COLOURS.size)]
        val raw = ByteArrayOutputStream()
        for (y in 0 until h) {
            raw.write(0)
            for (x in 0 until w) {
                val bar = x * 6 / w
                val top = h - h * (3 + ((seed ushr (bar * 4)) and 7)) / 11
                val rgb = if (x % (w / 6) >= 2 && y >= top) colour else 0xF4F4F4
                raw.write(rgb shr 16); raw.write(rgb shr 8 and 255); raw.write(rgb and 255)
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, bytes: ByteArray) {
            val typed = type.toByteArray() + bytes
            data.writeInt(bytes.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-sheet .xlsx workbook of [rows]. */
    private fun xlsx(rows: List<List<Any>>): ByteArray {
        val ns = "http://schemas.openxmlformats.org"
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val sheet = rows.joinToString("") { row ->
            "<row>" + row.joinToString("") { v -> if (v is Number) "<c><v>$v</v></c>" else "<c t=\"inlineStr\"><is><t>${esc(v.toString())}</t></is></c>" } + "</row>"
        }
        val parts = linkedMapOf(
            "[Content_Types].xml" to "<Types xmlns=\"$ns/package/2006/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/><Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>",
            "_rels/.rels" to "<Relationships xmlns=\"$ns/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"$ns/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>",
            "xl/workbook.xml" to "<workbook xmlns=\"$ns/spreadsheetml/2006/main\" xmlns:r=\"$ns/officeDocument/2006/relationships\"><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"$ns/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"$ns/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml" to "<worksheet xmlns=\"$ns/spreadsheetml/2006/main\"><sheetData>$sheet</sheetData></worksheet>")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            parts.forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n$xml").toByteArray()); zip.closeEntry() }
        }
        return out.toByteArray()
    }

    /** A one-page PDF listing [rows]. */
    private fun pdf(rows: List<List<Any>>): ByteArray {
        fun esc(s: String) = s.map { if (it.code > 255) '?' else it }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val text = rows.joinToString(" ") { "(${esc(it.joinToString("   "))}) Tj 0 -18 Td" }
        val content = "BT /F1 12 Tf 50 790 Td $text ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private class Stored(val id: String, val caption: String, val selections: Map<String, List<Int>>, val dynamic: Map<String, String> = emptyMap())

    companion object {
        const val VERSION = "2025.1.0"
        const val BUILD = 2501
        const val API_VERSION = "3.2"
        const val REDIRECT_URI = "dorrivan://oidc"
        const val COOKIE = "DorrivanSession"
        const val BOOKMARKS = "/Bookmarks/"
        const val PINNED = "/Pinned/"
        const val MEASURE_SELECTOR = "Measure"
        const val STORED_SELECTOR = "SavedFilters"
        private const val ANALYSIS = 2
        private const val REPORT = 3
        private const val REPORT_COLLECTION = 4
        private const val STORYBOARD = 5
        private const val RECENT_TYPE = 3
        private const val BOOKMARKS_TYPE = 9
        private const val PAGE = 5
        private const val BASE_TIME = 1735689600000L   // 2025-01-01T00:00:00Z
        private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        private val MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
        private val COLOURS = intArrayOf(0x2E7D32, 0x1565C0, 0xC62828, 0xEF6C00, 0x6A1B9A, 0x00838F)
        private const val MOBILE_PAGE = "<!DOCTYPE html><html><head><title>Dorrivan mobile</title></head><body><div id=\"document\"></div></body></html>"

        fun demoPassword(user: String): String =
            BigInteger(1, MessageDigest.getInstance("MD5").digest(user.toByteArray())).toString(16).padStart(32, '0').uppercase()

        private fun m(id: Int, caption: String, vararg children: Member, code: String? = null) = Member(id, caption, children.toList(), code)
        private fun product(id: Int, caption: String) = m(id, caption, code = "5700000000$id")

        private val hierarchies = listOf(
            Hierarchy("Region", "Region", listOf(
                m(1, "Europe", m(11, "Denmark"), m(12, "Germany"), m(13, "France"), m(14, "Spain"), m(15, "Italy"), m(16, "Sweden"), m(17, "Norway")),
                m(2, "North America", m(21, "United States"), m(22, "Canada"), m(23, "Mexico")),
                m(3, "Asia", m(31, "Japan"), m(32, "China"), m(33, "India")))),
            Hierarchy("Product", "Product", listOf(
                m(101, "Bikes", product(111, "Mountain Bikes"), product(112, "Road Bikes"), product(113, "Touring Bikes")),
                m(102, "Accessories", product(121, "Helmets"), product(122, "Locks"), product(123, "Lights")),
                m(103, "Clothing", product(131, "Jerseys"), product(132, "Gloves"))), singleSelect = true),
            Hierarchy("Period", "Period", (2023..2025).map { y -> m(y, "$y", *(1..4).map { q -> m(y * 10 + q, "Q$q $y") }.toTypedArray()) }, dynamic = true),
            Hierarchy("Customer", "Customer", listOf(m(501, "Alpine Sports"), m(502, "Bike World"), m(503, "City Cycles"), m(504, "Downhill Ltd"),
                m(505, "Eco Riders"), m(506, "Fast Lane"), m(507, "Green Wheels")), itemType = 3, searchOnly = true))

        private val DYNAMIC_GROUPS = listOf(listOf("today", "yesterday"), listOf("thismonth", "lastmonth", "thisquarter"), listOf("thisyear", "lastyear", "ytd"))
        private val DYNAMIC_CAPTIONS = mapOf("today" to "Today", "yesterday" to "Yesterday", "thismonth" to "This month", "lastmonth" to "Last month",
            "thisquarter" to "This quarter", "thisyear" to "This year", "lastyear" to "Last year", "ytd" to "Year to date")
        private val MEASURES = listOf("Revenue", "Profit", "Units", "Margin")
        private val STORED = listOf(
            Stored("nordics", "Nordic countries", mapOf("Region" to listOf(11, 16, 17))),
            Stored("na-bikes", "North America bikes", mapOf("Region" to listOf(2), "Product" to listOf(101))),
            Stored("last-year", "Last year", emptyMap(), mapOf("Period" to "lastyear")))
    }
}
