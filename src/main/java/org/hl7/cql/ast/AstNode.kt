package org.hl7.cql.ast

/**
 * A node of the syntax tree and where it stands in its source.
 */
interface AstNode {
    val locator: Locator
}
