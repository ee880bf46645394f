/*
 * Immutable snapshot of one installed app for the selection list.
 */
package ru.dalsanor.android.apps

import android.graphics.drawable.Drawable

data class InstalledAppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val isSystem: Boolean
)
