/*
 * Checks the update manifest parser against one valid JSON object and variants of it, each
 * expected to be refused with its exact Russian message or, when accepted, returned normalised.
 * The cases cover the package URL's scheme, host and extension; the version, digest and size
 * formats; empty, malformed and non-object input; and the version-code comparisons used to offer
 * an update and to refuse a downgrade.
 */
package ru.dalsanor.android.updates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidUpdateManifestParserTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest, in lowercase so the uppercase case below
     * can test normalisation.
     */
    private val sha = "ab".repeat(32)

    /** A valid manifest with [changes] applied (a null value drops the member); strings are quoted, the rest kept raw. */
    private fun manifest(vararg changes: Pair<String, Any?>): String {
        val members = linkedMapOf<String, Any?>(
            "versionName" to "0.3.12", "versionCode" to 16, "packageUrl" to "https://vpn-updates.example/a/locust.apk",
            "sha256" to sha, "size" to 262144, "releaseNotes" to " Исправления ",
        )
        changes.forEach { (name, value) -> members[name] = value }
        // The map keeps insertion order, so a replaced member stays in place; manifest("size" to
        // null, "mandatory" to true) drops size and appends "mandatory":true after
        // "releaseNotes":" Исправления ".
        return members.filterValues { it != null }.entries
            .joinToString(",", "{", "}") { (name, value) -> "\"$name\":" + if (value is String) "\"$value\"" else "$value" }
    }

    /**
     * assertThrows reports the JSON as its failure message, so a manifest that unexpectedly parses
     * is named in the report.
     */
    private fun refused(json: String): String =
        assertThrows(json, AndroidUpdateException::class.java) { AndroidUpdateManifestParser.parse(json) }.message!!

    @Test
    fun packageMustComeOverHttpsFromAnUpdateHostAndBeAnApk() {
        val https = "Пакет обновления должен загружаться только по HTTPS."
        val host = "Недопустимый сервер обновлений."
        // Relative and non-HTTPS URLs fail on the scheme, while a missing host, a subdomain or a
        // suffix look-alike fails on the host; only a final .apk counts, and a space makes the URL
        // invalid.
        for ((url, message) in listOf(
            "http://vpn-updates.example/a.apk" to https,
            "/android/a.apk" to https,
            "ftp://vpn-updates.example/a.apk" to https,
            "https://downloads.example/a.apk" to host,
            "https://cdn.vpn-updates.example/a.apk" to host,
            "https://vpn-updates.example.evil.example/a.apk" to host,
            "https:///a.apk" to host,
            "https://vpn-updates.example/a.zip" to "Пакет обновления должен быть APK.",
            "https://vpn-updates.example/a.apk.zip" to "Пакет обновления должен быть APK.",
            "https://vpn-updates.example/a b.apk" to "Некорректный URL пакета обновления.",
        )) {
            assertEquals(url, message, refused(manifest("packageUrl" to url)))
        }
        // Another update host is accepted, with mixed case in host and extension, and the URL is
        // returned exactly as given.
        val accepted = "https://VPN-Updates-Test.example/android/Locust.APK"
        assertEquals(accepted, AndroidUpdateManifestParser.parse(manifest("packageUrl" to accepted)).packageUrl)
    }

    @Test
    fun versionDigestAndSizeMustBeWellFormed() {
        for ((change, message) in listOf(
            ("versionName" to "0.3") to "Некорректная versionName в манифесте.",
            ("versionName" to "v0.3.12") to "Некорректная versionName в манифесте.",
            ("versionName" to null) to "Некорректная versionName в манифесте.",
            ("versionCode" to 0) to "Некорректный versionCode в манифесте.",
            ("versionCode" to null) to "Некорректный versionCode в манифесте.",
            ("versionCode" to 1.5) to "Некорректный JSON манифеста обновления.",
            ("sha256" to sha.drop(1)) to "Некорректный SHA-256 в манифесте.",
            ("sha256" to "zz" + sha.drop(2)) to "Некорректный SHA-256 в манифесте.",
            ("size" to 0) to "Некорректный размер пакета обновления.",
            ("size" to 512L * 1024 * 1024 + 1) to "Некорректный размер пакета обновления.",
        )) {
            assertEquals("$change", message, refused(manifest(change)))
        }
        // Blank input, malformed JSON and a JSON null each have a message of their own.
        assertEquals("Пустой манифест обновления.", refused(" "))
        assertEquals("Некорректный JSON манифеста обновления.", refused("{versionName"))
        assertEquals("Некорректный манифест обновления.", refused("null"))

        // The digest comes back lowercased, the release notes trimmed, and mandatory is false when
        // the member is absent.
        val parsed = AndroidUpdateManifestParser.parse(manifest("sha256" to sha.uppercase(), "size" to 512L * 1024 * 1024))
        assertEquals(sha, parsed.sha256)
        assertEquals("Исправления", parsed.releaseNotes)
        assertFalse(parsed.mandatory)
        assertTrue(AndroidUpdateManifestParser.parse(manifest("mandatory" to true)).mandatory)
    }

    @Test
    fun onlyANewerVersionIsOfferedAndADowngradeIsRefused() {
        assertTrue(AndroidUpdateManifestParser.isNewer(16, 15))
        assertFalse(AndroidUpdateManifestParser.isNewer(15, 15))
        // Equal codes are neither newer nor a downgrade: this call must return without throwing,
        // and only a lower code, such as 14 against 15, is refused.
        AndroidUpdateManifestParser.rejectDowngrade(15, 15)
        assertEquals(
            "Откат версии запрещён.",
            assertThrows(AndroidUpdateException::class.java) { AndroidUpdateManifestParser.rejectDowngrade(14, 15) }.message,
        )
    }
}
