package com.weltavex.waupdater.model

/** A `more_apps` document; the field names are the document's keys. */
data class MoreAppsInfo(
    val title: String = "",
    val icon: String = "",
    val download_link: String = "",
    val active: Boolean = false,
    val package_name: String? = null,
    var isInstalled: Boolean = false
)
