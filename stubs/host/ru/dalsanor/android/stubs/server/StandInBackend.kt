// Stand-in for the LOCUST backend, the update host and the connectivity probe: one HTTPS server on the loopback port 443 that routes on the Host header; accounts, sessions, devices and VPN sessions live in memory.
package ru.dalsanor.android.stubs.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Answers the app's HTTPS calls by Host header: handle holds each request while heldRequests is
 * set, then passes API paths to api, which reads the bearer token and JSON body before taking the
 * one lock that guards every in-memory map. Failures are thrown as ApiError and sent as a JSON
 * {"error": code} reply with that status, and any other exception becomes a 500. An account is
 * made in order: CAPTCHA challenge, e-mail code, register. Login then gives an access token, a
 * device bind signed with a device proof gives a device session, and acquireVpnSession gives the
 * gateway credentials that gatewaySessionValid checks and recordTraffic counts.
 */
object StandInBackend {
    const val API_HOST = "api.vpn-service.example"
    const val UPDATES_HOST = "vpn-updates.example"
    const val PROBE_HOST = "connectivitycheck.gstatic.com"
    const val GATEWAY_HOST = "gateway-test.example"
    const val GATEWAY_PORT = 7444
    const val UPDATE_VERSION_NAME = "0.3.12"
    const val UPDATE_VERSION_CODE = 16
    const val UPDATE_PACKAGE_PATH = "/android/prod/locust-vpn-0.3.12.apk"
    const val UPDATE_PACKAGE_URL = "https://$UPDATES_HOST$UPDATE_PACKAGE_PATH"
    const val FREE_PLAN_CODE = "free"
    const val FREE_DEVICE_LIMIT = 3
    const val FREE_ACTIVE_VPN_LIMIT = 1
    const val MIN_PASSWORD_LENGTH = 8

    private const val SIGN_VERSION = "LOCUST.DEVICE.SIGN.V1"
    private const val CHALLENGE_SECONDS = 300
    private const val EMAIL_CODE_SECONDS = 600
    private const val RESEND_COOLDOWN_SECONDS = 60
    private const val PURPOSE_REGISTER = "register"
    private const val PURPOSE_RECOVERY = "recovery"
    private val PROOF_WINDOW: Duration = Duration.ofMinutes(5)
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** When true, the update host sends package bytes that differ from the manifest's SHA-256 (same size). */
    @Volatile var corruptUpdatePackage = false
    /** While set, every request waits until it is counted down, as a slow network would. */
    @Volatile var heldRequests: CountDownLatch? = null
    @Volatile var accessTokenTtl: Duration = Duration.ofHours(1)
    @Volatile var deviceSessionTtl: Duration = Duration.ofDays(30)
    @Volatile var vpnSessionTtl: Duration = Duration.ofHours(1)
    /** Domains register accepts (sent with each challenge); empty means any domain. */
    @Volatile var allowedEmailDomains: List<String> = listOf("example.com", "example.org", "example.net")

    private class ApiError(val status: Int, val code: String) : Exception(code)

    private class Reply(val status: Int, val body: ByteArray?, val type: String = "application/json; charset=utf-8")

    private class Account(val id: String, val email: String, var salt: ByteArray, var passwordHash: ByteArray, var connectionCode: String)
    private class Challenge(val id: String, val purpose: String, val answer: Int, val expiresUtc: Instant)
    private class EmailCode(val code: String, val expiresUtc: Instant)
    private class Device(
        val registeredId: String,
        val account: Account,
        val deviceId: String,
        var displayName: String,
        val createdUtc: Instant,
    ) {
        var lastLoginUtc: Instant = createdUtc
        var lastSeenUtc: Instant = createdUtc
        var revoked = false
    }
    private class AccessSession(val id: String, val token: String, val account: Account, var device: Device?, val expiresUtc: Instant) {
        var ended = false
    }
    private class DeviceSession(val token: String, val device: Device, val expiresUtc: Instant) {
        var ended = false
    }
    private class VpnSession(
        val id: String,
        val account: Account,
        val device: Device,
        val countryId: String,
        val gatewaySessionId: String,
        val gatewayToken: String,
        val expiresUtc: Instant,
    ) {
        var ended = false
        var bytesUp = 0L
        var bytesDown = 0L
    }
    private class LoginRecord(val id: String, val access: AccessSession, val authMethod: String, val loginUtc: Instant) {
        var device: Device? = null
    }
    private class Channel(val id: String, val name: String, val country: String, val countryId: String, var availability: String, val sortOrder: Int)

