/*
 * Maps a country id to a flag image. The id must be a two-letter code, and the image is looked up
 * as a drawable named flag_ plus the lowercase code. If that lookup fails, the fallback flag is
 * used instead. resolveAssetKey applies the same check to produce a key string.
 */
package ru.dalsanor.android.ui

import android.content.Context
import androidx.annotation.DrawableRes
import ru.dalsanor.android.R
import java.util.Locale

object CountryFlagResolver {

    private const val FALLBACK = "flag_fallback"

    /**
     * Examples: " de " gives "DE", while "USA" and "1a" give null. isLetter also accepts non-Latin
     * letters.
     */
    fun normalizeCountryCode(countryId: String?): String? {
        val cc = countryId?.trim().orEmpty()
        if (cc.length != 2) return null
        if (!cc[0].isLetter() || !cc[1].isLetter()) return null
        return cc.uppercase(Locale.ROOT)
    }

    @DrawableRes
    fun resolveDrawableRes(context: Context, countryId: String?): Int {
        val cc = normalizeCountryCode(countryId)?.lowercase(Locale.ROOT)
        if (cc != null) {
            // getIdentifier returns 0 when no drawable has that name, for example "flag_de".
            val id = context.resources.getIdentifier("flag_$cc", "drawable", context.packageName)
            if (id != 0) return id
        }
        val fallbackId = context.resources.getIdentifier(FALLBACK, "drawable", context.packageName)
        // If the fallback cannot be found by name, the compiled R reference is used.
        return fallbackId.takeIf { it != 0 } ?: R.drawable.flag_fallback
    }

    /** Ключ флага в нижнем регистре или "fallback". */
    fun resolveAssetKey(countryId: String?): String {
        val cc = normalizeCountryCode(countryId)?.lowercase(Locale.ROOT)
        return cc ?: "fallback"
    }
}
