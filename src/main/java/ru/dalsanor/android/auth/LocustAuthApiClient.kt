/*
 * Runs the client side of the LOCUST account and device-auth HTTP API: each public method builds a
 * request against a path joined to config.apiBaseUrl, runs it synchronously on one OkHttpClient
 * and turns the reply into a result value or a LocustAuthException. Each method that checks the
 * status sends non-2xx replies through mapHttpFailure, which picks an exception Kind from the
 * backend's error or reason code, the status and the caller's AuthFlow. bindDevice and
 * reauthDeviceSession also sign a payload with the keystore device identity and send the signed
 * nonce, timestamp and client version next to the signature. Response timestamps go through
 * parseInstant, which falls back to Instant.EPOCH, and execute() blocks the calling thread for
 * every call.
 */
package ru.dalsanor.android.auth

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.dalsanor.android.config.LocustClientConfig
import ru.dalsanor.android.device.AndroidKeystoreDeviceIdentity
import ru.dalsanor.android.device.DeviceSigningPayload
import ru.dalsanor.android.device.SecureNonce
import ru.dalsanor.android.util.LocustLog

/**
 * deviceIdentity is used only by bindDevice and reauthDeviceSession; the http default is built
 * from the same config, so its timeouts follow config.requestTimeoutMs unless a caller passes its
 * own client.
 */
