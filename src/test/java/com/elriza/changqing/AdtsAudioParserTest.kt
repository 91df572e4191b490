/*
 * Builds ADTS files byte by byte and checks what AdtsAudioParser reads from them: where the audio
 * data starts and ends, the frame count, the sample rate and the duration. adtsFrame makes one
 * frame and writeFile joins the parts, so each test can place tags, frames and cut-off bytes
 * exactly.
 */
package com.elriza.changqing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File

/** One ADTS frame: a 7-byte header (no CRC) over [payload] zero bytes. */
fun adtsFrame(payload: Int = 20, blocks: Int = 1, frequencyIndex: Int = 4): ByteArray {
  val length = 7 + payload
  // The 13-bit frame length is split over three bytes as its top 2 bits, the next 8 and the low 3,
  // and the last byte's low bits hold the block count minus one.
  val header = intArrayOf(
    0xFF, 0xF1, (1 shl 6) or (frequencyIndex shl 2), (2 shl 6) or ((length shr 11) and 0x03),
    (length shr 3) and 0xFF, ((length and 0x07) shl 5) or 0x1F, 0xFC or (blocks - 1),
  )
  return header.map { it.toByte() }.toByteArray() + ByteArray(payload)
}

fun writeFile(file: File, vararg parts: ByteArray): File {
  file.parentFile.mkdirs()
  file.writeBytes(ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray())
  return file
}

class AdtsAudioParserTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun skipsALeadingId3TagAndStopsAtATrailingTag() {
    // ID3v2 header with a syncsafe size of 130 (0x01 0x02), then 130 bytes of tag body.
    val id3 = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 4, 0, 0, 0, 0, 1, 2) + ByteArray(130)
    val frames = Array(5) { adtsFrame(payload = 30) }
    val id3v1 = "TAG".toByteArray() + ByteArray(125)
    val info = AdtsAudioParser.read(writeFile(File(folder.root, "a.aac"), id3, *frames, id3v1))!!
    // 140 is the 10-byte ID3 header plus its 130-byte body, and each frame adds 7 + 30 = 37 bytes.
    assertEquals(140.0, info.firstFramePosition, 0.0)
    assertEquals(140.0 + 5 * 37, info.dataEndPosition, 0.0)
    assertEquals(5.0, info.frameCount, 0.0)
    assertEquals(44100, info.sampleRate)
    assertEquals(5 * 1024 / 44100.0, info.durationSeconds, 1e-9)
  }

  @Test
  fun countsEveryRawDataBlockAndDropsATruncatedFrame() {
    val truncated = adtsFrame(payload = 50).copyOf(30)
    val file = writeFile(File(folder.root, "b.aac"), adtsFrame(blocks = 4, frequencyIndex = 3), adtsFrame(frequencyIndex = 3), truncated)
    val info = AdtsAudioParser.read(file)!!
    // The truncated frame has only 30 of its 57 declared bytes, so it is dropped: two frames hold
    // 4 + 1 = 5 blocks of 1024 samples, and the data ends at 27 + 27 = 54.
    assertEquals(2.0, info.frameCount, 0.0)
    assertEquals(48000, info.sampleRate)
    assertEquals(5 * 1024 / 48000.0, info.durationSeconds, 1e-9)
    assertEquals(54.0, info.dataEndPosition, 0.0)
  }

  @Test
  fun aFileWithoutSyncWordIsNoAdts() {
    assertNull(AdtsAudioParser.read(writeFile(File(folder.root, "c.aac"), ByteArray(4096) { 0x55 })))
  }
}
