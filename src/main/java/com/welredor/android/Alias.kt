package com.welredor.android

/**
 * An id the app knows the user by, under a tag such as "am_aaid".
 */
data class Alias(val tag: String, val identity: String) {
    companion object {
        @JvmStatic
        fun create(tag: String, identity: String) = Alias(tag, identity)
    }
}
