/*
 * Pure helpers that turn download byte counts into a percent and Russian display strings. percent
 * returns -1 when the total is unknown, and formatPercentLabel maps that -1 to an empty label.
 */
package ru.dalsanor.android.updates

import ru.dalsanor.android.util.ByteCountFormatter
import java.util.Locale

object AndroidUpdateProgressMath {

    fun percent(downloadedBytes: Long, totalBytes: Long): Int {
        if (totalBytes <= 0L) {
            return -1
        }
        if (downloadedBytes <= 0L) {
            return 0
        }
        // E.g. 50 of 200 bytes gives 25; if downloaded exceeds the total, the clamp caps it at
        // 100.
        val raw = (downloadedBytes * 100L / totalBytes).toInt()
        return raw.coerceIn(0, 100)
    }

    fun formatBytesLine(downloadedBytes: Long, totalBytes: Long): String {
        // Negative counts are shown as zero.
        return "${ByteCountFormatter.formatRussian(downloadedBytes.coerceAtLeast(0L))} из " +
            ByteCountFormatter.formatRussian(totalBytes.coerceAtLeast(0L))
    }

    fun formatPercentLabel(percent: Int): String {
        if (percent < 0) {
            return ""
        }
        val value = percent.coerceIn(0, 100)
        return String.format(Locale("ru", "RU"), "%d%%", value)
    }
}
