/*
 * Declares compile-time string constants shared across the package: key names and one APK file
 * name.
 */
package com.weltavex.waupdater

const val SHARED_PREF = "SHARED_PREF"
const val SHARED_URI = "SHARED_URI"
const val SHARED_TYPE = "SHARED_TYPE"
const val ID_SHARED = "ID_SHARED"
const val ASKED_PERMISSIONS = "ASKED_PERMISSIONS"
const val FILENAME = "Whatsapp.apk"
