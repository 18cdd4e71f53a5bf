/*
 * Converts a tree of CmfValue nodes to CMF bytes and back. Encoding goes top-down: encodeContainer
 * writes the kind marker and passes each field or item to addToken. addToken refuses values that
 * have no CMF form, and for a nested container it calls encodeContainer again and embeds the
 * child's whole message as a byte-array token. Decoding mirrors this: Decoder.container checks the
 * kind marker and hands off to list or obj, which read tokens one at a time and turn each into a
 * value through tokenValue. tokenValue recurses on byte-array tokens, and strictString re-reads
 * string tokens from the raw buffer. A depth counter passed down both paths bounds the recursion.
 */
package om.tikram.app.data.cmf

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

import org.cymetix.cmf.MessageBuilder
import org.cymetix.cmf.MessageParser
import org.cymetix.cmf.ValueType
import org.cymetix.cmf.VarInt

/**
 * Encodes and decodes CMF messages.
 *
 * The envelope: a document begins with tag 0, typed `BOOL_TRUE` for a list and `BOOL_FALSE` for an
 * object. Field names are bound to tags through the [CmfRegistry]; a name the registry does not know
 * travels as a STRING key token followed by a value token. A nested container travels as the bytes
 * of its own complete message.
 *
 * Decoding skips tags the registry does not know (if STRING, their bytes must still be valid UTF-8).
 *
 * Refused with an exception on encode: Long.MIN_VALUE, NaN and infinity, and a string holding an
 * unpaired surrogate.
 */
object CmfCodec {

    /** The MIME type CMF bodies are carried under. */
    const val MEDIA_TYPE: String = "application/x-cmf"

    /**
     * How deep a message may nest containers. Decoding recurses once per level, so this ceiling bounds
     * stack use on untrusted input.
     */
    const val MAX_DEPTH: Int = 32

    /**
     * Tags below FIRST_FIELD_TAG belong to the codec's own tokens (KIND, ITEM, KEY, VALUE), so a
     * registered field tag must be 8 or more.
     */
    private const val KIND: Int = 0
    private const val FIRST_FIELD_TAG: Int = 8

    /** Tags of list items, object key tokens and object value tokens. */
    private const val ITEM: Int = 1
    /**
     * KEY and VALUE always come as a pair. A STRING token tagged KEY holds a name the registry
     * lacks, and the very next token, tagged VALUE, holds that field's value.
     */
    private const val KEY: Int = 2
    private const val VALUE: Int = 3

    // ---- encoding -----------------------------------------------------------------------------

    /** Encodes an object or a list as a complete CMF message. The root must be a container. */
    fun encode(body: CmfValue, registry: CmfRegistry = TikramRegistry): ByteArray {
        // A scalar root is refused because the decoder needs the tag-0 kind marker that only a
        // container writes.
        if (body !is CmfObject && body !is CmfList) {
            throw CmfException("a CMF body is an object or a list, not ${body.typeName()}")
        }
        // The root starts at depth 0, and each nested container adds one.
        return encodeContainer(body, registry, depth = 0)
    }

    /**
     * Decodes a CMF message. The root must be a container, as the format requires.
     */
    fun decode(
        bytes: ByteArray,
        registry: CmfRegistry = TikramRegistry,
        maxDepth: Int = MAX_DEPTH,
    ): CmfValue {
        // An empty array is refused before any parser is created, with a message that names the
        // missing marker.
        if (bytes.isEmpty()) throw CmfMalformedException("empty CMF message: the kind marker is missing")
        // A new Decoder is built on every call and holds only the registry and the depth limit, so
        // no state carries over between calls.
        return Decoder(registry, maxDepth).container(bytes, depth = 0)
    }

    /** Decodes a message whose root is an object. A list root fails here, not in a caller's cast. */
    fun decodeObject(bytes: ByteArray, registry: CmfRegistry = TikramRegistry): CmfObject =
        decode(bytes, registry) as? CmfObject ?: throw CmfSchemaException("the body is a list, not an object")

    /** Decodes a message whose root is a list. An object root fails here, not in a caller's cast. */
    fun decodeList(bytes: ByteArray, registry: CmfRegistry = TikramRegistry): CmfList =
        decode(bytes, registry) as? CmfList ?: throw CmfSchemaException("the body is an object, not a list")

    // ---- encoder ------------------------------------------------------------------------------

