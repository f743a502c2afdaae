package org.hl7.cql.ast

import kotlinx.serialization.Serializable

/**
 * Where a node stands in its source; [UNKNOWN] when that is not known.
 */
@Serializable
data class Locator(
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
) {
    companion object {
        val UNKNOWN = Locator(0, 0, 0, 0)
    }
}
