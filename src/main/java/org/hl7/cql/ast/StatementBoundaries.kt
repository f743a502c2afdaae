package org.hl7.cql.ast

import org.antlr.v4.kotlinruntime.BaseErrorListener
import org.antlr.v4.kotlinruntime.CharStreams
import org.antlr.v4.kotlinruntime.CommonToken
import org.antlr.v4.kotlinruntime.CommonTokenFactory
import org.antlr.v4.kotlinruntime.Lexer
import org.antlr.v4.kotlinruntime.LexerNoViableAltException
import org.antlr.v4.kotlinruntime.RecognitionException
import org.antlr.v4.kotlinruntime.Recognizer
import org.antlr.v4.kotlinruntime.Token
import org.cqframework.cql.gen.cqlLexer

/**
 * Cuts a CQL source into the tokens of each of its top-level
 * declarations, one statement per chunk.
 *
 * Lexing restarts at a declaration line found inside the span of a
 * lexer error or of one of the [literalTypes] tokens, so such a token
 * cannot swallow the declaration that follows it. Splitting starts a
 * statement at a declaration keyword followed by a name, or at an access
 * modifier followed by a declaration keyword, when that token is the
 * first visible one on its line. Token positions and lines are absolute
 * in the whole text.
 */
object StatementBoundaries {

    /** Keywords that open a declaration. */
    private val declarationKeywords = setOf(
        "library", "using", "include", "codesystem", "valueset",
        "code", "concept", "parameter", "context", "define"
    )

    /** Modifiers that may precede a declaration keyword. */
    private val accessModifiers = setOf("private", "public")

    /**
     * A line that begins a declaration: an optional access modifier, one of
     * [declarationKeywords], then the start of a name — a word, a quoted or
     * a backquoted identifier.
     */
    private val declarationLine = Regex(
        "^[ \\t]*(?:(?:private|public)[ \\t]+)?(?:" +
            declarationKeywords.joinToString("|") + ")[ \\t]+[\"`A-Za-z_]"
    )

    /** Token types whose span is also searched for a swallowed declaration line. */
    private val literalTypes = setOf(
        cqlLexer.Tokens.DELIMITEDIDENTIFIER, cqlLexer.Tokens.STRING, cqlLexer.Tokens.QUOTEDIDENTIFIER
    )

    class LexerError(
        val message: String,
        val startIndex: Int,
        val stopIndex: Int,
        val line: Int,
        val column: Int
    )

    /** [tokens] is position-ordered; line numbers are absolute. */
    class Lexed(val tokens: List<Token>, val errors: List<LexerError>)

    fun lex(text: String): Lexed {
        val tokens = mutableListOf<Token>()
        val errors = mutableListOf<LexerError>()
        var from = 0
        var line = 1 // `Token.line` is 1-based
        while (true) {
            val cut = lexFrom(text, from, line, tokens, errors) ?: return Lexed(tokens, errors)
            // Keeps line absolute. For example, if from is 0 and cut is 40 with 3 newlines between
            // them, the next pass starts on line 4.
            line += text.substring(from, cut).count { it == '\n' }
            from = cut
        }
    }

    /**
     * Lexes `text[from..]` into [tokens] (and [errors]) until a declaration
     * line is found inside a lexer error or a literal token; returns the
     * offset of that line to resume from, or null when the input is
     * exhausted. Errors at or after the returned offset are left to the
     * next pass.
     */
    private fun lexFrom(
        text: String,
        from: Int,
        line: Int,
        tokens: MutableList<Token>,
        errors: MutableList<LexerError>
    ): Int? {
        val lexer = cqlLexer(CharStreams.fromString(text.substring(from)))
        lexer.tokenFactory = CommonTokenFactory(true) // keep the text: split() reads it
        val listener = ErrorRecorder(from, line - 1)
        lexer.removeErrorListeners()
        lexer.addErrorListener(listener)
        while (true) {
            val before = listener.errors.size
            val token = lexer.nextToken().move(from, line - 1)
            val tokenErrors = listener.errors.drop(before)
            // Spans to search are the errors raised while fetching this token, plus the token
            // itself when its type is in literalTypes.
            val spans = (tokenErrors.map { it.startIndex..it.stopIndex } +
                    if (token.type in literalTypes) listOf(token.startIndex..token.stopIndex) else emptyList())

            // A boundary lies after a newline at or past the span's start, so it is always greater
            // than from and each pass makes progress.
            val boundary = spans.firstNotNullOfOrNull { declarationLineWithin(text, it) }
            // Errors starting at or past the boundary are dropped because the next pass will
            // report them again.
            errors += tokenErrors.filter { boundary == null || it.startIndex < boundary }
            // The token holding the boundary is dropped; the next pass re-lexes its text from the
            // declaration line.
            if (boundary == null) tokens += token
            if (boundary != null) return boundary
            // Returns only once EOF has been added, so the token list always ends with EOF.
            if (tokens.lastOrNull()?.type == Token.EOF) return null
        }
    }

