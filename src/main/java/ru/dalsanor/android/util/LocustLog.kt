/*
 * Writes logcat entries under one fixed tag at info, warning or error level, joining a name and an
 * optional detail with a semicolon. Any RuntimeException thrown while logging is swallowed, so
 * callers never fail because of logging.
 */
package ru.dalsanor.android.util

import android.util.Log

/** Структурированные стадии для logcat / диагностики. */
object LocustLog {
    private const val TAG = "DalsaNor"

    fun stage(name: String, detail: String? = null) {
        try {
            // A null, empty or blank detail logs only the name, so stage("X", " ") writes just X.
            if (detail.isNullOrBlank()) {
                Log.i(TAG, name)
            } else {
                Log.i(TAG, "$name; $detail")
            }
        } catch (_: RuntimeException) {
            // Ошибки логирования игнорируются.
        }
    }

    fun warn(name: String, detail: String? = null) {
        try {
            if (detail.isNullOrBlank()) {
                Log.w(TAG, name)
            } else {
                Log.w(TAG, "$name; $detail")
            }
        } catch (_: RuntimeException) {
            // Ошибки логирования игнорируются.
        }
    }

    fun error(name: String, detail: String? = null, throwable: Throwable? = null) {
        try {
            val msg = if (detail.isNullOrBlank()) name else "$name; $detail"
            // The throwable's stack trace is attached only when one is passed.
            if (throwable != null) Log.e(TAG, msg, throwable) else Log.e(TAG, msg)
        } catch (_: RuntimeException) {
            // Ошибки логирования игнорируются.
        }
    }
}
