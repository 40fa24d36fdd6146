// Stand-in for the app's home service (stubs/, not part of the app): reply helpers shared by its
// endpoints: JSON bodies, files with HTTP Range, and the plain placeholder PNG of a singer image.
package com.pelsatia.caroke.stubs

import io.javalin.http.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.JsonElement

fun Context.reply(status: Int, body: JsonElement) {
    status(status)
    contentType("application/json; charset=utf-8")
    result(body.toString())
}

/** Serves [file] whole (200) or the part a `Range: bytes=a-b` / `bytes=a-` / `bytes=-n` header asks for (206). */
fun Context.sendFile(file: File, contentType: String) {
    val size = file.length()
    header("Accept-Ranges", "bytes")
    contentType(contentType)
    val range = header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    var start = 0L
    var end = size - 1
    if (range != null) {
        val (from, to) = range.destructured
        if (from.isEmpty()) {
            start = maxOf(0, size - (to.toLongOrNull() ?: 0))
        } else {
            start = from.toLong()
            if (to.isNotEmpty()) end = minOf(end, to.toLong())
        }
        if (start >= size || start > end) {
            status(416)
            header("Content-Range", "bytes */$size")
            return
        }
        status(206)
        header("Content-Range", "bytes $start-$end/$size")
    } else {
        status(200)
    }
    val bytes = ByteArray((end - start + 1).toInt())
    RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
    header("Content-Length", bytes.size.toString())
    result(bytes)
}

/** A [size]×[size] PNG filled with a color taken from [seed], with a lighter frame. */
fun placeholderPng(seed: String, size: Int = 48): ByteArray {
    val hash = seed.hashCode()
    val color = intArrayOf(hash shr 16 and 0x7f, hash shr 8 and 0x7f, hash and 0x7f).map { it + 64 }
    val rows = ByteArrayOutputStream()
    for (y in 0 until size) {
        rows.write(0) // filter: none
        for (x in 0 until size) {
            val frame = minOf(x, y, size - 1 - x, size - 1 - y) < size / 8
            color.forEach { rows.write(if (frame) minOf(255, it + 96) else it) }
        }
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(body) }
        data.writeInt(body.size)
        data.write(type.toByteArray())
        data.write(body)
        data.writeInt(crc.value.toInt())
    }
    val header = ByteArrayOutputStream().also {
        DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
    }
    chunk("IHDR", header.toByteArray())
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(rows.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
