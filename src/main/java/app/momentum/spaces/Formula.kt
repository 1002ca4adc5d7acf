/*
 * Evaluates one spreadsheet formula string to a CellValue. Construction tokenizes src into
 * numbers, text, cell references or ranges, names and operators. evaluate then parses and computes
 * in a single recursive-descent pass in which each precedence level calls the next tighter one:
 * comparison, concat, additive, term, power, unary, primary. All levels share the pos cursor and
 * return an Operand, either one value or a range's cells, and single reduces it where a scalar is
 * required. Cell contents come from the cell callback; errors raised here are thrown as Problem
 * with a code, while error values read from cells travel through operators as values.
 */
package app.momentum.spaces

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Tokens are built once at construction and pos is never reset, so a second evaluate call starts
 * at the end and fails with #ERROR!; use one instance per evaluation.
 */
class Formula(private val src: String, private val cell: (String) -> CellValue) {

    /**
     * The code is the result text, such as #VALUE! or #DIV/0!, and doubles as the exception
     * message.
     */
    class Problem(val code: String) : Exception(code)

    private sealed class Token {
        data class Num(val v: Double) : Token()
        data class Str(val v: String) : Token()
        /**
         * r is already uppercased with any $ removed, and may be a range such as "A1:B2".
         */
        data class Ref(val r: String) : Token()
        data class Name(val n: String) : Token()
        data class Op(val o: String) : Token()
    }

    private sealed class Operand {
        data class One(val v: CellValue) : Operand()
        /**
         * A range's cells in column-major order, as produced by range.
         */
        data class Many(val vs: List<CellValue>) : Operand()
    }

    // Function calls take comma-separated arguments; a semicolon is read as
    // a comma.
    private val toks = tokenize()
    /**
     * Index of the next unconsumed token, advanced by every parse method.
     */
    private var pos = 0

    fun evaluate(): CellValue {
        // Blank or whitespace-only source has no tokens.
        if (toks.isEmpty()) throw Problem("#ERROR!")
        // A top-level range of more than one cell fails here with #VALUE!.
        val v = single(comparison())
        // A trailing token (e.g. a cell reference that lost its operator) is
        // an error rather than being ignored.
        if (pos != toks.size) throw Problem("#ERROR!")
        return v
    }

