/*
 * Checks that sort clauses round-trip through JSON, whether they list keys or give only a
 * direction.
 */
package org.hl7.cql.ast

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class SortClauseTest {
    @Test
    fun readsAndWritesSortClauses() {
        val byItems = """{"items":[{"expression":"start","direction":"desc"},{"expression":"code"}]}"""
        val clause = Json.decodeFromString<SortClause>(byItems)
        assertEquals(
            SortClause(listOf(SortByItem("start", SortDirection.DESC), SortByItem("code"))),
            clause
        )
        // A locator missing from the JSON falls back to Locator.UNKNOWN.
        assertEquals(Locator.UNKNOWN, clause.items[0].locator)
        // The default Json settings leave out fields still at their defaults, such as the locator
        // and a null direction, so the output equals the input.
        assertEquals(byItems, Json.encodeToString(clause))

        val byDirection = """{"items":[],"direction":"ascending"}"""
        val plain = Json.decodeFromString<SortClause>(byDirection)
        assertEquals(SortClause(emptyList(), SortDirection.ASCENDING), plain)
        assertEquals(byDirection, Json.encodeToString(plain))
    }
}
