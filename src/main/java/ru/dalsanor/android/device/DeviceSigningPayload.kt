/*
 * Builds the exact UTF-8 bytes to be signed: a version line followed by five name=value lines in
 * fixed order. Each value is trimmed and must be non-empty and single-line, and the timestamp uses
 * a fixed UTC format.
 */
package ru.dalsanor.android.device

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object DeviceSigningPayload {
    const val VERSION = "LOCUST.DEVICE.SIGN.V1"
    const val PURPOSE_BIND = "DEVICE-BIND"
    const val PURPOSE_REAUTH = "DEVICE-REAUTH"

    // UTC timestamp with seven fractional digits and an explicit "+00:00" offset.
    private val DOTNET_ROUNDTRIP_OFFSET_ZERO = DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
        .appendFraction(ChronoField.NANO_OF_SECOND, 7, 7, true)
        .appendOffset("+HH:MM", "+00:00")
        .toFormatter()
        .withZone(ZoneOffset.UTC)

    /**
     * The fraction is cut to seven digits, so an instant 5 ms past a whole second prints as
     * .0050000 followed by +00:00.
     */
    fun formatIssuedAtUtc(issuedAtUtc: Instant): String =
        DOTNET_ROUNDTRIP_OFFSET_ZERO.format(issuedAtUtc)

    fun build(
        deviceId: String,
        countryId: String,
        requestNonce: String,
        clientVersion: String,
        issuedAtUtc: Instant,
    ): ByteArray {
        val issuedAt = formatIssuedAtUtc(issuedAtUtc)
        // Kotlin's appendLine always adds \n, so every line, including the last, ends with \n.
        return buildString {
            appendLine(VERSION)
            appendField("deviceId", deviceId)
            appendField("countryId", countryId)
            appendField("requestNonce", requestNonce)
            appendField("clientVersion", clientVersion)
            appendField("issuedAtUtc", issuedAt)
        }.toByteArray(StandardCharsets.UTF_8)
    }

    private fun StringBuilder.appendField(name: String, value: String) {
        // Trimming comes before the checks, so whitespace-only values are rejected while inner
        // newlines are still caught.
        val trimmed = value.trim()
        require(trimmed.isNotEmpty()) { "Signing payload field '$name' is required." }
        require('\n' !in trimmed && '\r' !in trimmed) {
            "Signing payload field '$name' must not contain newlines."
        }
        appendLine("$name=$trimmed")
    }
}
