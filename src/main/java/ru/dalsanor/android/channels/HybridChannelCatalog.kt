/*
 * Supplies the VPN channel list, preferring the server's public catalog and otherwise the packaged
 * list. list() returns the cached remote list if there is one. On the main thread it returns the
 * fallback without any network call. Elsewhere it fetches through tryLoadRemote, and
 * parsePublicCatalogJson maps and sorts the JSON. Only a successful remote result is cached in the
 * volatile field, so a failure is retried on the next off-main call. The selected country lives in
 * SharedPreferences and is checked against the current list on every read.
 */
package ru.dalsanor.android.channels

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.dalsanor.android.util.LocustLog

/**
 * Fetches the public catalog from `GET /api/v1/vpn/servers` (no auth).
 * Falls back to [AssetChannelCatalog] on failure. All network calls must run off the main thread.
 */
class HybridChannelCatalog(
    private val prefs: SharedPreferences,
    private val apiBaseUrl: String,
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build(),
    private val fallbackList: () -> List<VpnChannel>,
    private val isMainThread: () -> Boolean = { Looper.getMainLooper() == Looper.myLooper() },
) {
    // The fallback lambda builds a new AssetChannelCatalog on each call, so the packaged list is
    // read again each time it is used.
    constructor(
        context: Context,
        apiBaseUrl: String,
        httpClient: OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build(),
    ) : this(
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        apiBaseUrl = apiBaseUrl,
        httpClient = httpClient,
        fallbackList = { AssetChannelCatalog(context).list() },
    )

    // The adapter is built once per instance, with the same setup as createDtoAdapter.
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listType = Types.newParameterizedType(List::class.java, PublicServerDto::class.java)
    private val adapter: JsonAdapter<List<PublicServerDto>> = moshi.adapter(listType)

    // Written by whichever thread loads and read by all, hence volatile. Null means not loaded yet
    // or invalidated. A fallback list is never stored here.
    @Volatile
    private var remote: List<VpnChannel>? = null

    // Off the main thread and uncached, every call makes a blocking HTTP request until one
    // succeeds.
    fun list(): List<VpnChannel> {
        remote?.let { return it }
        if (isMainThread()) {
            LocustLog.warn(
                "CATALOG_REMOTE_SKIP_MAIN_THREAD",
                "host=${safeHost()}; using packaged fallback until IO refresh",
            )
            LocustLog.stage("CATALOG_FALLBACK_USED", "reason=main_thread_guard")
            // The fallback is not cached, so a later call from an IO thread still tries the
            // network.
            return fallbackList().also { logFinal(it, fallbackUsed = true) }
        }
        return loadRemoteOrFallback()
    }

    /** Blocking refresh; must not run on main/UI thread. */
    fun refreshBlocking(): List<VpnChannel> {
        // On the main thread this only returns list(), which keeps any cached list and does no
        // fetch.
        if (isMainThread()) {
            LocustLog.warn("CATALOG_REFRESH_REJECTED_MAIN_THREAD")
            return list()
        }
        // The cache is cleared first, so a failed refresh drops the old remote list and later
        // calls fall back until a fetch succeeds.
        remote = null
        return loadRemoteOrFallback()
    }

    /** Blocking load; must not run on main/UI thread. */
    fun ensureRemoteLoadedBlocking(): List<VpnChannel> {
        remote?.let { return it }
        // On the main thread this behaves like list(), returning the cache or the fallback.
        if (isMainThread()) return list()
        return loadRemoteOrFallback()
    }

    // Reading calls list(), so off the main thread with no cache it blocks on the network. A saved
    // id is returned only if some selectable channel has it. Otherwise the first selectable
    // countryId is returned, or "" if none are selectable. For example, if "DE" is saved but not
    // selectable and the first selectable entry is "NL", the getter returns "NL" without writing
    // it back. The setter stores any value unchecked.
    var selectedCountryId: String
        get() {
            val all = list()
            val saved = prefs.getString(KEY_SELECTED, null)
            if (saved != null && all.any { it.countryId == saved && it.isSelectable }) {
                return saved
            }
            return all.firstOrNull { it.isSelectable }?.countryId ?: ""
        }
        set(countryId) {
            prefs.edit().putString(KEY_SELECTED, countryId).apply()
        }

    // The next off-main list() call fetches again.
    fun invalidate() {
        remote = null
    }

    private fun loadRemoteOrFallback(): List<VpnChannel> {
        val fromRemote = tryLoadRemote()
        return if (fromRemote != null) {
            remote = fromRemote
            LocustLog.stage("CATALOG_FALLBACK_USED", "false")
            logFinal(fromRemote, fallbackUsed = false)
            fromRemote
        } else {
            LocustLog.stage("CATALOG_FALLBACK_USED", "true")
            val fallback = fallbackList()
            logFinal(fallback, fallbackUsed = true)
            fallback
        }
    }

    private fun tryLoadRemote(): List<VpnChannel>? {
        val base = apiBaseUrl.trim().trimEnd('/')
        LocustLog.stage("CATALOG_REMOTE_REQUEST_URL_HOST", safeHost())
        return try {
            val request =
                Request.Builder()
                    .url("${base}/api/v1/vpn/servers")
                    .get()
                    .build()
            // use closes the response. The return null inside it exits tryLoadRemote, because use
            // is inline.
            httpClient.newCall(request).execute().use { resp ->
                LocustLog.stage("CATALOG_REMOTE_HTTP_STATUS", resp.code.toString())
                if (!resp.isSuccessful) {
                    LocustLog.warn("CATALOG_REMOTE_FAILURE_TYPE", "http_${resp.code}")
                    return null
                }
                // A missing body becomes an empty string, and the parser returns null if it cannot
                // read it.
                val body = resp.body?.string().orEmpty()
                parsePublicCatalogJson(body, adapter)?.also { channels ->
                    LocustLog.stage(
                        "CATALOG_REMOTE_COUNTRY_COUNT",
                        channels.size.toString(),
                    )
                    LocustLog.stage(
                        "CATALOG_REMOTE_COUNTRY_IDS",
                        channels.joinToString(",") { it.countryId.ifEmpty { "-" } },
                    )
                    LocustLog.stage(
                        "CATALOG_REMOTE_CHANNEL_IDS",
                        channels.joinToString(",") { it.id },
                    )
                }
                    ?: run {
                        LocustLog.warn("CATALOG_REMOTE_FAILURE_TYPE", "empty_or_unparseable")
                        null
                    }
            }
        } catch (e: Exception) {
            // Covers a bad base URL rejected by the request builder, timeouts and I/O errors. Only
            // the exception's class name is logged.
            LocustLog.warn("CATALOG_REMOTE_FAILURE_TYPE", e.javaClass.simpleName)
            null
        }
    }

    private fun logFinal(
        channels: List<VpnChannel>,
        fallbackUsed: Boolean,
    ) {
        LocustLog.stage(
            "CATALOG_FINAL_COUNTRY_IDS",
            "fallback=$fallbackUsed; ids=${channels.joinToString(",") { it.countryId.ifEmpty { "-" } }}",
        )
    }

    // Only the host is logged, never the full URL. A URI with no host gives "unknown", and a URI
    // that cannot be parsed gives "invalid".
    private fun safeHost(): String =
        try {
            URI(apiBaseUrl.trim()).host ?: "unknown"
        } catch (_: Exception) {
            "invalid"
        }

    // Every field is nullable with a default, so missing JSON keys do not fail parsing. type is
    // not used in the mapping.
    internal data class PublicServerDto(
        val id: String? = null,
        val name: String? = null,
        val country: String? = null,
        val countryId: String? = null,
        val availability: String? = null,
        val sortOrder: Int? = null,
        val type: String? = null,
    )

    companion object {
        private const val PREFS = "locust_channels_v1"
        private const val KEY_SELECTED = "selected_country_id"

        /** Pure parser; returns null on empty list or parse failure (caller uses fallback). */
        internal fun parsePublicCatalogJson(
            body: String,
            adapter: JsonAdapter<List<PublicServerDto>>,
        ): List<VpnChannel>? {
            val dtos =
                try {
                    adapter.fromJson(body).orEmpty()
                } catch (_: Exception) {
                    return null
                }
            // An empty array, JSON null or entries that all lack an id give null, which means the
            // fallback is used.
            if (dtos.isEmpty()) return null
            return dtos
                .mapNotNull { dto ->
                    val id = dto.id?.trim().orEmpty()
                    // Entries without an id are skipped
                    if (id.isEmpty()) {
                        null
                    } else {
                        // The name falls back to the id, and countryId is trimmed and uppercased,
                        // so " de " becomes "DE". A missing sortOrder counts as 0. For example,
                        // sort orders 2, null and 1 come out in the order null, 1, 2. sortedBy is
                        // stable, so ties keep their JSON order.
                        VpnChannel(
                            id = id,
                            name = dto.name?.trim().orEmpty().ifEmpty { id },
                            country = dto.country?.trim().orEmpty(),
                            countryId = dto.countryId?.trim()?.uppercase().orEmpty(),
                            availability = ChannelAvailability.fromRaw(dto.availability),
                            sortOrder = dto.sortOrder ?: 0,
                        )
                    }
                }
                .sortedBy { it.sortOrder }
                .ifEmpty { null }
        }

        /**
         * Builds an adapter with the same setup as the instance fields, for calling the parser
         * without an instance.
         */
        internal fun createDtoAdapter(): JsonAdapter<List<PublicServerDto>> {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val type = Types.newParameterizedType(List::class.java, PublicServerDto::class.java)
            return moshi.adapter(type)
        }
    }
}
