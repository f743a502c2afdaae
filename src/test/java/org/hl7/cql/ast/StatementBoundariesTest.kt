/*
 * Pins how StatementBoundaries lexes CQL text, and where split and lineStarts draw statement and
 * line boundaries in the tokens.
 */
package org.hl7.cql.ast

import org.antlr.v4.kotlinruntime.Token
import kotlin.test.Test
import kotlin.test.assertEquals

class StatementBoundariesTest {
    /**
     * Keeps only tokens on the default channel, which drops the whitespace tokens.
     */
    private fun texts(tokens: List<Token>) = tokens.filter { it.channel == 0 }.map { it.text }

    @Test
    fun lexKeepsEveryTokenAndRecordsBadCharacters() {
        val lexed = StatementBoundaries.lex("define X: 'a' # 1L // note\n")
        // The # at index 14 yields no token, which leaves two adjacent spaces; the empty last
        // token marks end of input.
        assertEquals(
            listOf("define", " ", "X", ":", " ", "'a'", " ", " ", "1L", " ", "// note", "\n", ""),
            lexed.tokens.map { it.text }
        )
        assertEquals(158, lexed.tokens[5].type)
        val error = lexed.errors.single()
        assertEquals(listOf(14, 14, 1, 14), listOf(error.startIndex, error.stopIndex, error.line, error.column))
    }

    @Test
    fun splitGivesOneChunkPerDeclaration() {
        val text = "// header\nlibrary L\ndefine \"A\": 1\n  + 2\ndefine B: 3"
        val chunks = StatementBoundaries.split(StatementBoundaries.lex(text).tokens)
        // A comment line forms its own chunk, and the indented continuation line stays with its
        // define.
        assertEquals(
            listOf("// header\n", "library L\n", "define \"A\": 1\n  + 2\n", "define B: 3"),
            chunks.map { chunk -> chunk.joinToString("") { it.text.orEmpty() } }
        )
    }

    @Test
    fun lineStartsAreTheFirstVisibleTokensOfLaterLines() {
        val tokens = StatementBoundaries.lex("define X:\n  'a\nb' + 1\n  + 2").tokens
        // The third line of the text begins inside the multi-line string, so only the second and
        // fourth lines yield a start.
        assertEquals(listOf("'a\nb'", "+"), StatementBoundaries.lineStarts(tokens).map { tokens[it].text })
    }

    @Test
    fun lexRestartsAtADeclarationLineSwallowedBySpans() {
        val unterminated = StatementBoundaries.lex("define A: 'abc\ndefine B: 1")
        assertEquals(listOf("define", "A", ":", "define", "B", ":", "1", ""), texts(unterminated.tokens))
        assertEquals(listOf(10 to 1), unterminated.errors.map { it.startIndex to it.line })
        val b = unterminated.tokens.first { it.text == "B" }
        // Positions after the restart still count from the start of the whole text.
        assertEquals(listOf(22, 22, 2, 7), listOf(b.startIndex, b.stopIndex, b.line, b.charPositionInLine))

        val closedLater = StatementBoundaries.lex("define A: 'x\n  define B: 'y'")
        assertEquals(listOf("define", "A", ":", "define", "B", ":", "'y'", ""), texts(closedLater.tokens))
        assertEquals(2, closedLater.tokens.first { it.text == "'y'" }.line)
        assertEquals(emptyList(), closedLater.errors)
    }

    @Test
    fun onlyALineOpeningADeclarationStartsAStatement() {
        val text = "private define A: 1 define B: 2\npublic code \"C\": 'x'\ndefine D:\n  code = 1"
        val chunks = StatementBoundaries.split(StatementBoundaries.lex(text).tokens)
        // A define in mid-line and the code inside D's body start no chunk.
        assertEquals(listOf("private", "public", "define"), chunks.map { texts(it).first() })
    }
}