    private fun tokenize(): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        while (i < src.length) {
            val c = src[i]
            when {
                c.isWhitespace() -> i++
                c == '"' -> {
                    // Text literal with doubled-quote escapes: "say ""hi"""
                    val sb = StringBuilder(); i++
                    while (true) {
                        // An unterminated text literal.
                        if (i >= src.length) throw Problem("#ERROR!")
                        if (src[i] == '"') {
                            // Example: "a""b" yields the text a"b.
                            if (i + 1 < src.length && src[i + 1] == '"') { sb.append('"'); i += 2; continue }
                            i++; break
                        }
                        sb.append(src[i]); i++
                    }
                    out.add(Token.Str(sb.toString()))
                }
                // A dot starts a number only when a digit follows, so ".5" is 0.5, while a lone
                // "." falls to the operator branch and fails.
                c.isDigit() || (c == '.' && i + 1 < src.length && src[i + 1].isDigit()) -> {
                    // Every part of this pattern is optional, so it always matches at i and !!
                    // cannot fail; an exponent is taken only when digits follow the e.
                    val m = Regex("""\d*\.?\d*([eE][+-]?\d+)?""").matchAt(src, i)!!
                    out.add(Token.Num(m.value.toDoubleOrNull() ?: throw Problem("#ERROR!")))
                    i = m.range.last + 1
                }
                c.isLetter() || c == '$' || c == '_' -> {
                    // The lookahead rejects a match followed by a letter, digit, underscore, "("
                    // or ".", so "LOG10(" or "A1B" is read as a name instead; digits cannot end
                    // early because backtracking still meets a digit.
                    val ref = Regex("""\$?[A-Za-z]{1,3}\$?\d+(:\$?[A-Za-z]{1,3}\$?\d+)?(?![A-Za-z0-9_(.])""")
                        .matchAt(src, i)
                    if (ref != null) {
                        // Example: "$b$2:c3" becomes "B2:C3".
                        out.add(Token.Ref(ref.value.uppercase().replace("$", "")))
                        i = ref.range.last + 1
                    } else {
                        // Identifier: a function name, or a keyword like
                        // TRUE or FALSE.
                        val name = Regex("""[A-Za-z_][A-Za-z0-9_.]*""").matchAt(src, i)
                            ?: throw Problem("#ERROR!")
                        // Names are uppercased, so function names and TRUE/FALSE are
                        // case-insensitive.
                        out.add(Token.Name(name.value.uppercase()))
                        i = name.range.last + 1
                    }
                }
                else -> {
                    val two = src.substring(i, minOf(i + 2, src.length))
                    // Two-character operators are checked first so "<=" is not split into "<" and
                    // "=".
                    if (two == "<=" || two == ">=" || two == "<>") { out.add(Token.Op(two)); i += 2; continue }
                    if (c in "+-*/^&=<>(),;%:") { out.add(Token.Op(if (c == ';') "," else c.toString())); i++; continue }
                    // Any other character, such as "!" or "#", is rejected.
                    throw Problem("#ERROR!")
                }
            }
        }
        return out
    }

    /**
     * Looks without consuming, returning the operator only if it is one of ops.
     */
    private fun peekOp(vararg ops: String): String? =
        (toks.getOrNull(pos) as? Token.Op)?.o?.takeIf { it in ops }
    private fun expect(op: String) { if (peekOp(op) == null) throw Problem("#ERROR!"); pos++ }

    /**
     * Lowest precedence and left-associative: "1<2=TRUE" is (1<2)=TRUE, which is TRUE.
     */
    private fun comparison(): Operand {
        var v = concat()
        while (true) {
            val op = peekOp("=", "<>", "<", ">", "<=", ">=") ?: return v
            pos++
            val a = single(v); val b = single(concat())
            // The first error operand becomes the running value, and later comparisons keep
            // passing it along.
            if (a is CellValue.Err) { v = Operand.One(a); continue }
            if (b is CellValue.Err) { v = Operand.One(b); continue }
            val c = compare(a, b)
            v = Operand.One(CellValue.Bool(when (op) {
                "=" -> c == 0; "<>" -> c != 0; "<" -> c < 0
                ">" -> c > 0; "<=" -> c <= 0; else -> c >= 0
            }))
        }
    }

    // Spreadsheet comparison rules: numbers < text < booleans, and text
    // compares case-insensitively.
    private fun rank(v: CellValue): Int = when (v) {
        is CellValue.Num, CellValue.Empty -> 0
        is CellValue.Text -> 1
        is CellValue.Bool -> 2
        else -> 3
    }
    /**
     * Error values have rank 3 but never arrive here, because callers return errors first.
     */
    private fun compare(a: CellValue, b: CellValue): Int {
        // An empty cell compared with text acts as the empty string.
        if (a is CellValue.Empty && b is CellValue.Text) return "".compareTo(b.v, ignoreCase = true)
        if (b is CellValue.Empty && a is CellValue.Text) return a.v.compareTo("", ignoreCase = true)
        // Different kinds order by rank: 5<"a" and "z"<TRUE are both TRUE.
        if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
        return when (a) {
            is CellValue.Text -> a.v.compareTo((b as CellValue.Text).v, ignoreCase = true)
            is CellValue.Bool -> a.v.compareTo((b as CellValue.Bool).v)
            else -> num(a).compareTo(num(b))           // numbers AND empty cells
        }
    }

    /**
     * & binds looser than arithmetic: 1+1&2 gives the text "22".
     */
    private fun concat(): Operand {
        var v = additive()
        while (peekOp("&") != null) {
            pos++
            val a = single(v); val b = single(additive())
            if (a is CellValue.Err) { v = Operand.One(a); continue }
            if (b is CellValue.Err) { v = Operand.One(b); continue }
            v = Operand.One(CellValue.Text(a.display() + b.display()))
        }
        return v
    }

    /**
     * Left-associative: 8-2-1 is (8-2)-1 = 5.
     */
    private fun additive(): Operand {
        var v = term()
        while (true) {
            val op = peekOp("+", "-") ?: return v
            pos++; v = arith(v, term(), op)
        }
    }

    private fun term(): Operand {
        var v = power()
        while (true) {
            val op = peekOp("*", "/") ?: return v
            pos++; v = arith(v, power(), op)
        }
    }

    // Right-associative; unary minus binds tighter: -2^2 = (-2)^2.
    private fun power(): Operand {
        val base = unary()
        if (peekOp("^") == null) return base
        pos++
        return arith(base, power(), "^")
    }

    private fun unary(): Operand {
        // Negation is 0 minus the operand, so it coerces through num like any subtraction; "--3"
        // is 3.
        if (peekOp("-") != null) { pos++; return arith(Operand.One(CellValue.Num(0.0)), unary(), "-") }
        if (peekOp("+") != null) { pos++; return unary() }
        var v = primary()
        // Postfix percent divides by 100 and may repeat: 50%% is 0.005. It binds to the primary,
        // so -50% is 0-(50/100).
        while (peekOp("%") != null) { pos++; v = arith(v, Operand.One(CellValue.Num(100.0)), "/") }
        return v
    }

    private fun arith(left: Operand, right: Operand, op: String): Operand {
        val a = single(left); val b = single(right)
        // When both sides are errors, the left one wins.
        if (a is CellValue.Err) return Operand.One(a)
        if (b is CellValue.Err) return Operand.One(b)
        val x = num(a); val y = num(b)
        val r = when (op) {
            "+" -> x + y; "-" -> x - y; "*" -> x * y
            "/" -> { if (y == 0.0) throw Problem("#DIV/0!"); x / y }
            else -> x.pow(y)
        }
        // Overflow or an invalid power fails: 10^400 and (-8)^0.5 are both #NUM!.
        if (r.isNaN() || r.isInfinite()) throw Problem("#NUM!")
        return Operand.One(CellValue.Num(r))
    }

    private fun primary(): Operand {
        // Consumes exactly one token before dispatching on it.
        val t = toks.getOrNull(pos) ?: throw Problem("#ERROR!"); pos++
        when (t) {
            is Token.Num -> return Operand.One(CellValue.Num(t.v))
            is Token.Str -> return Operand.One(CellValue.Text(t.v))
            is Token.Ref -> return if (t.r.contains(':')) Operand.Many(range(t.r))
                else {
                    // A single reference that CellRef.parse rejects is #REF!, checked before the
                    // cell callback runs.
                    if (CellRef.parse(t.r) == null) throw Problem("#REF!")
                    Operand.One(cell(t.r))
                }
            is Token.Name -> {
                // A name followed by "(" is a call; call consumes the arguments and the closing
                // ")".
                if (peekOp("(") != null) { pos++; return call(t.n) }
                return when (t.n) {
                    "TRUE" -> Operand.One(CellValue.Bool(true))
                    "FALSE" -> Operand.One(CellValue.Bool(false))
                    else -> throw Problem("#NAME?")
                }
            }
            is Token.Op -> if (t.o == "(") { val v = comparison(); expect(")"); return v }
                        else throw Problem("#ERROR!")
        }
    }

    private fun range(r: String): List<CellValue> {
        val (a, b) = r.split(':')
        val p1 = CellRef.parse(a) ?: throw Problem("#REF!")
        val p2 = CellRef.parse(b) ?: throw Problem("#REF!")
        // Corners are normalized, so B3:A1 reads the same cells as A1:B3.
        val c1 = minOf(p1.first, p2.first); val c2 = maxOf(p1.first, p2.first)
        val r1 = minOf(p1.second, p2.second); val r2 = maxOf(p1.second, p2.second)
        // The product is taken in Long so it cannot overflow Int; A1:Z10000 is 26 x 10000 =
        // 260,000 cells and is #REF!.
        if ((c2 - c1 + 1).toLong() * (r2 - r1 + 1) > 200_000) throw Problem("#REF!")
        // Column-major: A1:B2 yields A1, A2, B1, B2.
        return (c1..c2).flatMap { col -> (r1..r2).map { row -> cell(CellRef.name(col, row)) } }
    }

    private fun args(): List<Operand> {
        val out = mutableListOf<Operand>()
        if (peekOp(")") != null) { pos++; return out }
        // Each argument is a full comparison expression; a trailing comma, as in SUM(1,), reaches
        // primary at ")" and fails.
        do { out.add(comparison()); if (peekOp(",") != null) pos++ else break } while (true)
        expect(")")
        return out
    }

    private fun call(name: String): Operand {
        // IF runs before arguments are parsed, because iff must evaluate its branches selectively.
        if (name == "IF") return iff()
        val args = args()
        // Scalar arguments coerce through num, so text must parse and booleans count as 1/0, and
        // an empty scalar is dropped; within ranges only Num cells count. With A1 holding text "4"
        // and A2 holding 5, SUM("3", A1:A2) is 8.
        fun numbers(): List<Double> = args.flatMap {
            when (it) {
                is Operand.One -> when (val v = it.v) {
                    is CellValue.Err -> throw Problem(v.code)
                    CellValue.Empty -> emptyList()
                    else -> listOf(num(v))
                }
                // Ranges: take the numeric cells, skip empties/text, bubble
                // up errors.
                is Operand.Many -> it.vs.mapNotNull { v ->
                    when (v) {
                        is CellValue.Num -> v.v
                        is CellValue.Err -> throw Problem(v.code)
                        else -> null
                    }
                }
            }
        }
        // The argument at an index as a single scalar, or #VALUE!.
        fun one(index: Int): CellValue {
            val v = single(args.getOrNull(index) ?: throw Problem("#VALUE!"))
            if (v is CellValue.Err) throw Problem(v.code)
            return v
        }
        // Exact argument count, or #VALUE!.
        fun arity(n: Int) { if (args.size != n) throw Problem("#VALUE!") }
        val result: CellValue = when (name) {
            "SUM" -> CellValue.Num(numbers().sum())
            "AVERAGE" -> { val ns = numbers(); if (ns.isEmpty()) throw Problem("#DIV/0!")
                           CellValue.Num(ns.average()) }
            "MIN" -> CellValue.Num(numbers().minOrNull() ?: 0.0)
            "MAX" -> CellValue.Num(numbers().maxOrNull() ?: 0.0)
            "MEDIAN" -> {
                val ns = numbers().sorted()
                if (ns.isEmpty()) throw Problem("#NUM!")
                // Even count averages the middle pair: [1,2,3,4] gives (2+3)/2 = 2.5.
                CellValue.Num(if (ns.size % 2 == 1) ns[ns.size / 2] else (ns[ns.size / 2 - 1] + ns[ns.size / 2]) / 2)
            }
            "COUNT" -> CellValue.Num(args.sumOf { arg ->
                when (arg) {
                    is Operand.Many -> arg.vs.count { it is CellValue.Num }
                    is Operand.One -> when (val v = arg.v) {
                        is CellValue.Num -> 1
                        is CellValue.Text -> if (Sheet.number(v.v.trim()) != null) 1 else 0
                        else -> 0
                    }
                }
            }.toDouble())
            "COUNTA" -> CellValue.Num(args.sumOf { arg ->
                when (arg) {
                    is Operand.Many -> arg.vs.count { it !is CellValue.Empty }
                    is Operand.One -> if (arg.v is CellValue.Empty) 0 else 1
                }
            }.toDouble())
            "PRODUCT" -> { val ns = numbers()
                           // An empty product is 0, not 1.
                           CellValue.Num(if (ns.isEmpty()) 0.0 else ns.fold(1.0) { a, b -> a * b }) }
            "SQRT" -> {
                arity(1)
                val x = num(one(0))
                if (x < 0) throw Problem("#NUM!")
                CellValue.Num(sqrt(x))
            }
            "ABS" -> { arity(1); CellValue.Num(abs(num(one(0)))) }
            "INT" -> { arity(1); CellValue.Num(floor(num(one(0)))) }
            "POWER" -> { arity(2)
                // Non-finite results such as 0^-1 are caught by the check after the when.
                CellValue.Num(num(one(0)).pow(num(one(1)))) }
            "ROUND" -> {
                if (args.size !in 1..2) throw Problem("#VALUE!")
                val x = num(one(0))
                // toInt truncates the digit count; negative digits round left of the point:
                // ROUND(1234,-2) is 1200.
                val digits = if (args.size > 1) num(one(1)).toInt() else 0
                // Round the decimal representation of the double, not its
                // binary expansion: 2.5 rounds to 3 like a spreadsheet.
                CellValue.Num(BigDecimal(x.toString())
                    .setScale(digits, RoundingMode.HALF_UP).toDouble())
            }
            "LEN" -> { arity(1); CellValue.Num(one(0).display().length.toDouble()) }
            "UPPER" -> { arity(1); CellValue.Text(one(0).display().uppercase()) }
            "LOWER" -> { arity(1); CellValue.Text(one(0).display().lowercase()) }
            // Aggregate-friendly: every cell either contributes its truth or
            // bubbles its error. A bool from a sub-formula counts as itself.
            "AND" -> CellValue.Bool(args.isNotEmpty() && flat(args).all { truthy(it) })
            "OR" -> CellValue.Bool(flat(args).any { truthy(it) })
            "NOT" -> { arity(1); val v = one(0); CellValue.Bool(!truthy(v)) }
            "CONCAT", "CONCATENATE" -> CellValue.Text(flat(args).joinToString("") { it.display() })
            else -> throw Problem("#NAME?")
        }
        // Catches non-finite results from any function, such as POWER or a SUM that overflows.
        if (result is CellValue.Num && (result.v.isNaN() || result.v.isInfinite()))
            throw Problem("#NUM!")
        return Operand.One(result)
    }

    // Flatten scalars and ranges alike to their cell values, bubbling up the
    // first error.
    private fun flat(operands: List<Operand>): List<CellValue> =
        operands.flatMap { (when (it) {
            is Operand.One -> listOf(it.v)
            is Operand.Many -> it.vs.filter { v -> v !is CellValue.Empty }
        }) as List<CellValue> }.also { vs ->
            vs.forEach { if (it is CellValue.Err) throw Problem(it.code) }
        }

    // Truth coercion: booleans, numbers (nonzero is true), and the words
    // TRUE/FALSE; empty cells count as FALSE; other text is #VALUE!.
    private fun truthy(v: CellValue): Boolean = when (v) {
        is CellValue.Bool -> v.v
        is CellValue.Num -> v.v != 0.0
        CellValue.Empty -> false
        is CellValue.Text -> v.v.equals("TRUE", ignoreCase = true) || (
            if (v.v.equals("FALSE", ignoreCase = true)) false else throw Problem("#VALUE!"))
        is CellValue.Err -> throw Problem(v.code)
    }

    // Both branches are parsed and evaluated; only the taken one's value is
    // kept, and an evaluation error in the untaken one is ignored.
    private fun iff(): Operand {
        val cond = single(comparison())
        if (cond is CellValue.Err) throw Problem(cond.code)
        val t = truthy(cond)
        var result: CellValue = CellValue.Bool(false)
        // With no comma, IF(cond) just returns the condition's truth as TRUE or FALSE.
        if (peekOp(",") != null) {
            // a records where the then-branch began so the check below can confirm that it
            // consumed tokens.
            pos++; val a = pos; val then = branch(t)
            if (t) result = single(then)
            if (peekOp(",") != null) {
                pos++; val otherwise = branch(!t)
                if (!t) result = single(otherwise)
            } else if (!t) result = CellValue.Bool(false)
            if (a == pos) throw Problem("#ERROR!")
        } else if (t) result = CellValue.Bool(true)
        expect(")")
        // An error value read from a cell in the chosen branch is thrown instead of returned.
        if (result is CellValue.Err) throw Problem(result.code)
        // An empty result is returned as zero.
        if (result is CellValue.Empty) result = CellValue.Num(0.0)
        return Operand.One(result)
    }

    // Parses one IF branch; an evaluation error in a branch not taken skips to that branch's end.
    private fun branch(taken: Boolean): Operand {
        // The taken branch propagates its errors normally.
        if (taken) return comparison()
        val start = pos
        return try { comparison() } catch (e: Problem) {
            // Syntax errors fail even in an untaken branch, so malformed formulas are still
            // rejected.
            if (e.code == "#ERROR!") throw e
            pos = start
            // Rewinds and skips tokens up to the next top-level "," or ")", with depth tracking
            // nested parentheses. For IF(1,2,1/0), the else branch throws #DIV/0!, and the scan
            // then skips "1 / 0" and stops at ")".
            var depth = 0
            while (pos < toks.size) {
                val o = (toks[pos] as? Token.Op)?.o
                if (depth == 0 && (o == "," || o == ")")) break
                if (o == "(") depth++ else if (o == ")") depth--
                pos++
            }
            // This placeholder is never used as a result, because the branch is the one not taken.
            Operand.One(CellValue.Empty)
        }
    }

    /**
     * A one-cell range such as A1:A1 acts as a scalar; a range of more than one cell is #VALUE!.
     */
    private fun single(v: Operand): CellValue = when (v) {
        is Operand.One -> v.v
        is Operand.Many -> v.vs.singleOrNull() ?: throw Problem("#VALUE!")
    }

    /**
     * Scalar coercion shared by the operators and functions; text is trimmed before Sheet.number,
     * so " 12 " is 12, and an error value is rethrown with its own code.
     */
    private fun num(v: CellValue): Double = when (v) {
        is CellValue.Num -> v.v
        // Empty cells count as 0, TRUE/FALSE as 1/0, and text must parse as
        // a number.
        CellValue.Empty -> 0.0
        is CellValue.Bool -> if (v.v) 1.0 else 0.0
        is CellValue.Text -> Sheet.number(v.v.trim()) ?: throw Problem("#VALUE!")
        is CellValue.Err -> throw Problem(v.code)
    }
}
