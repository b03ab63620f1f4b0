// Stand-in for the portal's file handling: the business logo (drawn at start), invoice PDFs built
// from an invoice's fields, and the multipart avatar upload.
package com.ixtazo.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import javax.imageio.ImageIO

/** A 96×96 PNG: a disc in the business colour on white. */
fun logoPng(color: String): ByteArray {
    val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color(Color.WHITE); fillRect(0, 0, 96, 96)
        color(Color.decode(color)); fillOval(8, 8, 80, 80)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun java.awt.Graphics2D.color(value: Color) { this.color = value }

/** A one-page PDF with one line of Helvetica text per entry (accents dropped, as the font is Latin-1). */
fun pdf(lines: List<String>): ByteArray {
    val text = lines.mapIndexed { i, line ->
        val plain = Normalizer.normalize(line, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").filter { it in ' '..'~' }
        "BT /F1 ${if (i == 0) 18 else 12} Tf 72 ${770 - i * 24} Td (${plain.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
    }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.US_ASCII)
}

/** The bytes and content type of the named part of a multipart/form-data body, or null. */
fun multipartPart(contentType: String, body: ByteArray, name: String): Pair<ByteArray, String>? {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return null }
    // Latin-1 maps every byte to one char, so the text can be cut and turned back into the same bytes.
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstNotNullOfOrNull { part ->
        val headers = part.substringBefore("\r\n\r\n", "")
        if (!headers.contains("name=\"$name\"")) return@firstNotNullOfOrNull null
        val type = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim().orEmpty()
        part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) to type
    }
}
