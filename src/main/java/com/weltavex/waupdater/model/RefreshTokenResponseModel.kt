/*
 * Body of the token refresh answer; token stays null when absent.
 */
package com.weltavex.waupdater.model

data class RefreshTokenResponseModel(val token: String? = null)
