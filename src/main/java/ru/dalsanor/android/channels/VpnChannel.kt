package ru.dalsanor.android.channels

data class VpnChannel(
    val id: String,
    val name: String,
    val country: String,
    val countryId: String,
    val availability: ChannelAvailability,
    val sortOrder: Int,
) {
    /**
     * Only an enabled channel with a country id can be connected to; the id is what a VPN
     * session is requested for.
     */
    val isSelectable: Boolean
        get() = availability == ChannelAvailability.Enabled && countryId.isNotBlank()
}
