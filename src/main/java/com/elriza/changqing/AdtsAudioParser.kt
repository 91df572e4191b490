package com.elriza.changqing

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the length and layout of a raw AAC file by walking its ADTS frame headers. read returns
 * null when the file holds no whole ADTS frame.
 */
object AdtsAudioParser {
    class AudioInfo(
        val durationSeconds: Double,
        val frameCount: Double,
        val sampleRate: Int,
        val firstFramePosition: Double,
        val dataEndPosition: Double,
    )

    // Indexed by the header's 4-bit sampling frequency index; 13 to 15 are reserved.
    private val SAMPLE_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    private const val HEADER_SIZE = 7
    private const val SAMPLES_PER_RAW_DATA_BLOCK = 1024

    fun read(file: File): AudioInfo? {
        if (!file.isFile) return null
        RandomAccessFile(file, "r").use { input ->
            val length = input.length()
            val firstFramePosition = findFirstFrame(input, id3v2TagSize(input), length) ?: return null
            val header = ByteArray(HEADER_SIZE)
            input.seek(firstFramePosition)
            input.readFully(header)
            val sampleRate = SAMPLE_RATES[(header[2].toInt() shr 2) and 0x0F]

            var position = firstFramePosition
            var frameCount = 0L
            var samples = 0L
            // Stops at the first place that holds no valid header (a trailing ID3v1 or APE tag) or
            // no whole frame (truncation).
            while (position + HEADER_SIZE <= length) {
                input.seek(position)
                input.readFully(header)
                val frameLength = frameLength(header, 0)
                if (frameLength == 0 || position + frameLength > length) break
                frameCount += 1
                samples += SAMPLES_PER_RAW_DATA_BLOCK * ((header[6].toInt() and 0x03) + 1L)
                position += frameLength
            }
            if (frameCount == 0L) return null

            return AudioInfo(
                durationSeconds = samples.toDouble() / sampleRate,
                frameCount = frameCount.toDouble(),
                sampleRate = sampleRate,
                firstFramePosition = firstFramePosition.toDouble(),
                dataEndPosition = position.toDouble(),
            )
        }
    }

    /** The size of a leading ID3v2 tag (header, syncsafe body size and optional footer), else 0. */
    private fun id3v2TagSize(input: RandomAccessFile): Long {
        if (input.length() < 10) return 0
        val tag = ByteArray(10)
        input.seek(0)
        input.readFully(tag)
        if (tag[0] != 'I'.code.toByte() || tag[1] != 'D'.code.toByte() || tag[2] != '3'.code.toByte()) return 0
        var size = 0L
        for (index in 6..9) size = (size shl 7) or (tag[index].toLong() and 0x7F)
        val footer = if (tag[5].toInt() and 0x10 != 0) 10 else 0
        return 10 + size + footer
    }

    private fun findFirstFrame(input: RandomAccessFile, start: Long, length: Long): Long? {
        val buffer = ByteArray(64 * 1024)
        var base = start
        while (base + HEADER_SIZE <= length) {
            input.seek(base)
            val count = input.read(buffer)
            if (count < HEADER_SIZE) return null
            for (offset in 0..count - HEADER_SIZE) {
                if (frameLength(buffer, offset) > 0) return base + offset
            }
            // The next window overlaps this one, so a header across the boundary is still seen.
            base += count - HEADER_SIZE + 1
        }
        return null
    }

    /**
     * The 13-bit frame length when [offset] starts a valid header: sync 0xFFF, layer 00, a known
     * sample rate and a length past the header (7 bytes, or 9 with a CRC); else 0.
     */
    private fun frameLength(bytes: ByteArray, offset: Int): Int {
        val b = IntArray(HEADER_SIZE) { bytes[offset + it].toInt() and 0xFF }
        if (b[0] != 0xFF || (b[1] and 0xF0) != 0xF0 || (b[1] and 0x06) != 0) return 0
        if ((b[2] shr 2) and 0x0F >= SAMPLE_RATES.size) return 0
        val frameLength = ((b[3] and 0x03) shl 11) or (b[4] shl 3) or (b[5] shr 5)
        val headerSize = if (b[1] and 0x01 == 1) HEADER_SIZE else HEADER_SIZE + 2
        return if (frameLength > headerSize) frameLength else 0
    }
}
