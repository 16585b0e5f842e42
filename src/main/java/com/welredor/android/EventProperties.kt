package com.welredor.android

/**
 * An event's properties: strings, booleans, string lists and nested properties.
 */
class EventProperties private constructor(internal val values: Map<String, Any?>) {

    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun with(key: String, value: Boolean): Builder = apply { values[key] = value }

        fun with(key: String, value: String?): Builder = apply { values[key] = value }

        fun with(key: String, value: EventProperties?): Builder = apply { values[key] = value?.values }

        fun withStrings(key: String, values: List<String>): Builder = apply { this.values[key] = values.toList() }

        fun build() = EventProperties(values.toMap())
    }

    companion object {
        /** Asks the server to put the ISP of the request in its place. */
        @JvmStatic
        val ISP_INFO = "\$isp_info"

        /** Asks the server to put the location of the request in its place. */
        @JvmStatic
        val GEO_INFO = "\$geo_info"
    }
}
