/*
 * Turns an update manifest JSON string into a validated AndroidUpdateManifest, or throws
 * AndroidUpdateException with a user-facing message at the first rule that fails. parse decodes
 * into the loose Dto and trims and normalizes each field. It then checks, in this order, the
 * version, an HTTPS URL on an allowed host, the checksum, the size and the APK suffix.
 * rejectDowngrade and isNewer compare version codes on their own, so the caller decides whether to
 * run them after parsing.
 */
package ru.dalsanor.android.updates

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URI
import java.util.Locale

object AndroidUpdateManifestParser {

    /**
     * Requires exactly three dot-separated numeric parts, e.g. 1.4.0; 1.4 or 1.4.0-beta is
     * rejected.
     */
    private val versionNameRegex = Regex("^\\d+\\.\\d+\\.\\d+$")
    /**
     * 64 hex digits, the hex length of a SHA-256 digest.
     */
    private val shaRegex = Regex("^[0-9a-fA-F]{64}$")
    /**
     * Hosts are compared case-insensitively in parse, and any host not listed is refused.
     */
    private val allowedHosts = setOf(
        "vpn-updates.example",
        "vpn-updates-test.example",
    )

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    @Throws(AndroidUpdateException::class)
    fun parse(json: String): AndroidUpdateManifest {
        if (json.isBlank()) {
            throw AndroidUpdateException("Пустой манифест обновления.")
        }

        // Any decoder exception, such as malformed JSON or a wrong field type, becomes one
        // message; a JSON null literal decodes to null and reaches the elvis branch instead.
        val dto = try {
            moshi.adapter(Dto::class.java).fromJson(json)
        } catch (_: Exception) {
            throw AndroidUpdateException("Некорректный JSON манифеста обновления.")
        } ?: throw AndroidUpdateException("Некорректный манифест обновления.")

        val versionName = dto.versionName?.trim().orEmpty()
        val releaseNotes = dto.releaseNotes?.trim().orEmpty()
        // A missing number defaults to -1, so the range checks below reject it with a
        // field-specific message.
        val versionCode = dto.versionCode ?: -1
        val packageUrl = dto.packageUrl?.trim().orEmpty()
        // Lowercased before matching, so uppercase hex passes and is stored in lowercase.
        val sha256 = dto.sha256?.trim()?.lowercase(Locale.US).orEmpty()
        val size = dto.size ?: -1L
        val mandatory = dto.mandatory == true
        if (!versionNameRegex.matches(versionName)) {
            throw AndroidUpdateException("Некорректная versionName в манифесте.")
        }
        if (versionCode < 1) {
            throw AndroidUpdateException("Некорректный versionCode в манифесте.")
        }
        val uri = try {
            URI(packageUrl)
        } catch (_: Exception) {
            throw AndroidUpdateException("Некорректный URL пакета обновления.")
        }
        // A relative URL has a null scheme, so the nullable equals returns false and the URL is
        // rejected.
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            throw AndroidUpdateException("Пакет обновления должен загружаться только по HTTPS.")
        }
        val host = uri.host
        if (host.isNullOrBlank() || allowedHosts.none { it.equals(host, ignoreCase = true) }) {
            throw AndroidUpdateException("Недопустимый сервер обновлений.")
        }
        if (!shaRegex.matches(sha256)) {
            throw AndroidUpdateException("Некорректный SHA-256 в манифесте.")
        }
        // Package size must be between 1 byte and 512 MiB.
        if (size < 1L || size > 512L * 1024L * 1024L) {
            throw AndroidUpdateException("Некорректный размер пакета обновления.")
        }
        // Checked on the raw string, so a URL with a query after the file name, like app.apk?x=1,
        // fails.
        if (!packageUrl.lowercase(Locale.US).endsWith(".apk")) {
            throw AndroidUpdateException("Пакет обновления должен быть APK.")
        }

        return AndroidUpdateManifest(
            versionName = versionName,
            versionCode = versionCode,
            packageUrl = uri.toASCIIString(),
            sha256 = sha256,
            size = size,
            releaseNotes = releaseNotes,
            mandatory = mandatory,
        )
    }

    @Throws(AndroidUpdateException::class)
    fun rejectDowngrade(availableCode: Int, currentCode: Int) {
        // Equal codes pass, so reinstalling the same version is allowed here while isNewer reports
        // false for it.
        if (availableCode < currentCode) {
            throw AndroidUpdateException("Откат версии запрещён.")
        }
    }

    fun isNewer(availableCode: Int, currentCode: Int): Boolean = availableCode > currentCode

    /**
     * Every field is nullable with a default, so absent keys decode as null and parse can report
     * which rule failed instead of the adapter throwing.
     */
    private data class Dto(
        @Json(name = "versionName") val versionName: String? = null,
        @Json(name = "versionCode") val versionCode: Int? = null,
        @Json(name = "packageUrl") val packageUrl: String? = null,
        @Json(name = "sha256") val sha256: String? = null,
        @Json(name = "size") val size: Long? = null,
        @Json(name = "releaseNotes") val releaseNotes: String? = null,
        @Json(name = "mandatory") val mandatory: Boolean? = null,
    )
}
