package com.weltavex.baseplay_banner

/** A `campaign/<name>` document. */
data class BannerFirebaseCampaign(val name: String? = null, val url: String? = null)
