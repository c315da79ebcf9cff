/*
 * Converts between files or Base64 strings and raw bytes using Android's Base64 with DEFAULT
 * flags. encodeWithStream Base64-encodes a file's bytes exactly as stored, and decode reverses it.
 * The bitmap-based encode is marked with ERROR-level deprecation, so Kotlin callers cannot compile
 * against it.
 */
package com.evletor.apps.android.ticketing.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

import timber.log.Timber

object Base64Encoder {

    @Deprecated(message = "The Bitmap compression used in this method is unnecessary & also causes a loss of exif orientation data.",
                ReplaceWith("encodeWithStream(file)", "Base64Encoder")
                , DeprecationLevel.ERROR
    )
    fun encode(path: String): String {
        val bm = BitmapFactory.decodeFile(path)
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos) //bm is the bitmap object
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    fun encodeWithStream(file: File): String {
        // Stays empty when reading fails, so callers get "" rather than an exception and must
        // treat an empty result as a failed read.
        var returnString = ""
        try {
            val bytes = FileUtils.readFileToByteArray(file)
            returnString =  Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            Timber.e ("${javaClass.name}:encodeWithStream: An exception occurred while processing the stream. error = ${e.message}")
            e.printStackTrace()
        }
        return returnString
    }


    /**
     * Uses the same DEFAULT flags as encoding, so the output of encodeWithStream round-trips back
     * to the original file bytes.
     */
    fun decode(base64String: String): ByteArray {
        return Base64.decode(base64String, Base64.DEFAULT)
    }
}
