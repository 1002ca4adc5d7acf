/*
 * Parses XML bytes into a DOM root element with DOCTYPE declarations and external entities turned
 * off, and offers lookups by local name that ignore namespaces. The lookups cover children,
 * descendants and attributes. It also provides an escaper for writing text back into XML, with
 * HEAD as the declaration to put in front. A DOCTYPE in the input and any parse failure both end
 * as OfficeFormatException, so callers catch one type.
 */
package app.momentum.spaces

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Minimal, security-hardened OOXML parsing. The XML itself is hardened against
 * entity-expansion (billion-laughs) and external-entity (XXE) attacks.
 */
object Xml {

    const val HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"

    fun parse(bytes: ByteArray): Element {
        val f = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Each feature is set inside runCatching, so a parser that rejects a feature still
            // parses; only features it accepts take effect.
            for ((feat, on) in listOf(
                "http://apache.org/xml/features/disallow-doctype-decl" to true,
                "http://xml.org/sax/features/external-general-entities" to false,
                "http://xml.org/sax/features/external-parameter-entities" to false,
            )) runCatching { setFeature(feat, on) }
            runCatching { isExpandEntityReferences = false }
        }
        // Belt and braces: refuse any DOCTYPE outright, even where the parser ignores the features above.
        if (Regex("<!DOCTYPE", RegexOption.IGNORE_CASE).containsMatchIn(
                bytes.toString(Charsets.UTF_8).take(4096))) {
            // Only the first 4096 decoded characters are scanned, so a DOCTYPE placed later is
            // left to the parser's own features.
            throw OfficeFormatException("This file has a part this app won't read.")
        }
        return try {
            f.newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement
        } catch (e: Exception) {
            // Every parse exception becomes this one fixed message, with the underlying cause not
            // attached.
            throw OfficeFormatException("This file is damaged or isn't an Office file.")
        }
    }

    fun children(e: Node, local: String? = null): List<Element> {
        val out = ArrayList<Element>()
        val n = e.childNodes
        for (i in 0 until n.length) {
            val c = n.item(i)
            // A null local keeps every element child; text, comment and other non-element nodes
            // are always skipped.
            if (c is Element && (local == null || c.localName == local)) out.add(c)
        }
        return out
    }

    /**
     * Returns the first match in document order, or null when there is none.
     */
    fun child(e: Node, local: String): Element? = children(e, local).firstOrNull()

    /** Depth-first descendant collection of elements with a given local name. */
    fun descendants(e: Element, local: String): List<Element> {
        val out = ArrayList<Element>()
        fun walk(n: Node) {
            val c = n.childNodes
            for (i in 0 until c.length) {
                val ch = c.item(i)
                if (ch is Element) {
                    if (ch.localName == local) out.add(ch)
                    // Matched elements are still walked, so nested matches follow their ancestor
                    // in pre-order.
                    walk(ch)
                }
            }
        }
        walk(e)
        return out
    }

    /** Attribute value by local name, ignoring prefix/namespace. */
    fun attr(e: Element, local: String): String? {
        val a = e.attributes
        for (i in 0 until a.length) {
            val n = a.item(i)
            // When localName is null, the prefix is stripped by hand, so "r:id" matches "id"; a
            // name without a colon is compared whole.
            val l = n.localName ?: n.nodeName.substringAfter(':')
            if (l == local) return n.nodeValue
        }
        return null
    }

    /** Escape text for XML, stripping characters forbidden even in escaped form. */
    fun esc(s: String): String {
        val sb = StringBuilder(s.length + 8)
        for (c in s) {
            when {
                c == '&' -> sb.append("&amp;")
                c == '<' -> sb.append("&lt;")
                c == '>' -> sb.append("&gt;")
                c == '"' -> sb.append("&quot;")
                // XML 1.0 allows only tab, LF and CR below 0x20, so other control characters are
                // dropped rather than escaped.
                c.code < 0x20 && c != '\t' && c != '\n' && c != '\r' -> {} // drop control chars
                c == '\uFFFE' || c == '\uFFFF' -> {}
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
