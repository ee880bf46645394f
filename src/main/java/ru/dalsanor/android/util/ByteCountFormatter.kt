/*
 * Formats a byte count for Russian users. Values under 1024 are shown as plain bytes; larger
 * values are divided by 1024 until below 1024 or capped at ТБ, with one decimal.
 */
package ru.dalsanor.android.util

import java.util.Locale

object ByteCountFormatter {

    fun formatRussian(bytes: Long): String {
        if (bytes < 1024L) return "$bytes Б"
        val units = arrayOf("КБ", "МБ", "ГБ", "ТБ")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024.0 && unit < units.lastIndex) {
            value /= 1024.0
            unit++
        }
        return String.format(Locale("ru", "RU"), "%.1f %s", value, units[unit])
    }
}
