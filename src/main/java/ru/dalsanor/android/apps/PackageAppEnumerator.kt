/*
 * Lists the installed apps a user can pick for routing. It excludes this app, keeps only apps with
 * a launcher intent, and returns them sorted by label without regard to case.
 */
package ru.dalsanor.android.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.util.Locale
import ru.dalsanor.android.BuildConfig

class PackageAppEnumerator(private val context: Context) {
    @Suppress("DEPRECATION")
    fun listUserSelectableApps(): List<InstalledAppInfo> {
        val pm = context.packageManager
        val selfPackage = context.packageName
        return pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { it.packageName != selfPackage }
            .filter { it.packageName != BuildConfig.APPLICATION_ID }
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
            .map { app ->
                val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                // Falls back to the package name when no label loads.
                val label = app.loadLabel(pm)?.toString() ?: app.packageName
                // A failed icon load becomes null rather than aborting the whole list.
                val icon = runCatching { app.loadIcon(pm) }.getOrNull()
                // Locale.ROOT lowercasing in the sort below keeps the order the same whatever the
                // device language.
                InstalledAppInfo(
                    packageName = app.packageName,
                    label = label,
                    icon = icon,
                    isSystem = isSystem
                )
            }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
            .toList()
    }
}
