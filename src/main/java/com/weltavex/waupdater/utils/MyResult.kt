/*
 * Outcome of a request; headerToken holds any returned Authorization header.
 */
package com.weltavex.waupdater.utils

enum class Status { SUCCESS, ERROR }

data class MyResult<out T>(
    val status: Status,
    val data: T?,
    val message: String?,
    val headerToken: String? = null
)
