package om.tikram.app.design

/** U+2068 FIRST STRONG ISOLATE — opens a bidi context that follows the text's first strong direction. */
private const val FSI = '\u2068'

/** U+2069 POP DIRECTIONAL ISOLATE — closes the context FSI opened. */
private const val PDI = '\u2069'

/** Wrap text in FSI..PDI so it holds ONE contiguous run of the host's bidi context. Skips empty. */
fun bidiIsolate(text: String): String = if (text.isEmpty()) text else "$FSI$text$PDI"

/** Isolates [text] only when it carries a number, whose digits and separators must keep order. */
fun bidiIsolateIfNumeric(text: String): String = if (text.any(Char::isDigit)) bidiIsolate(text) else text

/**
 * Reading direction from the first strong character: right-to-left (Hebrew or Arabic) reads RTL,
 * left-to-right reads LTR. Text without a strong character reads LTR.
 */
fun textReadsRtl(text: String): Boolean {
    for (ch in text) {
        // Digits, punctuation and spaces are not strong characters, so they fall through and the
        // scan goes on.
        when (Character.getDirectionality(ch)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
        }
    }
    return false
}

/** The amount carried by the service fee: null if there is no positive fee, the amount otherwise. */
fun carriedServiceFeeBaisa(baisa: Long?): Long? = baisa?.takeIf { it > 0 }

const val NO_AMOUNT = "\u2014" // em dash = "this field is missing", in every amount slot

/**
 * Amount: always OMR X.XXX, exact. Input is exact baisa (1 OMR = 1000 baisa).
 * Thousands are grouped with ',': OMR 1,245.000. Null renders the "no amount" mark (NO_AMOUNT).
 */
fun formatOmr(baisa: Long?): String {
    if (baisa == null) return NO_AMOUNT
    val isNegative = baisa < 0
    val abs = if (isNegative) -baisa else baisa
    // Example: 1245000 -> rials 1245, rem 0 -> "OMR 1,245.000"; -5 renders "− OMR 0.005".
    val rials = abs / 1000
    val rem = abs % 1000
    val number = "OMR ${groupThousands(rials)}.${rem.toString().padStart(3, '0')}"
    // The sign is U+2212 MINUS SIGN plus a space, placed before the "OMR" prefix.
    return if (isNegative) "\u2212 $number" else number
}

private fun groupThousands(value: Long): String {
    val digits = value.toString()
    val out = StringBuilder()
    for (i in digits.indices) {
        out.append(digits[i])
        val remaining = digits.length - i
        // A comma follows a digit when the count of digits after it is a multiple of three: "1245"
        // -> "1,245", "1245000" -> "1,245,000".
        if (remaining > 1 && remaining % 3 == 1) out.append(',')
    }
    return out.toString()
}

/**
 * Every digit in Western numerals. Locale-independent —
 * a direct mapping of the Arabic-Indic and Extended Arabic-Indic digit blocks.
 */
fun westernDigits(text: String): String = buildString(text.length) {
    for (c in text) {
        // Each digit block is contiguous, so the offset from its zero gives the value: '٣' becomes
        // '3'.
        append(
            when (c) {
                in '٠'..'٩' -> '0' + (c - '٠')
                in '۰'..'۹' -> '0' + (c - '۰')
                else -> c
            },
        )
    }
}

/** Omani mobile: up to 8 national digits. Non-digits and a leading 968 / 00968 country code are stripped. */
fun omaniMobileDigits(raw: String): String {
    var digits = westernDigits(raw).filter(Char::isDigit)
    // "00968" is always a country code; a bare "968" only when more than 8 digits follow from it,
    // so an 8-digit number that happens to start with 968 stays as it is.
    digits = when {
        digits.startsWith("00968") -> digits.substring(5)
        // Example: "96891234567" has 11 digits, so the prefix is dropped and "91234567" remains;
        // "96812345" stays whole.
        digits.startsWith("968") && digits.length > 8 -> digits.substring(3)
        else -> digits
    }
    // Digits past the eighth are cut off here, not rejected.
    return digits.take(8)
}

fun isValidOmaniMobile(digits: String): Boolean =
    digits.length == 8 && digits.all(Char::isDigit) && (digits[0] == '7' || digits[0] == '9')

/** The 8-digit national number, grouped "91 23 45 67" for display / as typed. The +968 prefix is separate. */
fun formatNationalDigits(digits: String): String {
    val d = digits.take(8)
    return buildString {
        for (index in d.indices) {
            // A space goes before the third and the sixth digit, so "91234567" shows as "91 234
            // 567".
            if (index == 2 || index == 5) append(' ')
            append(d[index])
        }
    }
}

/** Display helper: whole number is "+968 91 23 45 67". */
fun formatOmaniMobile(digits: String): String = "+968 ${formatNationalDigits(digits)}"

