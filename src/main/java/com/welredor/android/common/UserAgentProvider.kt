/*
 * Gives the http.agent system property, or an empty string when unset.
 */
package com.welredor.android.common

internal class UserAgentProvider {
    val userAgent: String = System.getProperty("http.agent").orEmpty()
}
