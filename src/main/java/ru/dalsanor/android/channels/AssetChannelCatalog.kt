/*
 * Reads the bundled channel JSON once, at construction, and turns each nullable entry into a
 * VpnChannel sorted by sortOrder. The chosen country id is kept in private shared preferences and
 * checked against that fixed list each time it is read.
 */
package ru.dalsanor.android.channels

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Bundled channel list read from the `servers.json` asset.
 */
class AssetChannelCatalog(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val channels: List<VpnChannel>

    init {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val listType = Types.newParameterizedType(List::class.java, ChannelDto::class.java)
        val adapter = moshi.adapter<List<ChannelDto>>(listType)
        // The asset is read on the calling thread, and opening a missing asset throws, so
        // construction fails.
        val json = context.assets.open("servers.json").bufferedReader().use { it.readText() }
        // A null parse result gives an empty list. Missing fields become empty strings or zero,
        // and the stable sort keeps file order for equal sortOrder values.
        channels = adapter.fromJson(json).orEmpty()
            .map { dto ->
                VpnChannel(
                    id = dto.id.orEmpty(),
                    name = dto.name.orEmpty(),
                    country = dto.country.orEmpty(),
                    countryId = dto.countryId.orEmpty(),
                    availability = ChannelAvailability.fromRaw(dto.availability),
                    sortOrder = dto.sortOrder ?: 0,
                )
            }
            .sortedBy { it.sortOrder }
    }

    fun list(): List<VpnChannel> = channels

    // Falls back to the first selectable channel when the saved one is missing or unavailable.
    var selectedCountryId: String
        get() {
            val saved = prefs.getString(KEY_SELECTED, null)
            if (saved != null &&
                channels.any { it.countryId == saved && it.isSelectable }
            ) {
                return saved
            }
            // If no channel is selectable, this returns an empty string.
            return channels.firstOrNull { it.isSelectable }?.countryId.orEmpty()
        }
        set(value) {
            // Any value is stored without checks, and apply writes it asynchronously.
            prefs.edit().putString(KEY_SELECTED, value).apply()
        }

    /**
     * The null defaults let the adapter accept entries with absent keys.
     */
    private data class ChannelDto(
        val id: String? = null,
        val name: String? = null,
        val country: String? = null,
        val countryId: String? = null,
        val availability: String? = null,
        val sortOrder: Int? = null,
    )

    companion object {
        private const val PREFS = "locust_channels_v1"
        private const val KEY_SELECTED = "selected_country_id"
    }
}
