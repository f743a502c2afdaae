/*
 * Serializable AST node pairing sort-by items with an optional direction and a source locator.
 */
package org.hl7.cql.ast

import kotlinx.serialization.Serializable

@Serializable
data class SortClause(
    val items: List<SortByItem>,
    val direction: SortDirection? = null,
    override val locator: Locator = Locator.UNKNOWN,
) : AstNode
