package com.weltavex.waupdater.model

/** A `version_info` document; the field names are the document's keys. */
data class WhatsAppInfo(
    val title: String? = null,
    val version: String? = null,
    val download_link: String? = null,
    val active: Boolean? = null,
    val package_name: String? = null,
    var installedVersion: String? = null
)
