/*
 * String helpers: pluralize gives the plural for a count of 0 or above 1, so 1 and negative counts
 * stay singular. The hash helpers return hex digests of the string's UTF-8 bytes.
 */
package com.evletor.apps.android.ticketing.helpers

import java.math.BigInteger
import java.security.MessageDigest

@JvmOverloads
fun String.pluralize(count: Int, plural: String? = null): String {
    return when {
        count == 0 || count > 1 -> plural ?: this + "s"
        else -> this
    }
}

fun String.sha512(): String {
    return this.hashString("SHA-512")
}

fun String.sha256(): String {
    return this.hashString("SHA-256")
}

fun String.sha1(): String {
    return this.hashString("SHA-1")
}

fun String.md5(): String {
    return this.hashString("MD5")
}

/**
 * Each byte gives two digits, high nibble then low. Masking with 0xf drops sign extension, so byte
 * -1 yields FF. Output is twice digestLength, e.g. 64 characters for SHA-256.
 */
fun String.hashString(type: String): String {
    val mdInstance = MessageDigest.getInstance(type)
    return mdInstance
        .digest(this.toByteArray())
        .fold(StringBuilder(2 * mdInstance.digestLength)) { sb, it ->
            sb.append("0123456789ABCDEF"[it.toInt() shr 4 and 0xf])
            sb.append("0123456789ABCDEF"[it.toInt() and 0xf])
        }
        .toString()
}

fun String.md5WithLeadingZeros(): String {
    val mdInstance = MessageDigest.getInstance("MD5")
    // toString(16) drops leading zero digits, and padStart restores the full 32 lowercase
    // characters.
    return BigInteger(1, mdInstance.digest(this.toByteArray())).toString(16).padStart(32, '0')
}

/**
 * Plain-function form of [String.pluralize] for callers that pass the word as an argument.
 */
@JvmName("pluralizeWord")
fun pluralize(word: String, count: Int, plural: String? = null): String = word.pluralize(count, plural)
