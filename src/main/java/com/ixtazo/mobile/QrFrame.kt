/*
 * Copies a camera frame's luminance plane into a tightly packed byte array and decodes a QR code
 * from it with ZXing. fromPlane builds the frame from strided buffer data, and decode tries QR
 * codes only, using clockwise to rotate the frame a quarter turn between failed attempts.
 */
package com.ixtazo.mobile

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer

data class QrFrame(val width: Int, val height: Int, val luminance: ByteArray) {
    fun decode(): String? {
        var frame = this
        val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
        }
        // Try all four orientations, rotating a quarter turn after each miss
        repeat(4) { turn ->
            try {
                return reader.decodeWithState(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(frame.luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false)))).text
            } catch (_: ReaderException) {
                // Clears the reader's state before the next orientation is tried.
                reader.reset()
                if (turn < 3) frame = frame.clockwise()
            }
        }
        return null
    }

    fun clockwise(): QrFrame {
        val rotated = ByteArray(luminance.size)
        // Pixel (row, column) moves to new row = column and new column = height - row - 1. With
        // width 3 and height 2, pixel (0, 0) lands at index 1.
        repeat(height) { row -> repeat(width) { column -> rotated[column * height + height - row - 1] = luminance[row * width + column] } }
        return QrFrame(height, width, rotated)
    }

    companion object {
        fun fromPlane(buffer: ByteBuffer, width: Int, height: Int, rowStride: Int, pixelStride: Int): QrFrame {
            // Long arithmetic keeps the stride products from overflowing Int. The stride check
            // stops one row's pixels from running into the next row.
            require(width in 1..2048 && height in 1..2048 && width * height <= 2_097_152 && pixelStride > 0 && (width - 1L) * pixelStride < rowStride)
            // The copy moves its own position, so the caller's buffer position is left unchanged.
            val source = buffer.duplicate()
            val start = source.position()
            // The offset of the last pixel of the last row must lie before the limit, so every
            // read below stays in range.
            require(start + (height - 1L) * rowStride + (width - 1L) * pixelStride < source.limit())
            val pixels = ByteArray(width * height)
            repeat(height) { row ->
                val sourceOffset = start + row * rowStride
                val pixelOffset = row * width
                if (pixelStride == 1) {
                    source.position(sourceOffset)
                    source.get(pixels, pixelOffset, width)
                } else repeat(width) { column -> pixels[pixelOffset + column] = source.get(sourceOffset + column * pixelStride) }
            }
            return QrFrame(width, height, pixels)
        }
    }
}