/** E.164 form: "91234567" -> "+96891234567". */
fun e164(digits: String): String = "+968$digits"

/** Fold the Arabic decimal separator to '.' and the Arabic thousands separator and comma to ',', so Arabic-locale numbers (٣٫٥٠٠) parse. */
private fun normalizeMoneyPunct(text: String): String =
    text.replace('٫', '.').replace('٬', ',').replace('،', ',')

/**
 * OMR text -> whole baisa (exact), read back the way formatOmr renders it, on Long, never on Double.
 * An optional "OMR" prefix is dropped; ',', spaces and no-break spaces are stripped; digits in any script.
 * Digits without a separator mean rials; with a '.' the fraction is baisa (padded to 3),
 * so .5 is 500. Null on empty, negative, malformed or out-of-range input.
 */
fun parseOmrBaisa(text: String): Long? {
    // Folding runs before the prefix check and the digit tests, so Arabic-script input takes the
    // same path.
    var s = westernDigits(normalizeMoneyPunct(text)).trim()
    if (s.length >= 3 && s.regionMatches(0, "OMR", 0, 3, ignoreCase = true)) {
        s = s.substring(3).trim()
    }
    s = s.replace(",", "").replace(" ", "").replace("\u00a0", "")
    if (s.isEmpty() || s[0] == '-' || s[0] == '\u2212') return null // free is not an offer
    val dot = s.indexOf('.')
    val whole: String
    val frac: String
    if (dot < 0) {
        whole = s
        frac = ""
    } else {
        if (s.indexOf('.', dot + 1) >= 0) return null // two separators: a typo, not a decimal
        whole = s.substring(0, dot)
        frac = s.substring(dot + 1)
    }
    if (frac.length > 3) return null // baisa is the unit; a fourth place is not representable
    // A lone "." leaves both parts empty and is rejected.
    if (whole.isEmpty() && frac.isEmpty()) return null
    if (!whole.all(Char::isDigit) || !frac.all(Char::isDigit)) return null
    // Bound the magnitude before toLong() and before multiplying by 1000, so nothing overflows.
    if (whole.length > 15) return null
    val rials = if (whole.isEmpty()) 0L else whole.toLong()
    if (rials > Long.MAX_VALUE / 1000) return null
    // The fraction is padded on the right, so "5" is 500 baisa and "05" is 50.
    val fils = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
    // Example: "OMR 1,245.5" -> 1245 * 1000 + 500 = 1245500.
    return rials.times(1000L).plus(fils)
}

/**
 * What the offer price field holds while typing — bounds only, so a half-typed number survives.
 * Western digits from any script; Arabic decimal separators fold to '.'; one separator at most,
 * at most 7 digits before it and 3 after it. Leading zeros collapse; "000" renders "0".
 */
fun offerPriceTyping(raw: String): String {
    val input = westernDigits(normalizeMoneyPunct(raw))
    val out = StringBuilder()
    var sawDot = false
    var whole = 0
    var frac = 0
    for (c in input) {
        when {
            // Digits past the seventh whole place or the third fractional place are dropped, and
            // commas and a second separator are ignored.
            c.isDigit() && !sawDot && whole < 7 -> { out.append(c); whole++ }
            c.isDigit() && sawDot && frac < 3 -> { out.append(c); frac++ }
            (c == '.' || c == '٫') && !sawDot -> {
                sawDot = true
                if (out.isEmpty()) out.append('0') // ".5" shows as "0.5"
                out.append('.')
            }
        }
    }
    if (out.isEmpty()) return ""
    // Strip leading zeros from the whole part, keep the fraction exactly as typed.
    val text = out.toString()
    val dot = text.indexOf('.')
    val wholePart = if (dot < 0) text else text.substring(0, dot)
    val fracPart = if (dot < 0) "" else text.substring(dot)
    // Example: "007.50" -> "7.50"; a whole part made only of zeros keeps a single "0".
    val trimmed = wholePart.trimStart('0').ifEmpty { "0" }
    return trimmed + fracPart
}

/** Formats seconds as m:ss, h:mm:ss past the hour. Negative input counts as 0. */
fun formatCountdown(seconds: Int): String {
    val total = seconds.coerceAtLeast(0)
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val secs = total % 60
    // Example: 3725 -> "1:02:05"; 65 -> "1:05", where the minutes are not padded under an hour.
    return if (hours > 0) "$hours:${minutes.toString().padStart(2, '0')}:${secs.toString().padStart(2, '0')}"
    else "$minutes:${secs.toString().padStart(2, '0')}"
}

/** Seconds -> minutes, rounding UP so the value never reads 0 while seconds remain. */
fun ceilMinutes(seconds: Int): Int = (seconds.coerceAtLeast(0) + 59) / 60
