/*
 * Stages of the update flow that the UI can display.
 */
package ru.dalsanor.android.updates

enum class AndroidUpdateUiState {
    Idle,
    Checking,
    UpToDate,
    Available,
    Downloading,
    Verifying,
    ReadyToInstall,
    Failed,
}
