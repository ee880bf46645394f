/*
 * Stores, for each trimmed user id, a pending flag and the highest completed version of the
 * routing onboarding in SharedPreferences. markRoutingOnboardingPending sets the flag only while
 * the completed version is below the requested one. shouldAutoShowRoutingOnboarding needs both
 * conditions, and markRoutingOnboardingCompleted clears the flag and raises the stored version. A
 * blank id makes each method do nothing, returning false or 0.
 */
package ru.dalsanor.android.onboarding

import android.content.Context
import android.content.SharedPreferences

/** Pending-флаг и пройденная версия онбординга маршрутизации по пользователю. */
class AccountOnboardingStore(
    private val prefs: SharedPreferences
) {

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    )

    fun markRoutingOnboardingPending(userId: String, version: Int = ROUTING_ONBOARDING_VERSION) {
        val id = normalize(userId) ?: return
        // Example: if completed version is 1 and version is 1, nothing is written, so a finished
        // onboarding is not queued again.
        if (completedVersion(id) >= version) return
        prefs.edit().putBoolean(pendingKey(id), true).apply()
    }

    fun shouldAutoShowRoutingOnboarding(userId: String, version: Int = ROUTING_ONBOARDING_VERSION): Boolean {
        val id = normalize(userId) ?: return false
        return prefs.getBoolean(pendingKey(id), false) && completedVersion(id) < version
    }

    fun markRoutingOnboardingCompleted(userId: String, version: Int = ROUTING_ONBOARDING_VERSION) {
        val id = normalize(userId) ?: return
        // maxOf keeps the stored version from going down; completing version 1 after version 2
        // leaves 2.
        val current = completedVersion(id)
        prefs.edit()
            .putBoolean(pendingKey(id), false)
            .putInt(completedKey(id), maxOf(current, version))
            .apply()
    }

    fun completedVersion(userId: String): Int {
        val id = normalize(userId) ?: return 0
        return prefs.getInt(completedKey(id), 0)
    }

    fun isPending(userId: String): Boolean {
        val id = normalize(userId) ?: return false
        return prefs.getBoolean(pendingKey(id), false)
    }

    private fun normalize(userId: String): String? =
        userId.trim().takeIf { it.isNotBlank() }

    private fun pendingKey(userId: String) = "pending_$userId"

    private fun completedKey(userId: String) = "completed_v_$userId"

    companion object {
        const val PREFS = "locust_onboarding_v1"
        const val ROUTING_ONBOARDING_VERSION = 1

        /** Флаг, выставляемый после успешной регистрации. */
        @Volatile
        var pendingAfterRegistration: Boolean = false
    }
}