    private fun encodeContainer(value: CmfValue, registry: CmfRegistry, depth: Int): ByteArray {
        val mb = MessageBuilder()
        when (value) {
            is CmfObject -> {
                // false marks an object and true marks a list; Decoder.container reads the marker
                // back through p.boolean.
                mb.add(KIND, false)
                for ((name, field) in value.fields) {
                    // A registered name travels under its own tag with no key token. An
                    // unregistered name falls back to a KEY/VALUE pair.
                    val tag = registry.tagOf(name)
                    if (tag != null) {
                        // A registry tag below 8 would be read on decode as KIND, ITEM, KEY or
                        // another reserved tag, so the mapping is refused here.
                        if (tag < FIRST_FIELD_TAG) {
                            throw CmfException("registry maps '$name' to reserved tag $tag")
                        }
                        addToken(mb, tag, field, registry, depth, name)
                    } else {
                        // The name is checked here because it will be written as a STRING token.
                        requireWellFormed(name, "field name")
                        mb.add(KEY, name)
                        addToken(mb, VALUE, field, registry, depth, name)
                    }
                }
            }
            is CmfList -> {
                mb.add(KIND, true)
                for (item in value.items) {
                    addToken(mb, ITEM, item, registry, depth, "list item")
                }
            }
            else -> throw CmfException("a container is an object or a list, not ${value.typeName()}")
        }
        // Each container builds its own MessageBuilder. A nested one's bytes become a single
        // byte-array token in its parent.
        return mb.getBytes()
    }

    /**
     * Writes one value under the given tag. The where argument only labels error messages.
     */
    private fun addToken(
        mb: MessageBuilder, tag: Int, value: CmfValue, registry: CmfRegistry, depth: Int, where: String,
    ) {
        when (value) {
            is CmfInt -> {
                if (value.value == Long.MIN_VALUE) throw CmfException("Long.MIN_VALUE has no CMF form ($where)")
                mb.add(tag, value.value)
            }
            is CmfDouble -> {
                if (value.value.isNaN() || value.value.isInfinite()) {
                    throw CmfException("NaN and infinity are refused ($where)")
                }
                mb.add(tag, value.value)
            }
            is CmfString -> {
                requireWellFormed(value.value, where)
                mb.add(tag, value.value)
            }
            is CmfBool -> mb.add(tag, value.value)
            is CmfObject -> {
                // This uses the constant MAX_DEPTH, not the decoder's maxDepth. With 32, a
                // container at depth 32 cannot hold another, so at most 33 container levels are
                // written.
                if (depth + 1 > MAX_DEPTH) throw CmfException("nesting deeper than $MAX_DEPTH containers ($where)")
                mb.add(tag, encodeContainer(value, registry, depth + 1))
            }
            is CmfList -> {
                if (depth + 1 > MAX_DEPTH) throw CmfException("nesting deeper than $MAX_DEPTH containers ($where)")
                mb.add(tag, encodeContainer(value, registry, depth + 1))
            }
        }
    }