    private val lock = Any()
    private val random = SecureRandom()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpsServer? = null

    private val accounts = LinkedHashMap<String, Account>()
    private val challenges = HashMap<String, Challenge>()
    private val emailCodes = HashMap<Pair<String, String>, EmailCode>()
    private val lastCodes = HashMap<String, String>()
    private val devices = ArrayList<Device>()
    private val accessSessions = LinkedHashMap<String, AccessSession>()
    private val deviceSessions = LinkedHashMap<String, DeviceSession>()
    private val vpnSessions = ArrayList<VpnSession>()
    private val logins = ArrayList<LoginRecord>()
    private val usedNonces = HashSet<String>()
    private val catalog = listOf(
        Channel("de-fra-1", "Франкфурт", "Германия", "DE", "Enabled", 10),
        Channel("nl-ams-1", "Амстердам", "Нидерланды", "NL", "Enabled", 20),
        Channel("fi-hel-1", "Хельсинки", "Финляндия", "FI", "Maintenance", 30),
        Channel("us-nyc-1", "Нью-Йорк", "США", "US", "Disabled", 40),
    )

    /** 256 KiB of deterministic bytes: a SHA-256 chain over a fixed seed. */
    val updatePackageBytes: ByteArray by lazy {
        val out = ByteArray(256 * 1024)
        var block = sha256("LOCUST stand-in update $UPDATE_VERSION_NAME".toByteArray())
        var offset = 0
        while (offset < out.size) {
            block.copyInto(out, offset, 0, minOf(block.size, out.size - offset))
            offset += block.size
            block = sha256(block)
        }
        out
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val created = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64)
        created.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext())
        created.createContext("/") { handle(it) }
        created.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
        created.start()
        server = created
        log("listening on loopback:443 for $API_HOST, $UPDATES_HOST, $PROBE_HOST")
    }

    /** A live VPN session: not DELETEd, not expired, its device not revoked. */
    fun gatewaySessionValid(sessionId: String, token: String): Boolean = synchronized(lock) {
        val now = Instant.now()
        vpnSessions.any {
            it.gatewaySessionId == sessionId && MessageDigest.isEqual(it.gatewayToken.toByteArray(), token.toByteArray()) &&
                !it.ended && now.isBefore(it.expiresUtc) && !it.device.revoked
        }
    }

    /** What the gateway relayed for one connection; counted toward the session's device and account. */
    fun recordTraffic(sessionId: String, bytesUp: Long, bytesDown: Long) {
        synchronized(lock) {
            val session = vpnSessions.firstOrNull { it.gatewaySessionId == sessionId } ?: return
            session.bytesUp += bytesUp
            session.bytesDown += bytesDown
            session.device.lastSeenUtc = Instant.now()
        }
    }

    /** The last e-mail code issued for this address (register or recovery), as the log shows it. */
    fun lastEmailCode(email: String): String? = synchronized(lock) { lastCodes[email.trim().lowercase()] }

    /** Sets a catalog entry's availability ("Enabled", "Maintenance" or "Disabled"). */
    fun setChannelAvailability(countryId: String, availability: String) {
        synchronized(lock) {
            catalog.first { it.countryId.equals(countryId, ignoreCase = true) }.availability = availability
        }
    }

    private fun handle(exchange: HttpExchange) {
        heldRequests?.await()
        val reply = try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.path
            when (host) {
                API_HOST -> api(method, path.trim('/'), exchange)
                UPDATES_HOST -> updatePackage(method, path)
                PROBE_HOST ->
                    if (method == "GET" && path == "/generate_204") Reply(204, null) else throw ApiError(404, "NOT_FOUND")
                else -> throw ApiError(421, "UNKNOWN_HOST")
            }
        } catch (e: ApiError) {
            Reply(e.status, toJson(obj("error" to e.code)))
        } catch (e: Exception) {
            log("internal error: $e")
            Reply(500, toJson(obj("error" to "INTERNAL_ERROR")))
        }
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.responseHeaders.set("Content-Type", reply.type)
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        } finally {
            exchange.close()
        }
    }

    private fun updatePackage(method: String, path: String): Reply {
        if (method != "GET" || path != UPDATE_PACKAGE_PATH) throw ApiError(404, "NOT_FOUND")
        val bytes = if (corruptUpdatePackage) {
            updatePackageBytes.copyOf().also { for (i in it.indices step 1024) it[i] = (it[i].toInt() xor 0xFF).toByte() }
        } else {
            updatePackageBytes
        }
        return Reply(200, bytes, "application/vnd.android.package-archive")
    }

    private fun api(method: String, path: String, exchange: HttpExchange): Reply {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val body = readBody(exchange)
        return synchronized(lock) {
            val now = Instant.now()
            when {
                method == "GET" && path == "api/v1/vpn/servers" -> ok(catalog.sortedBy { it.sortOrder }.map {
                    obj("id" to it.id, "name" to it.name, "country" to it.country, "countryId" to it.countryId,
                        "availability" to it.availability, "sortOrder" to it.sortOrder)
                })
                method == "GET" && path == "updates/android/prod/latest.json" -> ok(obj(
                    "versionName" to UPDATE_VERSION_NAME,
                    "versionCode" to UPDATE_VERSION_CODE,
                    "packageUrl" to UPDATE_PACKAGE_URL,
                    "sha256" to hex(sha256(updatePackageBytes)),
                    "size" to updatePackageBytes.size.toLong(),
                    "releaseNotes" to "Версия $UPDATE_VERSION_NAME: исправления и улучшения.",
                    "mandatory" to false,
                ))
                method == "POST" && path == "api/v1/auth/register/challenge" -> createChallenge(PURPOSE_REGISTER, now)
                method == "POST" && path == "api/v1/auth/password-recovery/challenge" -> createChallenge(PURPOSE_RECOVERY, now)
                method == "POST" && path == "api/v1/auth/register/send-code" -> sendCode(PURPOSE_REGISTER, body, now)
                method == "POST" && path == "api/v1/auth/password-recovery/send-code" -> sendCode(PURPOSE_RECOVERY, body, now)
                method == "POST" && path == "api/v1/auth/register" -> register(body, now)
                method == "POST" && path == "api/v1/auth/password-recovery/confirm" -> confirmRecovery(body, now)
                method == "POST" && path == "api/v1/auth/login" -> {
                    val account = accounts[body.str("email").lowercase()]
                    if (account == null || !passwordMatches(account, body.raw("password"))) throw ApiError(401, "AUTHENTICATION_FAILED")
                    login(account, "Password", now)
                }
                method == "POST" && path == "api/v1/auth/login/code" -> {
                    val code = body.str("connectionCode").uppercase()
                    val account = accounts.values.firstOrNull { code.isNotEmpty() && it.connectionCode == code }
                        ?: throw ApiError(401, "AUTHENTICATION_FAILED")
                    login(account, "ConnectionCode", now)
                }
                method == "POST" && path == "api/v1/auth/device/bind" -> bindDevice(session(bearer, now), body, now)
                method == "POST" && path == "api/v1/auth/device/session" -> renewDeviceSession(body, now)
                method == "GET" && path == "api/v1/auth/me" -> me(session(bearer, now), now)
                method == "GET" && path == "api/v1/auth/connection-code" ->
                    ok(obj("connectionCode" to session(bearer, now).account.connectionCode))
                method == "POST" && path == "api/v1/auth/connection-code/regenerate" -> {
                    val account = session(bearer, now).account
                    account.connectionCode = newConnectionCode()
                    ok(obj("connectionCode" to account.connectionCode))
                }
                method == "GET" && path == "api/v1/auth/devices" -> {
                    val session = session(bearer, now)
                    ok(devices.filter { it.account === session.account }.map { deviceJson(it, session, now) })
                }
                method == "GET" && path == "api/v1/auth/account/activity" -> activity(session(bearer, now), now)
                method == "POST" && path == "api/v1/auth/devices/revoke-others" -> {
                    val session = session(bearer, now)
                    devices.filter { it.account === session.account && it !== session.device && !it.revoked }.forEach { revoke(it) }
                    accessSessions.values.filter { it.account === session.account && it !== session }.forEach { it.ended = true }
                    Reply(204, null)
                }
                method == "POST" && path.startsWith("api/v1/auth/devices/") && path.endsWith("/revoke") -> {
                    val session = session(bearer, now)
                    val id = path.removePrefix("api/v1/auth/devices/").removeSuffix("/revoke")
                    val device = devices.firstOrNull { it.account === session.account && it.registeredId == id }
                        ?: throw ApiError(404, "DEVICE_NOT_FOUND")
                    revoke(device)
                    Reply(204, null)
                }
                method == "POST" && path == "api/v1/auth/password/change" -> {
                    val account = session(bearer, now).account
                    if (!passwordMatches(account, body.raw("currentPassword"))) throw ApiError(400, "CURRENT_PASSWORD_INVALID")
                    setPassword(account, body.raw("newPassword"))
                    Reply(204, null)
                }
                method == "POST" && path == "api/v1/auth/logout" -> {
                    val session = session(bearer, now)
                    session.ended = true
                    session.device?.let { device -> deviceSessions.values.filter { it.device === device }.forEach { it.ended = true } }
                    Reply(204, null)
                }
                method == "POST" && path == "v1/vpn/sessions" -> acquireVpnSession(session(bearer, now), body, now)
                method == "DELETE" && path.startsWith("v1/vpn/sessions/") -> {
                    val id = path.removePrefix("v1/vpn/sessions/")
                    val vpn = vpnSessions.firstOrNull { it.id == id } ?: throw ApiError(404, "SESSION_NOT_FOUND")
                    // The session id is the caller's proof; a live account token, when sent, must be the same account's.
                    bearer?.let { accessSessions[it] }?.let { if (it.account !== vpn.account) throw ApiError(404, "SESSION_NOT_FOUND") }
                    vpn.ended = true
                    Reply(204, null)
                }
                else -> throw ApiError(404, "NOT_FOUND")
            }
        }
    }

    private fun createChallenge(purpose: String, now: Instant): Reply {
        val a = 1 + random.nextInt(20)
        val b = 1 + random.nextInt(20)
        val challenge = Challenge(newId("ch"), purpose, a + b, now.plusSeconds(CHALLENGE_SECONDS.toLong()))
        challenges[challenge.id] = challenge
        return ok(obj(
            "challengeId" to challenge.id,
            "question" to "$a + $b = ?",
            "expiresInSeconds" to CHALLENGE_SECONDS,
            "allowedDomains" to allowedEmailDomains,
        ))
    }

    private fun sendCode(purpose: String, body: Map<String, Any?>, now: Instant): Reply {
        val email = validEmail(body.str("email"))
        // A challenge answers once, right or wrong.
        val challenge = challenges.remove(body.str("challengeId"))
        if (challenge == null || challenge.purpose != purpose || !now.isBefore(challenge.expiresUtc)) {
            throw ApiError(400, "CAPTCHA_EXPIRED")
        }
        if (body.str("captchaAnswer").toIntOrNull() != challenge.answer) throw ApiError(400, "CAPTCHA_INVALID")
        val domains = allowedEmailDomains
        if (purpose == PURPOSE_REGISTER && domains.isNotEmpty() && domains.none { it.equals(email.substringAfter('@'), true) }) {
            throw ApiError(400, "EMAIL_DOMAIN_NOT_ALLOWED")
        }
        if (purpose == PURPOSE_RECOVERY && email !in accounts) {
            // The answer does not tell whether the address has an account.
            log("no account for $email: no recovery code sent")
        } else {
            val code = (1..6).map { random.nextInt(10) }.joinToString("")
            emailCodes[purpose to email] = EmailCode(code, now.plusSeconds(EMAIL_CODE_SECONDS.toLong()))
            lastCodes[email] = code
            log("e-mail code for $email: $code")
        }
        return ok(obj("email" to email, "expiresInSeconds" to EMAIL_CODE_SECONDS, "resendCooldownSeconds" to RESEND_COOLDOWN_SECONDS))
    }

    private fun checkEmailCode(purpose: String, email: String, code: String, now: Instant) {
        val issued = emailCodes[purpose to email]
        if (issued == null || code.isEmpty() || issued.code != code) throw ApiError(400, "VERIFICATION_CODE_INVALID")
        if (!now.isBefore(issued.expiresUtc)) throw ApiError(400, "VERIFICATION_CODE_EXPIRED")
    }

    private fun register(body: Map<String, Any?>, now: Instant): Reply {
        val email = validEmail(body.str("email"))
        checkEmailCode(PURPOSE_REGISTER, email, body.str("verificationCode"), now)
        if (email in accounts) throw ApiError(409, "EMAIL_ALREADY_EXISTS")
        val account = Account(newId("usr"), email, ByteArray(0), ByteArray(0), newConnectionCode())
        setPassword(account, body.raw("password"))
        emailCodes.remove(PURPOSE_REGISTER to email)
        accounts[email] = account
        log("registered $email")
        return Reply(201, toJson(obj("userId" to account.id, "email" to account.email)))
    }

    private fun confirmRecovery(body: Map<String, Any?>, now: Instant): Reply {
        val email = body.str("email").lowercase()
        checkEmailCode(PURPOSE_RECOVERY, email, body.str("verificationCode"), now)
        val account = accounts[email] ?: throw ApiError(400, "VERIFICATION_CODE_INVALID")
        setPassword(account, body.raw("newPassword"))
        emailCodes.remove(PURPOSE_RECOVERY to email)
        return Reply(204, null)
    }

    private fun login(account: Account, authMethod: String, now: Instant): Reply {
        val session = newAccessSession(account, null, now)
        logins += LoginRecord(newId("lh"), session, authMethod, now)
        return ok(obj(
            "sessionId" to session.id,
            "userId" to account.id,
            "email" to account.email,
            "sessionToken" to session.token,
            "expiresUtc" to session.expiresUtc.toString(),
        ))
    }

    private fun bindDevice(session: AccessSession, body: Map<String, Any?>, now: Instant): Reply {
        verifyDeviceProof(body, "DEVICE-BIND", now)
        val account = session.account
        val deviceId = body.str("deviceId")
        var device = devices.firstOrNull { it.account === account && it.deviceId == deviceId }
        if (device == null || !isActive(device, now)) {
            if (devices.count { it.account === account && isActive(it, now) } >= FREE_DEVICE_LIMIT) {
                throw ApiError(403, "DEVICE_LIMIT_REACHED")
            }
        }
        val displayName = body.str("displayName").ifEmpty { "Android" }
        if (device == null) {
            device = Device(newId("dev"), account, deviceId, displayName, now)
            devices += device
        }
        device.displayName = displayName
        device.revoked = false
        device.lastLoginUtc = now
        device.lastSeenUtc = now
        session.device = device
        logins.lastOrNull { it.access === session }?.device = device
        // One device session per device: a new bind replaces the old one.
        deviceSessions.values.filter { it.device === device }.forEach { it.ended = true }
        val deviceSession = newDeviceSession(device, now)
        return ok(obj(
            "registeredDeviceId" to device.registeredId,
            "displayName" to device.displayName,
            "isDeviceBound" to true,
            "deviceSessionToken" to deviceSession.token,
            "deviceSessionExpiresUtc" to deviceSession.expiresUtc.toString(),
        ))
    }

    private fun renewDeviceSession(body: Map<String, Any?>, now: Instant): Reply {
        val old = deviceSessions[body.str("deviceSessionToken")]
        if (old == null || old.ended || !now.isBefore(old.expiresUtc) || old.device.revoked) {
            throw ApiError(401, "DEVICE_SESSION_INVALID")
        }
        verifyDeviceProof(body, "DEVICE-REAUTH", now)
        val device = old.device
        if (body.str("deviceId") != device.deviceId) throw ApiError(401, "DEVICE_PROOF_INVALID")
        // Both tokens rotate: the device's access sessions and this device session end.
        old.ended = true
        accessSessions.values.filter { it.device === device }.forEach { it.ended = true }
        val access = newAccessSession(device.account, device, now)
        val next = newDeviceSession(device, now)
        device.lastSeenUtc = now
        return ok(obj(
            "sessionId" to access.id,
            "userId" to device.account.id,
            "email" to device.account.email,
            "sessionToken" to access.token,
            "expiresUtc" to access.expiresUtc.toString(),
            "deviceSessionToken" to next.token,
            "deviceSessionExpiresUtc" to next.expiresUtc.toString(),
            "registeredDeviceId" to device.registeredId,
        ))
    }

    private fun me(session: AccessSession, now: Instant): Reply {
        val account = session.account
        val bound = session.device?.takeIf { !it.revoked }
        return ok(obj(
            "userId" to account.id,
            "email" to account.email,
            // Every account is on the free plan; nothing here makes one paid.
            "subscription" to obj("planCode" to FREE_PLAN_CODE, "status" to "Active", "maxDevices" to FREE_DEVICE_LIMIT),
            "isDeviceBound" to (bound != null),
            "device" to bound?.let { obj("registeredDeviceId" to it.registeredId) },
            "registeredDeviceLimit" to FREE_DEVICE_LIMIT,
            "registeredDeviceCount" to devices.count { it.account === account && isActive(it, now) },
            "activeVpnDeviceLimit" to FREE_ACTIVE_VPN_LIMIT,
            "activeVpnDeviceCount" to liveVpnSessions(account, now).map { it.device }.distinct().size,
            "isEntitled" to true,
            "entitlementKind" to "Free",
        ))
    }

    private fun activity(session: AccessSession, now: Instant): Reply {
        val account = session.account
        val traffic = vpnSessions.filter { it.account === account }
        val up = traffic.sumOf { it.bytesUp }
        val down = traffic.sumOf { it.bytesDown }
        return ok(obj(
            "traffic" to obj("downloadedBytes" to down, "uploadedBytes" to up, "totalBytes" to up + down),
            "activeDeviceCount" to devices.count { it.account === account && isActive(it, now) },
            "maxDevices" to FREE_DEVICE_LIMIT,
            "currentRegisteredDeviceId" to session.device?.registeredId,
            "devices" to devices.filter { it.account === account }.map { deviceJson(it, session, now) },
            "loginHistory" to logins.filter { it.access.account === account }.asReversed().take(50).map {
                obj(
                    "historyId" to it.id,
                    "registeredDeviceId" to it.device?.registeredId,
                    "deviceName" to it.device?.displayName.orEmpty(),
                    "loginUtc" to it.loginUtc.toString(),
                    "authMethod" to it.authMethod,
                    "isCurrentDevice" to (it.device != null && it.device === session.device),
                )
            },
        ))
    }

    private fun deviceJson(device: Device, session: AccessSession, now: Instant): Map<String, Any?> {
        val traffic = vpnSessions.filter { it.device === device }
        return obj(
            "registeredDeviceId" to device.registeredId,
            "displayName" to device.displayName,
            "isCurrent" to (device === session.device),
            "isActive" to isActive(device, now),
            "createdUtc" to device.createdUtc.toString(),
            "lastLoginUtc" to device.lastLoginUtc.toString(),
            "lastSeenUtc" to device.lastSeenUtc.toString(),
            "downloadedBytes" to traffic.sumOf { it.bytesDown },
            "uploadedBytes" to traffic.sumOf { it.bytesUp },
        )
    }

    private fun acquireVpnSession(session: AccessSession, body: Map<String, Any?>, now: Instant): Reply {
        val countryId = body.str("countryId")
        verifyDeviceProof(body, countryId, now)
        val device = devices.firstOrNull { it.account === session.account && it.deviceId == body.str("deviceId") && isActive(it, now) }
            ?: throw ApiError(403, "DEVICE_NOT_REGISTERED")
        val channel = catalog.firstOrNull { it.countryId.equals(countryId, ignoreCase = true) }
            ?: throw ApiError(404, "COUNTRY_NOT_FOUND")
        when {
            channel.availability.equals("Maintenance", true) -> throw ApiError(503, "COUNTRY_MAINTENANCE")
            !channel.availability.equals("Enabled", true) -> throw ApiError(403, "COUNTRY_DISABLED")
        }
        val otherDevices = liveVpnSessions(session.account, now).map { it.device }.distinct().filter { it !== device }
        if (otherDevices.size >= FREE_ACTIVE_VPN_LIMIT) throw ApiError(403, "ACTIVE_VPN_LIMIT_REACHED")
        val vpn = VpnSession(newId("vs"), session.account, device, channel.countryId, newId("gws"), newToken(), now.plus(vpnSessionTtl))
        vpnSessions += vpn
        device.lastSeenUtc = now
        return Reply(201, toJson(obj(
            "sessionId" to vpn.id,
            "countryId" to vpn.countryId,
            "expiresAtUtc" to vpn.expiresUtc.toString(),
            "gatewaySessionId" to vpn.gatewaySessionId,
            "gatewayToken" to vpn.gatewayToken,
            "gateway" to obj("host" to GATEWAY_HOST, "port" to GATEWAY_PORT, "transportSecurity" to "Tls", "tlsServerName" to GATEWAY_HOST),
        )))
    }

    /**
     * Checks the request's device proof: deviceId is the hex SHA-256 of the SPKI key sent, issuedAtUtc is recent, the
     * nonce is new, and deviceSignature is SHA256withECDSA (DER) over the signing payload, whose "countryId" line
     * carries [purpose] (the action, or the country of a VPN session).
     */
    private fun verifyDeviceProof(body: Map<String, Any?>, purpose: String, now: Instant) {
        val deviceId = body.str("deviceId")
        val nonce = body.str("requestNonce")
        val clientVersion = body.str("clientVersion")
        val issuedAt = body.str("issuedAtUtc")
        val fields = listOf("deviceId" to deviceId, "countryId" to purpose.trim(), "requestNonce" to nonce,
            "clientVersion" to clientVersion, "issuedAtUtc" to issuedAt)
        val valid = runCatching {
            if (fields.any { it.second.isEmpty() || '\n' in it.second || '\r' in it.second }) return@runCatching false
            val spki = Base64.getDecoder().decode(body.str("devicePublicKey"))
            if (hex(sha256(spki)) != deviceId) return@runCatching false
            if (Duration.between(OffsetDateTime.parse(issuedAt).toInstant(), now).abs() > PROOF_WINDOW) return@runCatching false
            val payload = buildString {
                append(SIGN_VERSION).append('\n')
                fields.forEach { (name, value) -> append(name).append('=').append(value).append('\n') }
            }.toByteArray(Charsets.UTF_8)
            val key = KeyFactory.getInstance("EC", "SunEC").generatePublic(X509EncodedKeySpec(spki))
            Signature.getInstance("SHA256withECDSA", "SunEC").run {
                initVerify(key)
                update(payload)
                verify(Base64.getDecoder().decode(body.str("deviceSignature")))
            }
        }.getOrDefault(false)
        if (!valid || !usedNonces.add(nonce)) throw ApiError(401, "DEVICE_PROOF_INVALID")
    }

    private fun session(bearer: String?, now: Instant): AccessSession {
        val session = bearer?.let { accessSessions[it] }
        if (session == null || session.ended || !now.isBefore(session.expiresUtc)) throw ApiError(401, "UNAUTHORIZED")
        session.device?.lastSeenUtc = now
        return session
    }

    private fun revoke(device: Device) {
        device.revoked = true
        deviceSessions.values.filter { it.device === device }.forEach { it.ended = true }
        accessSessions.values.filter { it.device === device }.forEach { it.ended = true }
        vpnSessions.filter { it.device === device }.forEach { it.ended = true }
    }

    private fun isActive(device: Device, now: Instant): Boolean =
        !device.revoked && (
            deviceSessions.values.any { it.device === device && !it.ended && now.isBefore(it.expiresUtc) } ||
                accessSessions.values.any { it.device === device && !it.ended && now.isBefore(it.expiresUtc) }
            )

    private fun liveVpnSessions(account: Account, now: Instant): List<VpnSession> =
        vpnSessions.filter { it.account === account && !it.ended && now.isBefore(it.expiresUtc) && !it.device.revoked }

    private fun newAccessSession(account: Account, device: Device?, now: Instant): AccessSession =
        AccessSession(newId("as"), newToken(), account, device, now.plus(accessTokenTtl)).also { accessSessions[it.token] = it }

    private fun newDeviceSession(device: Device, now: Instant): DeviceSession =
        DeviceSession(newToken(), device, now.plus(deviceSessionTtl)).also { deviceSessions[it.token] = it }

    private fun newConnectionCode(): String {
        while (true) {
            val code = (0 until 12).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }
                .chunked(4).joinToString("-") { it.joinToString("") }
            if (accounts.values.none { it.connectionCode == code }) return code
        }
    }

    private fun setPassword(account: Account, password: String) {
        if (password.length < MIN_PASSWORD_LENGTH) throw ApiError(400, "PASSWORD_TOO_SHORT")
        account.salt = ByteArray(16).also(random::nextBytes)
        account.passwordHash = passwordHash(password, account.salt)
    }

    private fun passwordMatches(account: Account, password: String): Boolean =
        MessageDigest.isEqual(account.passwordHash, passwordHash(password, account.salt))

    private fun passwordHash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun validEmail(raw: String): String {
        val email = raw.lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw ApiError(400, "EMAIL_INVALID")
        return email
    }

    private fun readBody(exchange: HttpExchange): Map<String, Any?> {
        val text = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (text.isBlank()) return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return runCatching { json.fromJson(text) as Map<String, Any?> }.getOrElse { throw ApiError(400, "INVALID_JSON") }
    }

    private fun Map<String, Any?>.str(name: String): String = (this[name] as? String)?.trim().orEmpty()

    /** Passwords are taken as typed, not trimmed. */
    private fun Map<String, Any?>.raw(name: String): String = this[name] as? String ?: ""

    /** A JSON object without its null members. */
    private fun obj(vararg members: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf(*members.filter { it.second != null }.toTypedArray())

    private fun ok(value: Any): Reply = Reply(200, toJson(value))

    private fun toJson(value: Any): ByteArray = json.toJson(value).toByteArray(Charsets.UTF_8)

    private fun newId(prefix: String): String = prefix + "_" + hex(ByteArray(8).also(random::nextBytes))

    private fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256", "SUN").digest(data)

    private fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

    private fun log(message: String) = println("[stand-in backend] $message")
}