class LocustAuthApiClient(
    private val config: LocustClientConfig,
    private val deviceIdentity: AndroidKeystoreDeviceIdentity,
    private val http: OkHttpClient = defaultClient(config),
) {
    /**
     * KotlinJsonAdapterFactory lets Moshi build reflective adapters for the private DTOs below, so
     * a missing JSON field falls back to the Kotlin default of null rather than failing the parse.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Shared by every POST in this class, including the literal "{}" bodies sent by the calls that
     * carry no fields.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Full URL for the given API path. */
    fun effectiveUrl(path: String): String = url(path)

    /**
     * POST /api/v1/auth/login
     */
    fun login(email: String, password: String): LoginResult {
        // Only the resolved URL is logged here; the email and password never reach LocustLog.
        LocustLog.stage("AUTH_LOGIN_BEGIN", "url=${effectiveUrl(PATH_LOGIN)}")

        // The email is trimmed but the password is sent exactly as typed, so leading or trailing
        // spaces stay part of the password.
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)

        // Passing EmailPassword makes a 401 or AUTHENTICATION_FAILED reply surface as
        // InvalidCredentials and picks the AUTH_LOGIN_* log stages.
        return postAuth(PATH_LOGIN, body, AuthFlow.EmailPassword)
    }

    /**
     * POST /api/v1/auth/login/code
     */
    fun loginWithConnectionCode(connectionCode: String): LoginResult {
        // Same shape as login, but the stages logged during the request are the AUTH_CODE_*
        // family.
        LocustLog.stage("AUTH_CODE_BEGIN", "url=${effectiveUrl(PATH_LOGIN_CODE)}")

        // The code is trimmed so a value pasted with surrounding whitespace still matches.
        val body = JSONObject()
            .put("connectionCode", connectionCode.trim())

        // ConnectionCode makes a 401 or AUTHENTICATION_FAILED reply become InvalidConnectionCode.
        return postAuth(PATH_LOGIN_CODE, body, AuthFlow.ConnectionCode)
    }

    /**
     * Shared by both login flows: flow only chooses the log stage names and how mapHttpFailure
     * words an auth failure. A 2xx reply must parse and carry a non-blank sessionToken; every
     * other field is optional and becomes "" or Instant.EPOCH.
     */
    private fun postAuth(path: String, body: JSONObject, flow: AuthFlow): LoginResult {
        val request = Request.Builder()
            .url(url(path))
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        return try {
            // use closes the response on every path, including the exceptions thrown inside the
            // block.
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // For example, a 401 in the connection-code flow logs the stage
                // "AUTH_CODE_HTTP_401".
                val stage = if (flow == AuthFlow.EmailPassword) "AUTH_LOGIN_HTTP_${response.code}" else "AUTH_CODE_HTTP_${response.code}"
                LocustLog.stage(stage)

                // The body is read before this check so mapHttpFailure can look for the backend
                // error code in it.
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, flow)
                }

                // Two parse failures end the same way: Moshi throwing on a body it cannot read,
                // caught just below, and fromJson returning null for a literal JSON null, handled
                // by the elvis branch.
                val dto = try {
                    moshi.adapter(LoginResponseDto::class.java).fromJson(raw)
                } catch (e: Exception) {
                    val parseStage = if (flow == AuthFlow.EmailPassword) "AUTH_LOGIN_PARSE_FAIL" else "AUTH_CODE_PARSE_FAIL"
                    // Only the exception class name is logged, so the raw body, which may hold a
                    // token, stays out of the log.
                    LocustLog.error(parseStage, e.javaClass.simpleName)
                    throw LocustAuthException(
                        LocustAuthException.Kind.ParseError,
                        "Ошибка ответа сервера LOCUST.",
                        response.code,
                    )
                } ?: throw LocustAuthException(
                    LocustAuthException.Kind.ParseError,
                    "Ошибка ответа сервера LOCUST.",
                    response.code,
                )

                // A 2xx reply without a usable token is treated as a malformed reply, not as a
                // login failure.
                val token = dto.sessionToken
                if (token.isNullOrBlank()) {
                    val parseStage = if (flow == AuthFlow.EmailPassword) "AUTH_LOGIN_PARSE_FAIL" else "AUTH_CODE_PARSE_FAIL"
                    LocustLog.error(parseStage, "sessionToken missing")
                    throw LocustAuthException(
                        LocustAuthException.Kind.ParseError,
                        "Ошибка ответа сервера LOCUST.",
                        response.code,
                    )
                }

                // Logged only after the token check passes, so an OK stage always means a
                // non-blank token is being returned.
                val okStage = if (flow == AuthFlow.EmailPassword) "AUTH_LOGIN_PARSE_OK" else "AUTH_CODE_PARSE_OK"
                LocustLog.stage(okStage)

                // Missing sessionId, userId or email become empty strings, and a missing or
                // unparseable expiry becomes Instant.EPOCH, so callers cannot tell "absent" from
                // "epoch" by this value.
                LoginResult(
                    sessionId = dto.sessionId.orEmpty(),
                    userId = dto.userId.orEmpty(),
                    email = dto.email.orEmpty(),
                    sessionToken = token,
                    expiresUtc = parseInstant(dto.expiresUtc),
                )
            }
        } catch (e: LocustAuthException) {
            // Listed first so an exception already built inside the block passes through unchanged
            // instead of being reclassified by the later catches.
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException subtype, so it must be caught before the
            // IOException clause or it would be reported as BackendUnavailable.
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            // Any other I/O failure on the call, such as a refused or dropped connection, becomes
            // BackendUnavailable; a null message is replaced by a fixed text.
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * GET /api/v1/auth/me
     */
    fun getMe(sessionToken: String): AuthMeResult {
        // Only the URL is logged; the bearer token is not.
        LocustLog.stage("AUTH_ME_BEGIN", "url=${effectiveUrl(PATH_ME)}")
        val request = Request.Builder()
            .url(url(PATH_ME))
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                LocustLog.stage("AUTH_ME_HTTP_${response.code}")

                // A 401 is handled before mapHttpFailure, so here it is always Unauthorized, even
                // if the body carries DEVICE_PROOF_INVALID or DEVICE_LIMIT_REACHED.
                if (response.code == 401) {
                    throw LocustAuthException(
                        LocustAuthException.Kind.Unauthorized,
                        "Сессия недействительна.",
                        response.code,
                        readBackendError(raw),
                    )
                }

                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }

                // Unlike postAuth, a Moshi exception here is not caught inside the block; it goes
                // to the outer clause that matches its type, and anything that is neither a
                // LocustAuthException nor an IOException ends in the last clause as ParseError.
                val dto = moshi.adapter(MeResponseDto::class.java).fromJson(raw)
                    ?: throw LocustAuthException(LocustAuthException.Kind.ParseError, "Empty /me")

                LocustLog.stage("AUTH_ME_OK")

                // Absent numbers become 0, absent booleans become false unless the field is
                // literally true, an absent entitlementKind becomes "None", and registeredDeviceId
                // stays null when the device object is missing.
                AuthMeResult(
                    userId = dto.userId.orEmpty(),
                    email = dto.email.orEmpty(),
                    planCode = dto.subscription?.planCode.orEmpty(),
                    subscriptionStatus = dto.subscription?.status.orEmpty(),
                    expiresUtc = parseInstant(dto.subscription?.expiresUtc),
                    maxDevices = dto.subscription?.maxDevices ?: 0,
                    registeredDeviceLimit = dto.registeredDeviceLimit ?: 0,
                    registeredDeviceCount = dto.registeredDeviceCount ?: 0,
                    activeVpnDeviceLimit = dto.activeVpnDeviceLimit ?: 0,
                    activeVpnDeviceCount = dto.activeVpnDeviceCount ?: 0,
                    isEntitled = dto.isEntitled == true,
                    entitlementKind = dto.entitlementKind ?: "None",
                    isDeviceBound = dto.isDeviceBound == true,
                    registeredDeviceId = dto.device?.registeredDeviceId,
                )
            }
        } catch (e: LocustAuthException) {
            // Unlike the other methods, getMe logs every failure under AUTH_ME_FAIL before
            // rethrowing; for LocustAuthException the Kind name is the detail.
            LocustLog.error("AUTH_ME_FAIL", e.kind.name)
            throw e
        } catch (e: SocketTimeoutException) {
            LocustLog.error("AUTH_ME_FAIL", "timeout")
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            // Plain I/O failures are logged with an empty detail string.
            LocustLog.error("AUTH_ME_FAIL", "")
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        } catch (_: Exception) {
            // Catches any remaining exception type, so a failure that is neither a
            // LocustAuthException nor an I/O error still reaches the caller as ParseError.
            LocustLog.error("AUTH_ME_FAIL", "parse")
            throw LocustAuthException(LocustAuthException.Kind.ParseError, "Ошибка ответа сервера LOCUST.")
        }
    }

    /**
     * POST /api/v1/auth/device/bind — device proof, no user password.
     */
    fun bindDevice(sessionToken: String, displayName: String? = null): BindDeviceResult {
        // Binding needs both the user's bearer session and a device proof made below; no password
        // is sent.
        LocustLog.stage("AUTH_BIND_BEGIN", "url=${effectiveUrl(PATH_BIND)}")

        // Supplies the deviceId and the SPKI public key that go into the body next to the
        // signature.
        val identity = deviceIdentity.getOrCreatePublicIdentity()
        // The instant and nonce are taken once and reused in both the signed payload and the body,
        // so the body carries exactly the values that were signed.
        val issuedAt = Instant.now()
        val nonce = SecureNonce.create()
        // PURPOSE_BIND is passed as countryId here, while reauthDeviceSession passes
        // PURPOSE_REAUTH in the same slot, so the two flows sign different payloads for the same
        // device and nonce shape.
        val payload = DeviceSigningPayload.build(
            deviceId = identity.deviceId,
            countryId = DeviceSigningPayload.PURPOSE_BIND,
            requestNonce = nonce,
            clientVersion = config.clientVersion,
            issuedAtUtc = issuedAt,
        )
        // The signature covers the payload built above, not the JSON body, so changing a body
        // field without changing the payload leaves them out of step.
        val signature = deviceIdentity.signPayloadBase64(payload)
        // Formats the same issuedAt instant that was signed, so the text timestamp in the body and
        // the signed one stay the same value.
        val issuedIso = DeviceSigningPayload.formatIssuedAtUtc(issuedAt)

        // displayName defaults to "Android" when the caller passes null.
        val body = JSONObject()
            .put("deviceId", identity.deviceId)
            .put("devicePublicKey", identity.publicKeySpkiBase64)
            .put("deviceSignature", signature)
            .put("requestNonce", nonce)
            .put("clientVersion", config.clientVersion)
            .put("issuedAtUtc", issuedIso)
            .put("displayName", displayName ?: "Android")

        // Sent with the user session as a bearer token, while the device proof travels in the
        // body.
        val request = Request.Builder()
            .url(url(PATH_BIND))
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                LocustLog.stage("AUTH_BIND_HTTP_${response.code}")

                // DeviceBind makes a 401 or AUTHENTICATION_FAILED reply surface as
                // DeviceProofInvalid rather than Unauthorized.
                if (!response.isSuccessful) {
                    LocustLog.error("AUTH_BIND_FAIL", "http=${response.code}")
                    throw mapHttpFailure(response.code, raw, AuthFlow.DeviceBind)
                }

                // A literal JSON null body becomes ParseError; Moshi exceptions are not caught
                // here and go to the outer clause matching their type.
                val dto = moshi.adapter(BindResponseDto::class.java).fromJson(raw)
                    ?: throw LocustAuthException(LocustAuthException.Kind.ParseError, "Empty bind")

                val registeredId = dto.registeredDeviceId
                // Binding counts as successful only when the server returns a non-blank
                // registeredDeviceId.
                if (registeredId.isNullOrBlank()) {
                    throw LocustAuthException(LocustAuthException.Kind.ParseError, "registeredDeviceId missing")
                }

                LocustLog.stage("AUTH_BIND_OK")

                // deviceSessionToken may be null here, and its expiry stays null when absent, but
                // becomes Instant.EPOCH when present and unparseable.
                BindDeviceResult(
                    registeredDeviceId = registeredId,
                    displayName = dto.displayName ?: "Android",
                    isDeviceBound = dto.isDeviceBound == true,
                    deviceSessionToken = dto.deviceSessionToken,
                    deviceSessionExpiresUtc = dto.deviceSessionExpiresUtc?.let { parseInstant(it) },
                )
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * POST /api/v1/auth/device/session
     */
    fun reauthDeviceSession(deviceSessionToken: String): DeviceReauthResult {
        // This call carries no Authorization header; it is authorized by the device session token
        // in the body plus a fresh device signature.
        LocustLog.stage("AUTH_DEVICE_SESSION_BEGIN", "url=${effectiveUrl(PATH_DEVICE_SESSION)}")

        // Built the same way as in bindDevice, with a new nonce and instant per call, so a retry
        // always signs fresh values.
        val identity = deviceIdentity.getOrCreatePublicIdentity()
        val issuedAt = Instant.now()
        val nonce = SecureNonce.create()
        val payload = DeviceSigningPayload.build(
            deviceId = identity.deviceId,
            countryId = DeviceSigningPayload.PURPOSE_REAUTH,
            requestNonce = nonce,
            clientVersion = config.clientVersion,
            issuedAtUtc = issuedAt,
        )
        // As in bindDevice, the body below must carry the same nonce, instant and client version
        // that went into this payload.
        val signature = deviceIdentity.signPayloadBase64(payload)
        val issuedIso = DeviceSigningPayload.formatIssuedAtUtc(issuedAt)

        // Unlike bindDevice, no displayName is sent; the device session token is the first field.
        val body = JSONObject()
            .put("deviceSessionToken", deviceSessionToken)
            .put("deviceId", identity.deviceId)
            .put("devicePublicKey", identity.publicKeySpkiBase64)
            .put("deviceSignature", signature)
            .put("requestNonce", nonce)
            .put("clientVersion", config.clientVersion)
            .put("issuedAtUtc", issuedIso)

        val request = Request.Builder()
            .url(url(PATH_DEVICE_SESSION))
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                LocustLog.stage("AUTH_DEVICE_SESSION_HTTP_${response.code}")

                // DeviceSession flow: a 401 or AUTHENTICATION_FAILED becomes DeviceProofInvalid.
                if (!response.isSuccessful) {
                    LocustLog.error("AUTH_DEVICE_SESSION_FAIL", "http=${response.code}")
                    throw mapHttpFailure(response.code, raw, AuthFlow.DeviceSession)
                }

                // A literal JSON null body becomes ParseError.
                val dto = moshi.adapter(DeviceSessionResponseDto::class.java).fromJson(raw)
                    ?: throw LocustAuthException(LocustAuthException.Kind.ParseError, "Empty session")

                val session = dto.sessionToken
                val deviceSession = dto.deviceSessionToken
                // Both tokens are required; a reply carrying only one of them is rejected as
                // ParseError.
                if (session.isNullOrBlank() || deviceSession.isNullOrBlank()) {
                    throw LocustAuthException(LocustAuthException.Kind.ParseError, "session tokens missing")
                }

                LocustLog.stage("AUTH_DEVICE_SESSION_OK")

                // Optional ids default to "" and both expiries go through parseInstant, so absent
                // or unreadable values become Instant.EPOCH.
                DeviceReauthResult(
                    sessionId = dto.sessionId.orEmpty(),
                    userId = dto.userId.orEmpty(),
                    email = dto.email.orEmpty(),
                    sessionToken = session,
                    expiresUtc = parseInstant(dto.expiresUtc),
                    deviceSessionToken = deviceSession,
                    deviceSessionExpiresUtc = parseInstant(dto.deviceSessionExpiresUtc),
                    registeredDeviceId = dto.registeredDeviceId.orEmpty(),
                )
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * Logout is best effort: the status code is never checked and the method returns nothing.
     */
    fun logout(sessionToken: String) {
        val request = Request.Builder()
            .url(url(PATH_LOGOUT))
            .header("Authorization", "Bearer $sessionToken")
            .post("{}".toRequestBody(jsonMedia))
            .build()
        // Only IOException is swallowed here, so a timeout is silent, while any other exception
        // type still reaches the caller.
        try {
            // The response is closed at once, releasing the connection without reading the body.
            http.newCall(request).execute().close()
        } catch (_: IOException) {
        }
    }

    /**
     * Reads the current code with GET; regenerateConnectionCode asks for a new one with POST, and
     * both share the same parsing.
     */
    fun getConnectionCode(sessionToken: String): String =
        executeConnectionCode(
            Request.Builder()
                .url(url(PATH_CONNECTION_CODE))
                .header("Authorization", "Bearer $sessionToken")
                .get()
                .build(),
        )

    /**
     * POST with an empty JSON object; the reply is parsed exactly like getConnectionCode.
     */
    fun regenerateConnectionCode(sessionToken: String): String =
        executeConnectionCode(
            Request.Builder()
                .url(url(PATH_CONNECTION_CODE_REGENERATE))
                .header("Authorization", "Bearer $sessionToken")
                .post("{}".toRequestBody(jsonMedia))
                .build(),
        )

    /**
     * Returns the trimmed connectionCode from the reply, and never an empty string.
     */
    private fun executeConnectionCode(request: Request): String {
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
                // A null DTO, a missing field and a whitespace-only code all collapse to "" and
                // then to ParseError; for example, "  " trims to "" and throws.
                moshi.adapter(ConnectionCodeDto::class.java).fromJson(raw)
                    ?.connectionCode
                    ?.trim()
                    .orEmpty()
                    .ifEmpty {
                        throw LocustAuthException(LocustAuthException.Kind.ParseError, "Empty connection code")
                    }
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * Registration and password recovery both start with a challenge from postChallenge; only the
     * path differs.
     */
    fun createRegisterChallenge(): AuthChallenge = postChallenge(PATH_REGISTER_CHALLENGE)

    fun createPasswordRecoveryChallenge(): AuthChallenge = postChallenge(PATH_PASSWORD_RECOVERY_CHALLENGE)

    /**
     * Posts "{}" and requires a non-blank challengeId and question in the reply.
     */
    private fun postChallenge(path: String): AuthChallenge {
        val request = Request.Builder()
            .url(url(path))
            .post("{}".toRequestBody(jsonMedia))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
                val dto = moshi.adapter(ChallengeDto::class.java).fromJson(raw)
                    ?: throw LocustAuthException(LocustAuthException.Kind.ParseError, "Empty challenge")
                // Checked before building AuthChallenge, so both values passed below are
                // non-blank.
                if (dto.challengeId.isNullOrBlank() || dto.question.isNullOrBlank()) {
                    throw LocustAuthException(LocustAuthException.Kind.ParseError, "Invalid challenge")
                }
                // expiresInSeconds defaults to 300 and allowedDomains to an empty list when the
                // server omits them.
                AuthChallenge(
                    challengeId = dto.challengeId,
                    question = dto.question,
                    expiresInSeconds = dto.expiresInSeconds ?: 300,
                    allowedDomains = dto.allowedDomains.orEmpty(),
                )
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * The body fields are trimmed, and the raw email is also passed on so postSendCode can fall
     * back to it.
     */
    fun sendRegisterCode(
        email: String,
        challengeId: String,
        captchaAnswer: String,
    ): SendCodeResult =
        postSendCode(
            PATH_REGISTER_SEND_CODE,
            JSONObject()
                .put("email", email.trim())
                .put("challengeId", challengeId.trim())
                .put("captchaAnswer", captchaAnswer.trim()),
            email,
        )

    /**
     * Same body shape as sendRegisterCode, sent to the password-recovery path.
     */
    fun sendPasswordRecoveryCode(
        email: String,
        challengeId: String,
        captchaAnswer: String,
    ): SendCodeResult =
        postSendCode(
            PATH_PASSWORD_RECOVERY_SEND_CODE,
            JSONObject()
                .put("email", email.trim())
                .put("challengeId", challengeId.trim())
                .put("captchaAnswer", captchaAnswer.trim()),
            email,
        )

    /**
     * Any 2xx reply counts as success, even when its body cannot be mapped to SendCodeDto fields.
     */
    private fun postSendCode(path: String, body: JSONObject, email: String): SendCodeResult {
        val request = Request.Builder()
            .url(url(path))
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
                // A null DTO is accepted here without a ParseError; for example, a body of null
                // yields the trimmed input email, 600 seconds to expire and a 60-second resend
                // cooldown.
                val dto = moshi.adapter(SendCodeDto::class.java).fromJson(raw)
                SendCodeResult(
                    email = dto?.email.orEmpty().ifBlank { email.trim() },
                    expiresInSeconds = dto?.expiresInSeconds ?: 600,
                    resendCooldownSeconds = dto?.resendCooldownSeconds ?: 60,
                )
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * Succeeds silently on any 2xx; the response body is not parsed.
     */
    fun register(email: String, password: String, verificationCode: String) {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("verificationCode", verificationCode.trim())
        val request = Request.Builder()
            .url(url(PATH_REGISTER))
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // 409 is checked before mapHttpFailure so it becomes EmailAlreadyExists instead of
                // Unknown.
                if (response.code == 409) {
                    throw LocustAuthException(
                        LocustAuthException.Kind.EmailAlreadyExists,
                        "Аккаунт с этой почтой уже существует.",
                        409,
                        readBackendError(raw),
                    )
                }
                // Any other non-2xx status goes through the Generic mapping, where a 401 becomes
                // Unauthorized.
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * The email and code are trimmed but newPassword is sent as typed; success is any 2xx, with
     * the body ignored.
     */
    fun confirmPasswordRecovery(
        email: String,
        verificationCode: String,
        newPassword: String,
    ) {
        val body = JSONObject()
            .put("email", email.trim())
            .put("verificationCode", verificationCode.trim())
            .put("newPassword", newPassword)
        val request = Request.Builder()
            .url(url(PATH_PASSWORD_RECOVERY_CONFIRM))
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * Both passwords are sent as typed; a 401 maps to Unauthorized through the Generic flow.
     */
    fun changePassword(sessionToken: String, currentPassword: String, newPassword: String) {
        val body = JSONObject()
            .put("currentPassword", currentPassword)
            .put("newPassword", newPassword)
        val request = Request.Builder()
            .url(url(PATH_PASSWORD_CHANGE))
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * Returns traffic totals, the device list and the login history for the session's account.
     */
    fun getAccountActivity(sessionToken: String): AccountActivityResult {
        val request = Request.Builder()
            .url(url(PATH_ACCOUNT_ACTIVITY))
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // As in getMe, a 401 is always Unauthorized, whatever the backend error code says.
                if (response.code == 401) {
                    throw LocustAuthException(
                        LocustAuthException.Kind.Unauthorized,
                        "Сессия недействительна.",
                        401,
                        readBackendError(raw),
                    )
                }
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
                // A literal JSON null body becomes ParseError; a missing traffic object is allowed
                // and reads as zero bytes.
                val dto = moshi.adapter(AccountActivityDto::class.java).fromJson(raw)
                    ?: throw LocustAuthException(LocustAuthException.Kind.ParseError, "Empty activity")
                // totalBytes falls back to the sum of the two counters: downloaded 1000 and
                // uploaded 200 with no totalBytes gives 1200, and no traffic object at all gives
                // 0. List entries keep their server order, and each missing field gets the same
                // defaults as elsewhere.
                AccountActivityResult(
                    downloadedBytes = dto.traffic?.downloadedBytes ?: 0L,
                    uploadedBytes = dto.traffic?.uploadedBytes ?: 0L,
                    totalBytes = dto.traffic?.totalBytes
                        ?: ((dto.traffic?.downloadedBytes ?: 0L) + (dto.traffic?.uploadedBytes ?: 0L)),
                    activeDeviceCount = dto.activeDeviceCount ?: 0,
                    maxDevices = dto.maxDevices ?: 0,
                    currentRegisteredDeviceId = dto.currentRegisteredDeviceId,
                    devices = dto.devices.orEmpty().map { device ->
                        AccountDeviceActivity(
                            registeredDeviceId = device.registeredDeviceId.orEmpty(),
                            displayName = device.displayName.orEmpty(),
                            isCurrent = device.isCurrent == true,
                            isActive = device.isActive == true,
                            createdUtc = parseInstant(device.createdUtc),
                            lastLoginUtc = parseInstant(device.lastLoginUtc),
                            lastSeenUtc = parseInstant(device.lastSeenUtc),
                            downloadedBytes = device.downloadedBytes ?: 0L,
                            uploadedBytes = device.uploadedBytes ?: 0L,
                        )
                    },
                    loginHistory = dto.loginHistory.orEmpty().map { item ->
                        AccountLoginHistoryItem(
                            historyId = item.historyId.orEmpty(),
                            registeredDeviceId = item.registeredDeviceId,
                            deviceName = item.deviceName.orEmpty(),
                            loginUtc = parseInstant(item.loginUtc),
                            authMethod = item.authMethod.orEmpty(),
                            isCurrentDevice = item.isCurrentDevice == true,
                        )
                    },
                )
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * The device id is placed into the path as given; url() only trims slashes where the base and
     * path meet.
     */
    fun revokeDevice(sessionToken: String, registeredDeviceId: String) {
        val request = Request.Builder()
            .url(url("$PATH_DEVICES/${registeredDeviceId}/revoke"))
            .header("Authorization", "Bearer $sessionToken")
            .post("{}".toRequestBody(jsonMedia))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /**
     * Sends "{}" to revoke every device but the current session's; success is any 2xx, with the
     * body ignored.
     */
    fun revokeOtherDevices(sessionToken: String) {
        val request = Request.Builder()
            .url(url(PATH_REVOKE_OTHERS))
            .header("Authorization", "Bearer $sessionToken")
            .post("{}".toRequestBody(jsonMedia))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw mapHttpFailure(response.code, raw, AuthFlow.Generic)
                }
            }
        } catch (e: LocustAuthException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw LocustAuthException(LocustAuthException.Kind.Timeout, e.message ?: "Timeout")
        } catch (e: IOException) {
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, e.message ?: "Backend unavailable")
        }
    }

    /** Map HTTP failure using the backend `error` (or `reason`) code when present. */
    private fun mapHttpFailure(code: Int, raw: String, flow: AuthFlow): LocustAuthException {
        // The checks run in order, device proof, then device limit, then auth failure, so a 401
        // that carries DEVICE_LIMIT_REACHED becomes DeviceLimitReached. A null backendCode matches
        // none of the string checks, because Kotlin's nullable equals returns false for null.
        val backendCode = readBackendError(raw)

        // Matching ignores case, so "device_proof_invalid" is treated like the upper-case code.
        if (backendCode.equals("DEVICE_PROOF_INVALID", ignoreCase = true)) {
            return LocustAuthException(
                LocustAuthException.Kind.DeviceProofInvalid,
                "Не удалось зарегистрировать это устройство.",
                code,
                backendCode,
            )
        }

        // Matched on the backend code alone, so the same code ends any flow as DeviceLimitReached,
        // whatever the status.
        if (backendCode.equals("DEVICE_LIMIT_REACHED", ignoreCase = true)) {
            return LocustAuthException(
                LocustAuthException.Kind.DeviceLimitReached,
                "Достигнут лимит устройств для аккаунта.",
                code,
                backendCode,
            )
        }

        // Either the backend code or a bare 401 counts as an auth failure; for example, a 401 with
        // an empty body in the EmailPassword flow gives InvalidCredentials.
        if (backendCode.equals("AUTHENTICATION_FAILED", ignoreCase = true) || code == 401) {
            return when (flow) {
                AuthFlow.EmailPassword -> LocustAuthException(
                    LocustAuthException.Kind.InvalidCredentials,
                    "Неверный email или пароль.",
                    code,
                    backendCode,
                )
                AuthFlow.ConnectionCode -> LocustAuthException(
                    LocustAuthException.Kind.InvalidConnectionCode,
                    "Неверный код подключения.",
                    code,
                    backendCode,
                )
                // In both device flows an auth failure is reported as a failed device proof, not
                // as an expired user session.
                AuthFlow.DeviceBind, AuthFlow.DeviceSession -> LocustAuthException(
                    LocustAuthException.Kind.DeviceProofInvalid,
                    "Не удалось зарегистрировать это устройство.",
                    code,
                    backendCode,
                )
                // Generic is what the account calls pass, so an auth failure there reads as an
                // invalid session.
                AuthFlow.Generic -> LocustAuthException(
                    LocustAuthException.Kind.Unauthorized,
                    "Сессия недействительна.",
                    code,
                    backendCode,
                )
            }
        }

        // Everything else, such as a 500 with no known code, becomes Unknown with the message
        // "HTTP 500", keeping the status and any backend code.
        return LocustAuthException(
            LocustAuthException.Kind.Unknown,
            "HTTP $code",
            code,
            backendCode,
        )
    }

    /**
     * Returns the error field, else the reason field, else null; blank values count as absent, and
     * a body that is not a JSON object throws inside runCatching and yields null.
     */
    private fun readBackendError(raw: String): String? {
        if (raw.isBlank()) return null
        return runCatching {
            // optString returns "" for a missing key, which ifBlank turns into the fallback.
            JSONObject(raw).optString("error").ifBlank {
                JSONObject(raw).optString("reason").ifBlank { null }
            }
        }.getOrNull()
    }

    /**
     * Chooses the log stage names in postAuth and which Kind a 401 or AUTHENTICATION_FAILED maps
     * to in mapHttpFailure.
     */
    private enum class AuthFlow { EmailPassword, ConnectionCode, DeviceBind, DeviceSession, Generic }

    /**
     * Trimming both sides keeps exactly one slash at the join: a base "host/" and a path
     * "/api/v1/auth/me" give "host/api/v1/auth/me".
     */
    private fun url(path: String): String =
        config.apiBaseUrl.trimEnd('/') + "/" + path.trimStart('/')

    /**
     * Never throws: null or blank input, or text that neither parser accepts, gives Instant.EPOCH.
     */
    private fun parseInstant(value: String?): Instant {
        if (value.isNullOrBlank()) return Instant.EPOCH
        // When Instant.parse rejects the text, OffsetDateTime.parse is tried, so a timestamp with
        // an explicit offset is read and converted to the same instant in UTC.
        return runCatching { Instant.parse(value) }.getOrElse {
            runCatching { OffsetDateTime.parse(value).toInstant() }.getOrElse { Instant.EPOCH }
        }
    }

    /**
     * Every DTO field is nullable with a null default, so a reply missing any field still parses
     * and the calling method decides what is required.
     */
    private data class LoginResponseDto(
        @Json(name = "sessionId") val sessionId: String? = null,
        @Json(name = "userId") val userId: String? = null,
        @Json(name = "email") val email: String? = null,
        @Json(name = "sessionToken") val sessionToken: String? = null,
        @Json(name = "expiresUtc") val expiresUtc: String? = null,
    )

    /**
     * The only DTO with both session tokens; reauthDeviceSession rejects a reply unless both are
     * non-blank.
     */
    private data class DeviceSessionResponseDto(
        @Json(name = "sessionId") val sessionId: String? = null,
        @Json(name = "userId") val userId: String? = null,
        @Json(name = "email") val email: String? = null,
        @Json(name = "sessionToken") val sessionToken: String? = null,
        @Json(name = "expiresUtc") val expiresUtc: String? = null,
        @Json(name = "deviceSessionToken") val deviceSessionToken: String? = null,
        @Json(name = "deviceSessionExpiresUtc") val deviceSessionExpiresUtc: String? = null,
        @Json(name = "registeredDeviceId") val registeredDeviceId: String? = null,
    )

    /**
     * registeredDeviceId is required by bindDevice, while the device session fields stay optional.
     */
    private data class BindResponseDto(
        @Json(name = "registeredDeviceId") val registeredDeviceId: String? = null,
        @Json(name = "displayName") val displayName: String? = null,
        @Json(name = "isDeviceBound") val isDeviceBound: Boolean? = null,
        @Json(name = "deviceSessionToken") val deviceSessionToken: String? = null,
        @Json(name = "deviceSessionExpiresUtc") val deviceSessionExpiresUtc: String? = null,
    )

    /**
     * subscription and device are nested objects; getMe reads through them with safe calls, so
     * their absence yields defaults.
     */
    private data class MeResponseDto(
        @Json(name = "userId") val userId: String? = null,
        @Json(name = "email") val email: String? = null,
        @Json(name = "subscription") val subscription: SubscriptionDto? = null,
        @Json(name = "isDeviceBound") val isDeviceBound: Boolean? = null,
        @Json(name = "device") val device: DeviceDto? = null,
        @Json(name = "registeredDeviceLimit") val registeredDeviceLimit: Int? = null,
        @Json(name = "registeredDeviceCount") val registeredDeviceCount: Int? = null,
        @Json(name = "activeVpnDeviceLimit") val activeVpnDeviceLimit: Int? = null,
        @Json(name = "activeVpnDeviceCount") val activeVpnDeviceCount: Int? = null,
        @Json(name = "isEntitled") val isEntitled: Boolean? = null,
        @Json(name = "entitlementKind") val entitlementKind: String? = null,
    )

    private data class ConnectionCodeDto(
        @Json(name = "connectionCode") val connectionCode: String? = null,
    )

    /**
     * challengeId and question are checked as non-blank in postChallenge before use.
     */
    private data class ChallengeDto(
        @Json(name = "challengeId") val challengeId: String? = null,
        @Json(name = "question") val question: String? = null,
        @Json(name = "expiresInSeconds") val expiresInSeconds: Int? = null,
        @Json(name = "allowedDomains") val allowedDomains: List<String>? = null,
    )

    /**
     * All three fields have fallbacks in postSendCode, so even an empty object is accepted.
     */
    private data class SendCodeDto(
        @Json(name = "email") val email: String? = null,
        @Json(name = "expiresInSeconds") val expiresInSeconds: Int? = null,
        @Json(name = "resendCooldownSeconds") val resendCooldownSeconds: Int? = null,
    )

    /**
     * Counts, lists and the nested traffic object may each be absent; getAccountActivity
     * substitutes zeros and empty lists.
     */
    private data class AccountActivityDto(
        @Json(name = "traffic") val traffic: AccountTrafficDto? = null,
        @Json(name = "activeDeviceCount") val activeDeviceCount: Int? = null,
        @Json(name = "maxDevices") val maxDevices: Int? = null,
        @Json(name = "currentRegisteredDeviceId") val currentRegisteredDeviceId: String? = null,
        @Json(name = "devices") val devices: List<AccountDeviceDto>? = null,
        @Json(name = "loginHistory") val loginHistory: List<AccountLoginDto>? = null,
    )

    /**
     * Long counters, so byte totals beyond the Int range parse without overflow.
     */
    private data class AccountTrafficDto(
        @Json(name = "downloadedBytes") val downloadedBytes: Long? = null,
        @Json(name = "uploadedBytes") val uploadedBytes: Long? = null,
        @Json(name = "totalBytes") val totalBytes: Long? = null,
    )

    private data class AccountDeviceDto(
        @Json(name = "registeredDeviceId") val registeredDeviceId: String? = null,
        @Json(name = "displayName") val displayName: String? = null,
        @Json(name = "isCurrent") val isCurrent: Boolean? = null,
        @Json(name = "isActive") val isActive: Boolean? = null,
        @Json(name = "createdUtc") val createdUtc: String? = null,
        @Json(name = "lastLoginUtc") val lastLoginUtc: String? = null,
        @Json(name = "lastSeenUtc") val lastSeenUtc: String? = null,
        @Json(name = "downloadedBytes") val downloadedBytes: Long? = null,
        @Json(name = "uploadedBytes") val uploadedBytes: Long? = null,
    )

    private data class AccountLoginDto(
        @Json(name = "historyId") val historyId: String? = null,
        @Json(name = "registeredDeviceId") val registeredDeviceId: String? = null,
        @Json(name = "deviceName") val deviceName: String? = null,
        @Json(name = "loginUtc") val loginUtc: String? = null,
        @Json(name = "authMethod") val authMethod: String? = null,
        @Json(name = "isCurrentDevice") val isCurrentDevice: Boolean? = null,
    )

    private data class DeviceDto(
        @Json(name = "registeredDeviceId") val registeredDeviceId: String? = null,
    )

    private data class SubscriptionDto(
        @Json(name = "planCode") val planCode: String? = null,
        @Json(name = "status") val status: String? = null,
        @Json(name = "expiresUtc") val expiresUtc: String? = null,
        @Json(name = "maxDevices") val maxDevices: Int? = null,
    )

    /**
     * Paths are relative with no leading slash and are joined to config.apiBaseUrl by url().
     */
    companion object {
        const val PATH_ACCOUNT_ACTIVITY = "api/v1/auth/account/activity"
        const val PATH_BIND = "api/v1/auth/device/bind"
        const val PATH_CONNECTION_CODE = "api/v1/auth/connection-code"
        const val PATH_CONNECTION_CODE_REGENERATE = "api/v1/auth/connection-code/regenerate"
        // Used as a prefix: revokeDevice appends the device id and "/revoke".
        const val PATH_DEVICES = "api/v1/auth/devices"
        const val PATH_DEVICE_SESSION = "api/v1/auth/device/session"
        const val PATH_LOGIN = "api/v1/auth/login"
        const val PATH_LOGIN_CODE = "api/v1/auth/login/code"
        const val PATH_LOGOUT = "api/v1/auth/logout"
        const val PATH_ME = "api/v1/auth/me"
        const val PATH_PASSWORD_CHANGE = "api/v1/auth/password/change"
        const val PATH_PASSWORD_RECOVERY_CHALLENGE = "api/v1/auth/password-recovery/challenge"
        const val PATH_PASSWORD_RECOVERY_CONFIRM = "api/v1/auth/password-recovery/confirm"
        const val PATH_PASSWORD_RECOVERY_SEND_CODE = "api/v1/auth/password-recovery/send-code"
        const val PATH_REGISTER = "api/v1/auth/register"
        const val PATH_REGISTER_CHALLENGE = "api/v1/auth/register/challenge"
        const val PATH_REGISTER_SEND_CODE = "api/v1/auth/register/send-code"
        const val PATH_REVOKE_OTHERS = "api/v1/auth/devices/revoke-others"
        const val PATH_VPN_SESSIONS = "v1/vpn/sessions"

        // One timeout value covers connecting, reading and writing; when one expires OkHttp throws
        // SocketTimeoutException, which the methods above report as Kind.Timeout.
        private fun defaultClient(config: LocustClientConfig): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
                .build()
    }
}
