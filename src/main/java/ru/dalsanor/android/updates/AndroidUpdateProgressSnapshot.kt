/*
 * Immutable view of one moment of update progress; a negative percent marks an unknown size.
 */
package ru.dalsanor.android.updates

data class AndroidUpdateProgressSnapshot(
    val state: AndroidUpdateUiState,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val percent: Int,
    val statusText: String,
    val errorMessage: String? = null,
) {
    val isIndeterminate: Boolean
        get() = percent < 0
}
