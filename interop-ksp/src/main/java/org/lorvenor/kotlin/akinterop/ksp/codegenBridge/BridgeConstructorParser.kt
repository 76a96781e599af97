package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import java.io.File

/**
 * Parses constructor delegation (`this(…)` / `super(…)`) for secondary constructors
 * in bridge abstract classes, using a simple regex-based approach on the source text.
 */
object BridgeConstructorParser {

    data class ConstructorDelegation(
        val target: String,
        val args: List<String>
    )

    /**
     * Group 1 is the parameter text up to the first ')', group 2 is the delegation target.
     */
    private val secondaryCtorRegex = Regex(
        """constructor\s*\(([^)]*)\)\s*:\s*(this|super)\s*\("""
    )

    /**
     * Attempts to parse the constructor delegation for the given [func] from the
     * containing file's source text.
     *
     * @return a [ConstructorDelegation] if the constructor has a delegation clause
     *         that can be parsed, or `null` if it is the primary constructor, has no
     *         delegation, or the file cannot be read.
     */
    fun parseConstructorDelegation(
        func: KSFunctionDeclaration
    ): ConstructorDelegation? {
        val file = func.containingFile ?: return null
        val fileText = try {
            File(file.filePath).readText()
        } catch (_: Throwable) {
            return null
        }

        val parent = func.parentDeclaration as? KSClassDeclaration ?: return null
        /**
         * The primary constructor has no delegation clause to parse.
         */
        if (func == parent.primaryConstructor) return null

        val className = parent.simpleName.asString()
        /**
         * Matching starts at the first "class Name" in the file, so constructors written before it
         * are never considered.
         */
        val classStart = fileText.indexOf("class $className")
        if (classStart < 0) return null
        val classSlice = fileText.substring(classStart)

        val paramNames = func.parameters.mapNotNull { it.name?.asString() }
        /**
         * Parameters exist but none has a name, so no declaration can be matched.
         */
        if (paramNames.isEmpty() && func.parameters.isNotEmpty()) return null

        for (match in secondaryCtorRegex.findAll(classSlice)) {
            val paramsDecl = match.groupValues[1]
            // A candidate is accepted only when every parameter name is declared in its text as
            // `name:` and the top-level parameter count matches; the first such match is returned.
            if (paramNames.isNotEmpty() && !paramNames.all { Regex("""\b${Regex.escape(it)}\s*:""").containsMatchIn(paramsDecl) }) continue
            val paramCount = countCtorParameters(paramsDecl)
            if (paramCount != func.parameters.size) continue

            val target = match.groupValues[2]
            // The regex ends with `\(`, so the last matched index is the delegation call's open
            // paren, which parseArgList requires.
            val openParen = match.range.last
            val args = parseArgList(classSlice, openParen)
            return ConstructorDelegation(target, args)
        }
        return null
    }

    /**
     * Counts the top-level comma-separated parameters in a constructor parameter
     * declaration, ignoring commas inside nested parentheses, type arguments and string literals.
     */
    private fun countCtorParameters(paramsDecl: String): Int {
        val trimmed = paramsDecl.trim()
        // An empty list counts as zero so it matches a no-argument constructor. Example: `a: Int,
        // b: String = "x,y"` counts 2.
        if (trimmed.isEmpty()) return 0
        var count = 1
        var depth = 0
        var inString = false
        var stringChar = '"'
        var escaped = false
        for ((i, c) in trimmed.withIndex()) {
            if (escaped) {
                escaped = false
                continue
            }
            if (inString) {
                if (c == '\\') { escaped = true; continue }
                if (c == stringChar) { inString = false; continue }
                continue
            }
            when {
                c == '"' || c == '\'' -> { inString = true; stringChar = c }
                c == '(' || c == '<' -> depth++
                // The '>' of a function type's "->" closes no type argument list.
                c == ')' || (c == '>' && trimmed.getOrNull(i - 1) != '-') -> depth--
                c == ',' && depth == 0 -> count++
            }
        }
        return count
    }

    /**
     * Parses the body of a constructor delegation call, extracting the individual argument
     * strings. Takes care of nested parentheses, strings, and escape sequences.
     */
    internal fun parseArgList(text: String, openParenIndex: Int): List<String> {
        // Example: `this(a, f(b, c), "x,)")` gives ["a", "f(b, c)", "\"x,)\""].
        if (openParenIndex < 0 || openParenIndex >= text.length || text[openParenIndex] != '(') {
            return emptyList()
        }
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var inString = false
        var stringChar = '"'
        var escaped = false
        var i = openParenIndex + 1
        while (i < text.length) {
            val c = text[i]
            if (escaped) {
                current.append(c)
                escaped = false
                i++
                continue
            }
            if (inString) {
                current.append(c)
                if (c == '\\') escaped = true
                else if (c == stringChar) inString = false
                i++
                continue
            }
            when {
                c == '"' || c == '\'' -> {
                    inString = true
                    stringChar = c
                    current.append(c)
                }
                c == '(' -> {
                    depth++
                    current.append(c)
                }
                c == ')' -> {
                    // A ')' at depth 0 closes the call. The last argument is added only if
                    // non-blank, so `this()` gives an empty list and `this(a, )` gives ["a"].
                    if (depth == 0) {
                        if (!current.isBlank()) args.add(current.toString().trim())
                        return args
                    }
                    depth--
                    current.append(c)
                }
                c == ',' && depth == 0 -> {
                    args.add(current.toString().trim())
                    current.clear()
                }
                else -> current.append(c)
            }
            i++
        }
        // Text ended before the closing paren: only arguments completed by a top-level comma are
        // returned.
        return args
    }
}
