package ru.dalsanor.android.channels

enum class ChannelAvailability {
    Enabled,
    Maintenance,
    Disabled;

    companion object {
        /**
         * Reads the catalog's availability string, trimmed and ignoring case ("enabled" and
         * "Enabled" are the same). A missing or unknown value gives Disabled.
         */
        fun fromRaw(raw: String?): ChannelAvailability {
            val value = raw?.trim().orEmpty()
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Disabled
        }
    }
}