    /** A Kotlin string can carry an unpaired surrogate; UTF-8 cannot, so such a string is refused. */
    private fun requireWellFormed(s: String, where: String) {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isHighSurrogate() -> {
                    if (i + 1 >= s.length || !s[i + 1].isLowSurrogate()) {
                        throw CmfException("unpaired surrogate in $where")
                    }
                    i += 2
                }
                c.isLowSurrogate() -> throw CmfException("unpaired surrogate in $where")
                else -> i++
            }
        }
    }

    // ---- decoder ------------------------------------------------------------------------------

    private class Decoder(private val registry: CmfRegistry, private val maxDepth: Int) {

        /**
         * Parses one complete message filling the whole buffer. The first token must be tag 0 of
         * type BOOL.
         */
        fun container(buf: ByteArray, depth: Int): CmfValue {
            val p = MessageParser(buf, 0, buf.size)
            val first = p.next()
            if (first == MessageParser.State.ERROR) throw CmfMalformedException("invalid CMF token")
            if (first != MessageParser.State.FOUND_TAG || p.tag != KIND ||
                (p.type != ValueType.BOOL_TRUE && p.type != ValueType.BOOL_FALSE)
            ) {
                throw CmfMalformedException("message does not start with a kind marker (tag 0, BOOL)")
            }
            // true leads to list and false to object, matching the marker the encoder writes.
            return if (p.boolean) list(buf, p, depth) else obj(buf, p, depth)
        }

        private fun list(buf: ByteArray, p: MessageParser, depth: Int): CmfList {
            val items = ArrayList<CmfValue>()
            while (true) {
                // start is the offset before the next token. strictString uses it to re-read that
                // token's raw bytes.
                val start = p.consumed()
                when (p.next()) {
                    MessageParser.State.END_OF_DOCUMENT -> return CmfList(items)
                    MessageParser.State.ERROR -> throw CmfMalformedException("invalid CMF token")
                    else -> Unit
                }
                // Only ITEM tokens may appear in a list; any other tag makes the message
                // malformed.
                if (p.tag != ITEM) throw CmfMalformedException("tag ${p.tag} inside a list")
                items.add(tokenValue(buf, p, start, depth))
            }
        }

        private fun obj(buf: ByteArray, p: MessageParser, depth: Int): CmfObject {
            // LinkedHashMap keeps the fields in the order they appear on the wire.
            val fields = LinkedHashMap<String, CmfValue>()
            var pendingKey: String? = null
            while (true) {
                val start = p.consumed()
                when (p.next()) {
                    MessageParser.State.END_OF_DOCUMENT -> break
                    MessageParser.State.ERROR -> throw CmfMalformedException("invalid CMF token")
                    else -> Unit
                }
                val tag = p.tag
                // A key must be followed immediately by its VALUE token. Any other tag in between,
                // including a second KEY, fails.
                if (pendingKey != null && tag != VALUE) {
                    throw CmfMalformedException("key token not followed by a value token")
                }
                val name: String = when {
                    tag == KEY -> {
                        if (p.type != ValueType.STRING) throw CmfMalformedException("key token must be a STRING")
                        // A key on its own produces no field. The next loop pass reads its VALUE
                        // token and uses the stored name.
                        pendingKey = strictString(buf, start, p.consumed())
                        continue
                    }
                    tag == VALUE -> {
                        val k = pendingKey ?: throw CmfMalformedException("value token without a key token")
                        pendingKey = null
                        k
                    }
                    // Tags 0–7 other than KEY and VALUE, such as a second KIND or an ITEM, are
                    // refused inside an object.
                    tag < FIRST_FIELD_TAG -> throw CmfMalformedException("reserved tag $tag inside an object")
                    else -> {
                        // A tag the registry does not know is dropped, not treated as an error,
                        // and its value is never built.
                        val known = registry.nameOf(tag)
                        if (known == null) {
                            // Unknown tag: skipped, but a STRING must still be valid UTF-8.
                            if (p.type == ValueType.STRING) strictString(buf, start, p.consumed())
                            continue
                        }
                        known
                    }
                }
                // A registered tag and a key token that resolve to the same name also clash. For
                // example, a tag mapped to "id" followed later by KEY "id" fails here.
                if (name in fields) throw CmfMalformedException("duplicate field \"$name\"")
                fields[name] = tokenValue(buf, p, start, depth)
            }
            // Catches a message that ends right after a KEY token.
            if (pendingKey != null) throw CmfMalformedException("dangling key token")
            return CmfObject(fields)
        }

        /**
         * Maps the current token's type to a value. A BYTEARRAY token is always read as a nested
         * message, so bytes that are not a complete container fail in container.
         */
        private fun tokenValue(buf: ByteArray, p: MessageParser, start: Int, depth: Int): CmfValue =
            when (p.type) {
                ValueType.POSITIVE_NUMBER, ValueType.NEGATIVE_NUMBER -> CmfInt(p.long)
                ValueType.STRING -> CmfString(strictString(buf, start, p.consumed()))
                ValueType.BOOL_TRUE, ValueType.BOOL_FALSE -> CmfBool(p.boolean)
                ValueType.DOUBLE -> CmfDouble(p.double)
                ValueType.BYTEARRAY -> {
                    // With the default maxDepth of 32, the root is at depth 0 and nested
                    // containers may reach depth 32, matching the encoder's limit.
                    if (depth + 1 > maxDepth) throw CmfMalformedException("nesting too deep")
                    container(p.byteArray, depth + 1)
                }
            }

        /**
         * Reads the STRING token between [start] and [end] straight from the buffer: skips the header
         * byte (and the extended tag varint when the header's tag bits are 31) and the length varint,
         * then decodes the rest as UTF-8, refusing malformed or unmappable input.
         */
        private fun strictString(buf: ByteArray, start: Int, end: Int): String {
            // The header byte holds the tag in its bits above the low three. When those bits read
            // 31, the real tag follows as a varint that must be skipped. For tag 2 (KEY), the
            // shift gives 2, so only the one header byte is skipped.
            var pos = start
            val marker = buf[pos].toInt() and 0xFF
            pos++
            if ((marker ushr 3) == 31) pos = VarInt(buf, pos).also { it.unserialize() }.position

            // Only the length varint's end position is used. The token's end offset from the
            // parser bounds the string bytes, not the decoded length.
            val lengthVarInt = VarInt(buf, pos)
            lengthVarInt.unserialize()
            val stringStart = lengthVarInt.position

            // With REPORT, bad bytes throw CharacterCodingException instead of being replaced with
            // U+FFFD. A new decoder is made per call because a CharsetDecoder is stateful.
            val decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                decoder.decode(ByteBuffer.wrap(buf, stringStart, end - stringStart)).toString()
            } catch (e: CharacterCodingException) {
                throw CmfMalformedException("string is not valid UTF-8", e)
            }
        }
    }
}