    /**
     * Shifts the token in place into whole-text coordinates. The lexer numbers lines from 1, so
     * callers pass line - 1.
     */
    private fun Token.move(by: Int, lineBy: Int): Token = (this as CommonToken).also {
        it.startIndex += by; it.stopIndex += by; it.line += lineBy
    }

    /**
     * Records lexer errors in the file's absolute coordinates — the lexer
     * counts offsets and lines from its own input.
     */
    private class ErrorRecorder(private val offset: Int, private val lines: Int) : BaseErrorListener() {
        val errors = mutableListOf<LexerError>()
        override fun syntaxError(
            recognizer: Recognizer<*, *>,
            offendingSymbol: Any?,
            line: Int,
            charPositionInLine: Int,
            msg: String,
            e: RecognitionException?
        ) {
            // Only no-viable-alternative errors carry a start index, so other errors are not
            // recorded.
            val nve = e as? LexerNoViableAltException ?: return
            // The error spans from where the failed token began to the last
            // character the lexer consumed.
            val start = nve.startIndex
            // index() - 1 is the last consumed character; maxOf keeps the span non-empty when
            // nothing was consumed past start.
            val stop = maxOf(start, (recognizer as Lexer).inputStream.index() - 1)
            errors += LexerError(msg, start + offset, stop + offset, line + lines, charPositionInLine)
        }
    }

    /** The [text] offset of a declaration line starting inside [span], if one falls there. */
    private fun declarationLineWithin(text: String, span: IntRange): Int? {
        // The line holding span.first is never tested; only lines beginning after a newline inside
        // the span are. No newline at all gives 0, which ends the loop.
        var start = text.indexOf('\n', span.first) + 1
        while (start in 1..span.last) {
            val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
            if (declarationLine.containsMatchIn(text.substring(start, end))) return start
            start = end + 1
        }
        return null
    }

    /**
     * Groups [tokens] into one list per declaration. A declaration starts at
     * a visible token that is the first on its line and opens a declaration;
     * empty chunks are dropped.
     */
    fun split(tokens: List<Token>): List<List<Token>> {
        val code = tokens.indices.filter { tokens[it].channel == Lexer.DEFAULT_TOKEN_CHANNEL }
        val starts = code.mapIndexedNotNull { i, index ->
            val previous = code.getOrNull(i - 1)?.let { tokens[it] }
            val next = code.getOrNull(i + 1)?.let { tokens[it] }
            // endLine() covers multi-line tokens, so a keyword on the line where a string ends
            // does not start a statement.
            if ((previous == null || previous.endLine() < tokens[index].line)
                && startsDeclaration(tokens[index], next)
            ) index else null
        }
        // Always keeps 0 so leading hidden tokens join the first chunk. For example, starts [3,
        // 10] with 15 tokens gives [0,3), [3,10), [10,15).
        val bounds = listOf(0) + starts.filter { it > 0 } + tokens.size
        return bounds.zipWithNext { a, b -> tokens.subList(a, b) }.filter { it.isNotEmpty() }
    }

    /**
     * Indices of the visible tokens that begin a new line, after the first
     * visible token.
     */
    fun lineStarts(tokens: List<Token>): List<Int> {
        val code = tokens.indices.filter { tokens[it].channel == Lexer.DEFAULT_TOKEN_CHANNEL }
        return code.zipWithNext()
            .filter { (a, b) -> tokens[a].endLine() < tokens[b].line }
            .map { it.second }
    }

    private fun startsDeclaration(token: Token, next: Token?): Boolean = when {
        token.text in declarationKeywords -> next.beginsName()
        token.text in accessModifiers -> next?.text in declarationKeywords
        else -> false
    }

    private fun Token?.beginsName(): Boolean = when (val first = this?.text?.firstOrNull()) {
        null -> false
        '"', '`' -> true // quoted identifier
        else -> first.isLetter() || first == '_'
    }

    /**
     * This needs token text, which CommonTokenFactory(true) keeps.
     */
    private fun Token.endLine(): Int = line + text.orEmpty().count { it == '\n' }
}
