package org.hl7.cql.ast

import kotlinx.serialization.Serializable

/**
 * One key of `sort by`: the term sorted by, as its CQL text, with its own
 * optional direction.
 */
@Serializable
data class SortByItem(
    val expression: String,
    val direction: SortDirection? = null,
    override val locator: Locator = Locator.UNKNOWN,
) : AstNode
