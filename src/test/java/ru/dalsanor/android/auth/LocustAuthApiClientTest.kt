/*
 * Maps LocustAuthApiClient failures to error kinds and Russian user messages, with no network at
 * all. An OkHttp interceptor answers every request with a set status and body, or throws an
 * IOException before any answer. Each row pairs a client call, a status and a body with the
 * expected kind and message. The same status can therefore mean different kinds depending on the
 * call, and a 400 can mean a particular kind through its error field.
 */
package ru.dalsanor.android.auth

import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.auth.LocustAuthException.Kind
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class LocustAuthApiClientTest {
    /** A client whose every request gets [status] with [body], or fails with [failure]. */
    private fun answering(status: Int = 200, body: String = "{}", failure: IOException? = null) =
        LocustAuthApiClient(app.config, app.deviceIdentity, OkHttpClient.Builder().addInterceptor { chain ->
            failure?.let { throw it }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build())

    /**
     * The test fails if the call succeeds or throws anything other than LocustAuthException,
     * because the cast then throws.
     */
    private fun failure(call: LocustAuthApiClient.() -> Unit, client: LocustAuthApiClient): Pair<Kind, String> =
        (runCatching { client.call() }.exceptionOrNull() as LocustAuthException).let { it.kind to it.toUserMessageRu() }

    @Test
    fun eachFailureMapsToItsKindAndRussianMessage() {
        val login: LocustAuthApiClient.() -> Unit = { login("a@example.com", "password-1") }
        val code: LocustAuthApiClient.() -> Unit = { loginWithConnectionCode("AAAA-BBBB-CCCC") }
        val bind: LocustAuthApiClient.() -> Unit = { bindDevice("token") }
        val reauth: LocustAuthApiClient.() -> Unit = { reauthDeviceSession("device-token") }
        val generic: LocustAuthApiClient.() -> Unit = { getConnectionCode("token") }
        val me: LocustAuthApiClient.() -> Unit = { getMe("token") }
        val register: LocustAuthApiClient.() -> Unit = { register("a@example.com", "password-1", "1") }
        val wrongPassword = Kind.InvalidCredentials to "Неверный email или пароль."
        val badDevice = Kind.DeviceProofInvalid to "Не удалось зарегистрировать это устройство."
        val expired = Kind.Unauthorized to "Сессия недействительна. Войдите снова."
        val unreachable = "Не удалось связаться с сервером LOCUST."
        // A 401 means InvalidCredentials on login, InvalidConnectionCode for a code,
        // DeviceProofInvalid on bind, and Unauthorized elsewhere. A 200 without the required
        // fields gives ParseError.
        for ((case, expected) in listOf(
            Triple(login, 401, "{}") to wrongPassword,
            Triple(login, 400, """{"error":"AUTHENTICATION_FAILED"}""") to wrongPassword,
            Triple(code, 401, "{}") to (Kind.InvalidConnectionCode to "Неверный код подключения."),
            Triple(bind, 401, "{}") to badDevice,
            Triple(reauth, 401, """{"error":"DEVICE_SESSION_INVALID"}""") to badDevice,
            Triple(login, 403, """{"reason":"device_proof_invalid"}""") to badDevice,
            Triple(bind, 403, """{"error":"DEVICE_LIMIT_REACHED"}""") to
                (Kind.DeviceLimitReached to "Достигнут лимит устройств для аккаунта."),
            Triple(generic, 401, "{}") to expired,
            Triple(me, 401, "{}") to expired,
            Triple(register, 409, "{}") to (Kind.EmailAlreadyExists to "Аккаунт с этой почтой уже существует."),
            Triple(generic, 500, """{"error":"INTERNAL_ERROR"}""") to (Kind.Unknown to "HTTP 500"),
            Triple(login, 200, """{"userId":"u"}""") to (Kind.ParseError to "Ошибка ответа сервера LOCUST."),
        )) {
            // The status and body label each row, so a failure shows which row broke.
            assertEquals("${case.second} ${case.third}", expected, failure(case.first, answering(case.second, case.third)))
        }
        // A plain IOException maps to BackendUnavailable and a SocketTimeoutException to Timeout,
        // and both show the same message.
        assertEquals(Kind.BackendUnavailable to unreachable, failure(login, answering(failure = IOException("refused"))))
        assertEquals(Kind.Timeout to unreachable, failure(code, answering(failure = SocketTimeoutException("slow"))))
        // An Unknown with a blank message falls back to a fixed text, while a non-blank one is
        // shown as is, like "HTTP 500" above.
        assertEquals("Ошибка входа LOCUST.", LocustAuthException(Kind.Unknown, " ").toUserMessageRu())
    }
}
