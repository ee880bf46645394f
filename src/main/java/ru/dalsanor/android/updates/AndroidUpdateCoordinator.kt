/*
 * Checks a backend manifest for a newer Android build, downloads the APK into a cache folder,
 * verifies its size and SHA-256, and builds the intents needed to install it. Control moves from
 * checkForUpdates to downloadAvailableUpdate to installIntentForDownloadedApk, and each step
 * depends on fields the previous one set: available, downloadedApk and state. Progress reaches the
 * optional listener through emitProgress, which throttles repeated updates and builds each message
 * with snapshot(). An AtomicBoolean stops a second download from starting while one runs.
 * prepareRetry and setAvailableForTests put the fields back into the Available state without a
 * network call.
 */
package ru.dalsanor.android.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.dalsanor.android.BuildConfig
import ru.dalsanor.android.config.LocustClientConfig

/**
 * Minimal Android update check/download/verify (backend latest.json + FileProvider install intent).
 *
 * Duplicate downloads are rejected; failed partial files are removed.
 */
class AndroidUpdateCoordinator(
    private val context: Context?,
    private val config: LocustClientConfig,
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build(),
    private val updatesDirOverride: File? = null,
) {
    init {
        // Without a context, updatesDirOverride supplies the download folder, but
        // installIntentForDownloadedApk then throws, unknownSourcesSettingsIntent fails in
        // requireNotNull and needsUnknownSourcesPermission returns false.
        require(context != null || updatesDirOverride != null) { "Context or updatesDirOverride required" }
    }

    /** Receives progress snapshots while an update is being downloaded and verified. */
    @Volatile
    var progressListener: ((AndroidUpdateProgressSnapshot) -> Unit)? = null

    /**
     * Set by compareAndSet at the start of downloadAvailableUpdate and cleared in its finally
     * block, so prepareRetry and callers can tell a download is running.
     */
    private val downloadInFlight = AtomicBoolean(false)
    /**
     * These two fields are only written in emitProgress, where they let it skip a non-forced emit
     * that repeats the last percent within PROGRESS_THROTTLE_MS.
     */
    private var lastProgressEmitMs = 0L
    private var lastEmittedPercent = -2

    var state: AndroidUpdateUiState = AndroidUpdateUiState.Idle
        private set
    var available: AndroidUpdateManifest? = null
        private set
    var downloadedApk: File? = null
        private set
    var statusText: String = ""
        private set
    var lastErrorMessage: String? = null
        private set
    var downloadedBytes: Long = 0L
        private set
    var totalBytes: Long = 0L
        private set
    var downloadProgressPercent: Int = 0
        private set

    /**
     * Verifying and ReadyToInstall report 100 even when totalBytes is 0. The Downloading branch
     * and the else branch compute the same byte-based percent.
     */
    fun snapshot(): AndroidUpdateProgressSnapshot {
        val stateForPercent = state
        val pct =
            when (stateForPercent) {
                AndroidUpdateUiState.Downloading ->
                    AndroidUpdateProgressMath.percent(downloadedBytes, totalBytes)
                AndroidUpdateUiState.Verifying,
                AndroidUpdateUiState.ReadyToInstall,
                -> 100
                else -> AndroidUpdateProgressMath.percent(downloadedBytes, totalBytes)
            }
        return AndroidUpdateProgressSnapshot(
            state = state,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            percent = pct,
            statusText = statusText,
            errorMessage = lastErrorMessage,
        )
    }

    /**
     * Keeps the text before the first '-', so a name like "1.4.2-debug" is shown as "1.4.2".
     */
    fun getCurrentVersionName(): String = BuildConfig.VERSION_NAME.substringBefore("-")

    fun getCurrentVersionCode(): Int = BuildConfig.VERSION_CODE

    fun isDownloadInFlight(): Boolean = downloadInFlight.get()

    /**
     * All result fields are cleared first, so a manifest or APK from an earlier run cannot be
     * installed after this check fails. Failures are returned as the Failed state rather than
     * thrown.
     */
    fun checkForUpdates(): AndroidUpdateUiState {
        state = AndroidUpdateUiState.Checking
        statusText = "Проверка обновлений…"
        lastErrorMessage = null
        available = null
        downloadedApk = null
        downloadedBytes = 0L
        totalBytes = 0L
        downloadProgressPercent = 0
        return try {
            // Trimming the trailing slashes avoids a doubled slash before the manifest path when
            // the configured base ends in '/'.
            val base = config.apiBaseUrl.trimEnd('/')
            val url = "$base$PROD_MANIFEST_PATH"
            val request = Request.Builder().url(url).get().build()
            http.newCall(request).execute().use { resp ->
                if (resp.code == 404) {
                    state = AndroidUpdateUiState.UpToDate
                    statusText = "Обновления ещё не опубликованы."
                    return state
                }
                if (!resp.isSuccessful) {
                    throw AndroidUpdateException("Сервер обновлений недоступен (${resp.code}).")
                }
                // A missing body becomes an empty string, which is handed to the parser.
                val body = resp.body?.string().orEmpty()
                val manifest = AndroidUpdateManifestParser.parse(body)
                AndroidUpdateManifestParser.rejectDowngrade(manifest.versionCode, getCurrentVersionCode())
                if (!AndroidUpdateManifestParser.isNewer(manifest.versionCode, getCurrentVersionCode())) {
                    state = AndroidUpdateUiState.UpToDate
                    statusText = "У вас актуальная версия ${getCurrentVersionName()}"
                    return state
                }
                available = manifest
                state = AndroidUpdateUiState.Available
                statusText = "Новая версия ${manifest.versionName} доступна"
                return state
            }
        } catch (e: AndroidUpdateException) {
            state = AndroidUpdateUiState.Failed
            val msg = e.message ?: "Ошибка обновления."
            statusText = msg
            lastErrorMessage = msg
            state
        } catch (e: Exception) {
            state = AndroidUpdateUiState.Failed
            statusText = "Не удалось проверить обновления."
            lastErrorMessage = statusText
            state
        }
    }

    /**
     * Downloads the APK described by [available]. Single writer per coordinator (guarded by [downloadInFlight]).
     * Duplicate calls throw without touching files.
     */
    fun downloadAvailableUpdate(): File {
        // The rejected caller throws before the try whose finally clears the flag, so it cannot
        // reset the flag owned by the running download.
        if (!downloadInFlight.compareAndSet(false, true)) {
            throw AndroidUpdateException("Загрузка обновления уже выполняется.")
        }
        try {
            // A manifest must first be set by a successful checkForUpdates or by
            // setAvailableForTests.
            val manifest = available ?: throw AndroidUpdateException("Нет доступного обновления.")
            val updatesDir =
                updatesDirOverride ?: File(
                    requireNotNull(context).cacheDir,
                    "updates",
                )
            // The result of mkdirs is ignored. If the folder cannot be made, the failure shows up
            // when the partial file is opened.
            updatesDir.mkdirs()
            val target = File(updatesDir, "locust-vpn-${manifest.versionCode}.apk")
            // Bytes are written to the .partial file, so the versioned .apk name only exists once
            // a full response has been received.
            val partial = File(updatesDir, "locust-vpn-${manifest.versionCode}.apk.partial")
            try {
                // Leftovers from an earlier attempt at the same versionCode are removed, so old
                // bytes cannot pass the checks below.
                if (target.exists()) target.delete()
                if (partial.exists()) partial.delete()

                state = AndroidUpdateUiState.Downloading
                statusText = "Подготавливаем загрузку…"
                lastErrorMessage = null
                downloadedBytes = 0L
                // A manifest size of zero or less means the size is unknown and is stored as 0.
                totalBytes = if (manifest.size > 0) manifest.size else 0L
                downloadProgressPercent = 0
                // Forced, so the listener sees the Downloading state at once, before the request
                // is sent.
                emitProgress(force = true)

                http.newCall(Request.Builder().url(manifest.packageUrl).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw AndroidUpdateException("Не удалось скачать APK (${resp.code}).")
                    }
                    val responseBody = resp.body ?: throw AndroidUpdateException("Пустой ответ загрузки.")
                    val contentLength = responseBody.contentLength()
                    // Content-Length is preferred, with the manifest size as fallback. A response
                    // without a length reports -1 from contentLength(), so with a manifest size of
                    // 5_000_000 the total becomes 5_000_000.
                    totalBytes = when {
                        contentLength > 0 -> contentLength
                        manifest.size > 0 -> manifest.size
                        else -> 0L
                    }
                    statusText = "Загрузка обновления…"
                    emitProgress(force = true)
                    responseBody.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = input.read(buffer)
                                // A read of -1 marks end of stream. A read of 0 also ends the
                                // loop.
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                downloadedBytes += read
                                // The download is aborted at 1 MiB over the declared size. For a
                                // size of 10_000_000, it stops once more than 11_048_576 bytes
                                // have arrived. The exact size is checked after the download.
                                if (manifest.size > 0 && downloadedBytes > manifest.size + 1024 * 1024) {
                                    throw AndroidUpdateException("Пакет обновления слишком большой.")
                                }
                                // The percent is only updated when a total is known.
                                if (totalBytes > 0L) {
                                    downloadProgressPercent =
                                        AndroidUpdateProgressMath.percent(downloadedBytes, totalBytes).coerceAtLeast(0)
                                }
                                emitProgress(force = false)
                            }
                        }
                    }
                }
                // renameTo can fail, for example across filesystems. In that case the file is
                // copied and then the partial file is deleted.
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
                state = AndroidUpdateUiState.Verifying
                statusText = "Проверяем обновление…"
                downloadProgressPercent = 100
                // When no total was ever known, the file length is used, so the snapshot shows the
                // download as complete.
                if (totalBytes <= 0L) totalBytes = target.length()
                downloadedBytes = target.length()
                emitProgress(force = true)
                // The exact size is compared only when the manifest declares a positive size.
                if (manifest.size > 0 && target.length() != manifest.size) {
                    target.delete()
                    throw AndroidUpdateException("Размер пакета не совпадает. Обновление отклонено.")
                }
                val digest = sha256Hex(target)
                // The comparison ignores case because sha256Hex produces lowercase hex and the
                // manifest value may not.
                if (!digest.equals(manifest.sha256, ignoreCase = true)) {
                    target.delete()
                    throw AndroidUpdateException("SHA-256 пакета не совпадает. Обновление отклонено.")
                }
                // downloadedApk is set only after both checks pass, and
                // installIntentForDownloadedApk refuses to build an intent without it.
                downloadedApk = target
                state = AndroidUpdateUiState.ReadyToInstall
                statusText = "Обновление загружено. Подготовка к установке…"
                emitProgress(force = true)
                return target
            } catch (e: Exception) {
                // Cleanup is wrapped in runCatching so a delete failure cannot hide the original
                // error. The target file is kept only if it had already been accepted as
                // downloadedApk.
                runCatching { if (partial.exists()) partial.delete() }
                runCatching { if (target.exists() && downloadedApk != target) target.delete() }
                downloadedApk = null
                state = AndroidUpdateUiState.Failed
                val msg = when (e) {
                    is AndroidUpdateException -> e.message ?: "Не удалось скачать обновление."
                    else -> "Не удалось скачать обновление. Проверьте подключение к интернету и попробуйте ещё раз."
                }
                statusText = msg
                lastErrorMessage = msg
                emitProgress(force = true)
                // Other exceptions are wrapped with the user-facing text, so callers of this
                // method see AndroidUpdateException.
                throw if (e is AndroidUpdateException) e else AndroidUpdateException(statusText)
            }
        } finally {
            // Runs on success and on failure, so a new download can be started afterwards.
            downloadInFlight.set(false)
        }
    }

    /**
     * Returns false and changes nothing when there is no manifest or a download is still running.
     * Leftover files are not touched here; downloadAvailableUpdate deletes them when it starts.
     */
    fun prepareRetry(): Boolean {
        if (available == null) return false
        if (downloadInFlight.get()) return false
        state = AndroidUpdateUiState.Available
        lastErrorMessage = null
        statusText = "Новая версия ${available!!.versionName} доступна"
        downloadedBytes = 0L
        totalBytes = available!!.size
        downloadProgressPercent = 0
        downloadedApk = null
        return true
    }

    /**
     * Both a downloaded file and the ReadyToInstall state are required. checkForUpdates and
     * prepareRetry clear downloadedApk, so an intent cannot be built for an APK that no longer
     * matches the current state.
     */
    @Throws(AndroidUpdateException::class)
    fun installIntentForDownloadedApk(): Intent {
        val apk = downloadedApk ?: throw AndroidUpdateException("APK не скачан.")
        if (state != AndroidUpdateUiState.ReadyToInstall) {
            throw AndroidUpdateException("Установка недоступна до успешной проверки.")
        }
        val ctx = context ?: throw AndroidUpdateException("Контекст недоступен для установки.")
        // FileProvider only resolves this authority if a provider with the same authority is
        // declared for the app and its paths cover the updates folder.
        val uri = FileProvider.getUriForFile(
            ctx,
            "ru.dalsanor.android.fileprovider",
            apk,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI. NEW_TASK allows the
            // intent to be started from a context that is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun needsUnknownSourcesPermission(): Boolean {
        val ctx = context ?: return false
        // canRequestPackageInstalls reports whether the user has allowed this app to install
        // packages.
        return !ctx.packageManager.canRequestPackageInstalls()
    }

    fun unknownSourcesSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The package: URI opens the install-sources setting for this app only.
            data = Uri.parse("package:${requireNotNull(context).packageName}")
        }

    /**
     * Puts the fields into the same state the Available branch of checkForUpdates leaves, but
     * without a network call.
     */
    fun setAvailableForTests(manifest: AndroidUpdateManifest) {
        available = manifest
        state = AndroidUpdateUiState.Available
        statusText = "Новая версия ${manifest.versionName} доступна"
        lastErrorMessage = null
        downloadedApk = null
        downloadedBytes = 0L
        totalBytes = manifest.size
        downloadProgressPercent = 0
    }

    /**
     * A forced call is always delivered. A non-forced call is skipped only if the percent is
     * unchanged and less than 200 ms have passed. So a jump from 41 to 42 is sent at once, while a
     * value held at 42 is resent after 200 ms.
     */
    private fun emitProgress(force: Boolean) {
        val now = System.currentTimeMillis()
        val pct =
            when (state) {
                AndroidUpdateUiState.Verifying, AndroidUpdateUiState.ReadyToInstall -> 100
                else -> AndroidUpdateProgressMath.percent(downloadedBytes, totalBytes)
            }
        if (!force &&
            pct == lastEmittedPercent &&
            now - lastProgressEmitMs < PROGRESS_THROTTLE_MS
        ) {
            return
        }
        lastEmittedPercent = pct
        lastProgressEmitMs = now
        // The published percent follows the emitted value only during Downloading, so later states
        // keep the 100 that was set explicitly.
        if (state == AndroidUpdateUiState.Downloading && pct >= 0) {
            downloadProgressPercent = pct
        }
        // The listener runs on the thread that called the download or check method, so any UI work
        // inside it must switch threads itself.
        progressListener?.invoke(snapshot())
    }

    companion object {
        private const val PROGRESS_THROTTLE_MS = 200L
        const val PROD_MANIFEST_PATH = "/updates/android/prod/latest.json"
        const val MANIFEST_PATH = "/updates/android/latest.json"

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            return digest.digest().joinToString(separator = "") { b -> "%02x".format(b) }
        }
    }
}
