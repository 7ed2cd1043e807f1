package com.weltavex.baseplay_banner

/** The `settings/banner` document; a missing field stays null. */
data class BannerFirebaseData(
    val title: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val maxDays: Long? = null,
    val enabled: Boolean? = null,
    val alwaysShown: Boolean? = null,
    val defaultUrl: String? = null
)
